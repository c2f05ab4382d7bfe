/*
 * Shows a summary of the driving profile for the selected car: CO2 reduction, average consumption,
 * how many trips or routes are drivable, and a note on the electricity mix. A background task
 * fetches the summary JSON once and keeps it in data. onSaveInstanceState stores data as a string
 * so a recreated dialog renders it again without a new request. onCreateDialog binds the views and
 * either starts the fetch or renders the cached data, and setData fills every view from the JSON
 * before revealing the content.
 */
package de.eltetia.myedrive.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.eltetia.myedrive.CarDb;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.models.Car;

import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsDialog extends DialogFragment {

    private ImageView image;
    private TextView name;
    private TextView co2;
    private TextView consumption;
    private TextView availableTracks;
    private TextView infoText;
    private View error;
    private View content;
    private View progress;

    /**
     * The last fetched summary; it stays null until a request succeeds or a saved copy is
     * restored.
     */
    private JSONObject data;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved string that fails to parse is only logged, which leaves data null so a new fetch
        // runs.
        if (savedInstanceState != null && savedInstanceState.getString("data") != null) {
            try {
                data = new JSONObject(savedInstanceState.getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (data != null) {
            outState.putString("data", data.toString());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_stats, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(customView);

        image = customView.findViewById(R.id.image);
        name = customView.findViewById(R.id.name);
        co2 = customView.findViewById(R.id.co2);
        consumption = customView.findViewById(R.id.consumption);
        availableTracks = customView.findViewById(R.id.available_tracks);
        infoText = customView.findViewById(R.id.info_text);
        error = customView.findViewById(R.id.error);
        content = customView.findViewById(R.id.content);
        progress = customView.findViewById(R.id.progress);

        // Without cached data a fetch is started. With it, the data is rendered directly and the
        // progress view is hidden here, since no fetch will hide it.
        if (data == null) {
            new GetStatsData().execute();
        } else {
            progress.setVisibility(View.INVISIBLE);
            setData(data);
        }

        // The empty handler still gives the dialog an OK button; AlertDialog closes itself when
        // the button is pressed.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

    private class GetStatsData extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                SharedPreferences prefs = Helper.getSharedPreferences(getActivity());
                String uuidCar = prefs.getString("selected_car", "");

                // An empty string is the default when nothing is stored, so a missing car
                // selection ends here without any request.
                if (uuidCar.isEmpty()) {
                    return null;
                }

                String token = prefs.getString("login_token", "");

                if (token.isEmpty()) {
                    return null;
                }

                // The car id travels in the query string, and the POST body below is empty.
                String url = Urls.evaluationDataSummary()+"?uuid_car="+uuidCar;

                return new JSONObject(Network.postWithChecks(url, token, ""));
            } catch (JSONException | IOException | UnauthorizedException e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // This runs on the UI thread, so the views can be touched here.
            progress.setVisibility(View.INVISIBLE);

            if (jsonObject == null) {
                error.setVisibility(View.VISIBLE);
            } else {
                data = jsonObject;
                // data is stored even when the fragment is detached, but views are filled only
                // while it is added, because setData needs getActivity and string resources.
                if(isAdded())
                    setData(jsonObject);
            }
        }
    }

    /**
     * The selected car is read from preferences again to show its image and name, so it must be
     * present in CarDb.
     */
    private void setData(JSONObject data) {
        SharedPreferences prefs = Helper.getSharedPreferences(getActivity());
        String uuidCar = prefs.getString("selected_car", "");
        CarDb carDb = CarDb.getInstance(getActivity());
        Car selectedCar = carDb.getCar(uuidCar);

        Drawable drawable = carDb.getImage(selectedCar);
        image.setImageDrawable(drawable);

        name.setText(getString(R.string.statsDialog_mein_fahrprofil) + " " + selectedCar.name);
        // The reduction arrives as a fraction and is shown as a truncated percentage, so 0.347
        // becomes 34 %. A missing key gives NaN, which the int cast turns into 0.
        co2.setText(((int) (data.optDouble("Minderung_CO2") * 100)) + " %");
        // The pattern #.## keeps at most two decimals and drops trailing zeros. For example,
        // 17.456 shows as 17.46 and 18.0 shows as 18.
        consumption.setText(new DecimalFormat("#.##").format(data.optDouble("average_kWh_per_100_km")) + " " + getString(R.string.statsDialog_khw));

        // When the preference is unset, trips are counted; otherwise routes are. Any missing count
        // shows as 0.
        if (prefs.getBoolean("mode_tracks_only", true)) {
            availableTracks.setText(data.optInt("anzahl_tracks_fahrbar") + " "
                    + getString(R.string.statsDialog_von) + " " + data.optInt("anzahl_tracks") + " "
                    + getString(R.string.trackGroupList_fahrten));
        } else {
            availableTracks.setText(data.optInt("anzahl_routen_fahrbar") + " "
                    + getString(R.string.statsDialog_von) + " " + data.optInt("anzahl_routen") + " "
                    + getString(R.string.statsDialog_strecken));
        }

        String strommix = data.optString("Strommix");

        // optString yields an empty string for a missing key. That value, like any unknown one,
        // matches no case and leaves infoText as the layout set it.
        switch (strommix) {
            case "heute":
                // Html.fromHtml lets the string resources carry markup.
                infoText.setText(Html.fromHtml(getString(R.string.stats_1) + " " + getString(R.string.stats_tt)));
                break;
            case "gleitend":
                infoText.setText(Html.fromHtml(getString(R.string.stats_2) + " " + getString(R.string.stats_tt)));
                break;
            case "erneuerbar":
                infoText.setText(Html.fromHtml(getString(R.string.stats_3) + " " + getString(R.string.stats_tt)));
                break;
        }

        // The content becomes visible only after every field has been set.
        content.setVisibility(View.VISIBLE);
    }
}
