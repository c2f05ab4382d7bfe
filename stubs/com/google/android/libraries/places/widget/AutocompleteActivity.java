// Stand-in for the Places SDK's autocomplete screen: an address field looked up with the device's Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/** Found: RESULT_OK with the place. Not found: a message, the screen stays. Back: RESULT_CANCELED. */
public class AutocompleteActivity extends Activity {
    private EditText mInput;
    private TextView mMessage;
    private Geocoder mGeocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGeocoder = new Geocoder(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        mInput = new EditText(this);
        mInput.setHint("Adresse eingeben");
        mInput.setSingleLine(true);
        layout.addView(mInput);

        Button search = new Button(this);
        search.setText("Suchen");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(search);

        mMessage = new TextView(this);
        layout.addView(mMessage);
        setContentView(layout);
    }

    /** The host's geocoder that answers the lookups (a test can feed it through its shadow). */
    public Geocoder getGeocoder() {
        return mGeocoder;
    }

    /**
     * Takes only the first Geocoder match for the typed text, unlike the Places SDK's screen,
     * which shows predictions from the Places API for the user to pick.
     */
    private void search() {
        final String text = mInput.getText().toString().trim();
        if (text.isEmpty()) {
            show(text, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mGeocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(text, addresses);
                        }
                    });
                }

                // A geocoder error only shows the not-found message and keeps the screen open,
                // whereas the Places SDK's screen ends with RESULT_ERROR.
                @Override
                public void onError(String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(text, null);
                        }
                    });
                }
            });
        } else {
            try {
                show(text, mGeocoder.getFromLocationName(text, 1));
            } catch (IOException | IllegalArgumentException e) {
                show(text, null);
            }
        }
    }

    private void show(String text, List<Address> found) {
        if (found == null || found.isEmpty() || !found.get(0).hasLatitude() || !found.get(0).hasLongitude()) {
            mMessage.setText("Adresse nicht gefunden");
            return;
        }
        Address address = found.get(0);
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        String name = address.getFeatureName() != null ? address.getFeatureName() : text;
        setResult(RESULT_OK, new Intent()
                .putExtra(Autocomplete.EXTRA_NAME, name)
                .putExtra(Autocomplete.EXTRA_ADDRESS, line != null ? line : text)
                .putExtra(Autocomplete.EXTRA_LAT, address.getLatitude())
                .putExtra(Autocomplete.EXTRA_LNG, address.getLongitude()));
        finish();
    }
}
