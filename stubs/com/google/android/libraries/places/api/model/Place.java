// Stand-in for the Places SDK's place: name, address and coordinates found by the stand-in autocomplete.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { NAME, LAT_LNG, ADDRESS }

    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;

    public Place(String name, String address, LatLng latLng) {
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
