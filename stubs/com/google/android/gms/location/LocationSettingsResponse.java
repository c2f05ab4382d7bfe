// Stand-in for Google Play services' location settings response: the settings are satisfied.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
