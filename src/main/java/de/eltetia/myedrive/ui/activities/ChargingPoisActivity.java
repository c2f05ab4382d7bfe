package de.eltetia.myedrive.ui.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.models.ChargingStation;
import de.eltetia.myedrive.services.TrackingService;

/**
 * Map of the current charging stations plus the current location, read from TrackingService's
 * static fields when the map becomes ready.
 */
public class ChargingPoisActivity extends BaseActivity implements OnMapReadyCallback {
    private GoogleMap mMap;

    @Override
    public View createAndAddContent(ViewGroup parent, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.activity_charging_pois, parent);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment  = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map);
        // onMapReady is called later, once the map has loaded.
        mapFragment.getMapAsync(this);

        return view;
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Adds a marker for each current charging station and for the current location,
     * then moves the camera so that all of them are visible.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Night style only when the system UI mode is night; a missing or unparsable style just
        // logs and keeps the default map.
        if ((this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES) {
            try {
                // Customise the styling of the base map using a JSON object defined in a raw resource file.
                boolean success = mMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                                ChargingPoisActivity.this, R.raw.night_map_style));

                if (!success)
                    Log.e("TrackGroup", "Style parsing failed.");
            } catch (Resources.NotFoundException e) {
                Log.e("TrackGroup", "Can't find style. Error: ", e);
            }
        }

        // Every marker position is added to the bounds so the final camera move shows all of them.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng p;

        // Stations are read once here; later changes in TrackingService do not update the map.
        for (ChargingStation station: TrackingService.mCurrentStations) {
            p = station.getCoord();
            builder.include(p);
            mMap.addMarker(new MarkerOptions()
                    .position(p)
                    .title(station.getName())
                    .snippet(station.getAddress())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
        }

        Location loc = TrackingService.mCurrentLocation;
        if (loc != null) {
            p = new LatLng(loc.getLatitude(), loc.getLongitude());
            builder.include(p);
            mMap.addMarker(new MarkerOptions()
                    .position(p)
                    .title(getString(R.string.ChargingPoisAct_Standort))
                    .zIndex(Float.MAX_VALUE)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
        }

        // Without stations or location there is nothing to show and no bounds to build.
        if (TrackingService.mCurrentStations.isEmpty() && loc == null)
            return;

        LatLngBounds bounds = builder.build();
        // Pixels, not dp: at density 2.0 this is a 40 dp margin, at 1.0 an 80 dp one.
        int padding = 80; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }
}
