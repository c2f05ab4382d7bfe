/*
 * Road-type split of a trip. It holds a user-selected preset, where "GPS" is the default, plus a
 * calculated preset and three shares kept as sIO, sAO and sBAB. It is read from JSON under
 * road_types_user_selected_preset and a road_types_calculated object with keys preset, io, ao and
 * bab. toJSONString and inputData write the same keys back.
 */
package de.eltetia.myedrive.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackRoute implements Serializable {
    private String sPreset, uPreset;
    private double sIO, sAO, sBAB;

    public String getsPreset() {
        return sPreset;
    }

    public double getsIO() {
        return sIO;
    }

    public double getsAO() {
        return sAO;
    }

    public double getsBAB() {
        return sBAB;
    }

    public String getuPreset() {
        return uPreset;
    }

    public void setuPreset(String uPreset) {
        this.uPreset = uPreset;
    }

    public TrackRoute() {
        // The default route is GPS with no calculated data, so the shares stay 0 and sPreset stays
        // null.
        this.uPreset = "GPS";
    }

    public TrackRoute(String sPreset, double sIO, double sAO, double sBAB, String uPreset) {
        this.sPreset = sPreset;
        this.sIO = sIO;
        this.sAO = sAO;
        this.sBAB = sBAB;
        this.uPreset = uPreset;
    }

    public TrackRoute(String userSelectedPreset) {
        // The argument is either the literal "GPS" or JSON text. For "GPS" the parse below fails
        // and is only logged, leaving the preset as GPS. A null argument throws
        // NullPointerException here.
        if (userSelectedPreset.equals("GPS"))
            this.uPreset = userSelectedPreset;
        try {
            loadFromJSON(new JSONObject(userSelectedPreset));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TrackRoute(JSONObject route) {
        loadFromJSON(route);
    }

    private void loadFromJSON(JSONObject route) {
        if (route == null)
            return;

        try {
            // The user preset is overwritten only when the key exists; otherwise the earlier value
            // stays.
            if (route.has("road_types_user_selected_preset") && route.get("road_types_user_selected_preset") != null)
                this.uPreset = route.getString("road_types_user_selected_preset");

            if (route.has("road_types_calculated") && route.get("road_types_calculated") != null) {
                JSONObject sObj = route.getJSONObject("road_types_calculated");

                // Without a preset key the calculated preset becomes gem. The three shares are
                // required and read in the order ao, io, bab, so a missing io leaves sAO updated
                // while sIO and sBAB keep their old values.
                if (sObj.has("preset"))
                    this.sPreset = sObj.getString("preset");
                else
                    this.sPreset = "gem";
                this.sAO = sObj.getDouble("ao");
                this.sIO = sObj.getDouble("io");
                this.sBAB = sObj.getDouble("bab");
            } else {
                //Fall back so it stays valid if there are no settings in the json.
                this.uPreset = "GPS";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJSONString() {
        JSONObject routeData = new JSONObject();

        try {
            // A null or empty user preset is omitted, so a route read back from this JSON gets no
            // user preset from it.
            if (uPreset != null && !uPreset.equals(""))
                routeData.put("road_types_user_selected_preset", uPreset);

            // This object is written even when nothing was calculated. A default route then gets
            // shares of 0 and, because org.json drops a null value, no preset key, so reading it
            // back sets sPreset to gem.
            routeData.put("road_types_calculated", getSObj());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routeData.toString();
    }

    public void inputData(JSONObject input) throws JSONException {
        // Uses the same layout as toJSONString but adds the keys into the caller's object. JSON
        // errors propagate to the caller here instead of being logged.
        if (uPreset != null && !uPreset.equals(""))
            input.put("road_types_user_selected_preset", uPreset);

        input.put("road_types_calculated", getSObj());
    }

    private JSONObject getSObj() throws JSONException {
        JSONObject sObj = new JSONObject();
        sObj.put("preset", sPreset);
        sObj.put("io", sIO);
        sObj.put("ao", sAO);
        sObj.put("bab", sBAB);
        return sObj;
    }

    public boolean isGPS() {
        // Compares against the literal, so a null user preset counts as not GPS.
        return "GPS".equals(uPreset);
    }
}
