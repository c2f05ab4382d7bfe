// Stand-in for Google Maps' map: draws nothing, keeps the markers, polylines, style and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private MapStyleOptions mMapStyle;
    private CameraUpdate mCamera;

    GoogleMap() {
    }

    /** False, keeping the current style, when the style is not a JSON array. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null)
                new JSONArray(style.getJson());
        } catch (JSONException e) {
            return false;
        }
        mMapStyle = style;
        return true;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    /** Removes markers and polylines. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public MapStyleOptions getMapStyle() {
        return mMapStyle;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }
}
