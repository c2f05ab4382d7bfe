/*
 * Stores the user's private "Home" and "Work" charging stations as one JSON array under the
 * "private_charging" preference. Each getter parses the whole array again and picks its station by
 * name, not by position. The save method writes the array that the getters read.
 */
package de.eltetia.myedrive;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import de.eltetia.myedrive.models.ChargingStation;

import org.json.JSONArray;
import org.json.JSONException;

public class PrivateStationManager {
    @Nullable
    public static ChargingStation getHomeStation(SharedPreferences prefs){
        Pair<ChargingStation, ChargingStation> stations = loadPrivateStationsFromLocalStorage(prefs);
        return stations.first;
    }

    @Nullable
    public static ChargingStation getWorkStation(SharedPreferences prefs){
        Pair<ChargingStation, ChargingStation> stations = loadPrivateStationsFromLocalStorage(prefs);
        return stations.second;
    }

    @NonNull
    private static Pair<ChargingStation, ChargingStation> loadPrivateStationsFromLocalStorage(SharedPreferences prefs) {
        // The default "" and any one-character value fail the length check below, so both stations
        // stay null.
        String privateStationsJson = prefs.getString("private_charging", "");

        ChargingStation chargingHome = null;
        ChargingStation chargingWork = null;

        // lade gespeicherte private Ladepunkte
        if (privateStationsJson.length() > 1) {
            try {
                JSONArray jsonArray = new JSONArray(privateStationsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ChargingStation station = new ChargingStation(jsonArray.getJSONObject(i));

                    // Stations are matched by name; any other name is ignored, and a later
                    // duplicate replaces an earlier one.
                    if (station.getName().equals("Home")) {
                        chargingHome = station;
                    } else if (station.getName().equals("Work")) {
                        chargingWork = station;
                    }

                }
            } catch (JSONException e) {
                // Stations parsed before the failing element are kept, because each one is
                // assigned inside the loop.
                e.printStackTrace();
            }
        }

        return new Pair<>(chargingHome, chargingWork);
    }

    /**
     * Only non-null stations are written. Saving two nulls stores "[]", which passes the length
     * check on load, has no elements, and so reads back as two nulls.
     */
    public static void savePrivateStationsIntoLocalStorage(@Nullable ChargingStation home, @Nullable ChargingStation work, SharedPreferences prefs){
        JSONArray privateStationsJson = new JSONArray();
        try {
            if(home != null)
                privateStationsJson.put(home.getJsonObject());
            if(work != null)
                privateStationsJson.put(work.getJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here leaves the previously stored value untouched.
            return;
        }
        // apply() commits to memory at once and writes to disk in the background.
        prefs.edit().putString("private_charging", privateStationsJson.toString()).apply();
    }
}
