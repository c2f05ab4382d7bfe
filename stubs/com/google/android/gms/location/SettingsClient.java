// Stand-in for Google Play services' settings client: satisfied when the GPS provider is on, else resolvable via the system settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context mContext;

    SettingsClient(Context context) {
        mContext = context;
    }

    /**
     * The request is ignored and only the GPS provider is checked; the library checks what the
     * request asks for and resolves with an in-app dialog, not the system settings screen.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return Tasks.forResult(new LocationSettingsResponse());
        PendingIntent resolution = PendingIntent.getActivity(mContext, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "GPS ist ausgeschaltet", resolution)));
    }
}
