// Stand-in for Google Play services' fused location provider: passes on the GPS provider's fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Every GPS fix reaches the callback on the given looper; the request's intervals are not enforced. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        // Each result holds one fix, and location availability is never reported, which the
        // library's client also delivers.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        mListeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null)
            mLocationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
