/*
 * Keeps a fixed list of settings in sync between SharedPreferences and a server JSON payload. The
 * constructor builds the mapping list and then loads the last stored server payload into an
 * in-memory snapshot. getLocalDiff compares current local values with that snapshot and returns
 * only the changed keys under "settings". updateLocalData writes a new server payload into prefs,
 * stores the raw string, posts a change event and rebuilds the snapshot. Set-typed settings are
 * kept locally as "name: int" strings and converted to and from JSON objects by getObj and getSet.
 */
package de.eltetia.myedrive;

import android.content.Context;
import android.content.SharedPreferences;

import de.eltetia.myedrive.events.UserSettingsChangedEvent;
import de.eltetia.myedrive.models.PrefJsonName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingsManager {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static UserSettingsManager mInstance = null;
    private List<PrefJsonName> mAllSettings = new ArrayList<>();
    private SharedPreferences mPrefs;
    /**
     * Last server values keyed by mapping entry, already converted to each entry's declared type
     * so the equals checks in getLocalDiff compare like boxed types. A setting absent from the
     * stored payload has no entry, so get returns null and any local value for it counts as
     * changed.
     */
    private HashMap<PrefJsonName, Object> mServerSettings;

    /**
     * Order matters: mPrefs must be set before loadLocalServerJson reads the stored payload, and
     * mAllSettings must be filled before that method iterates over it.
     */
    private UserSettingsManager(final Context context) {
        mPrefs = Helper.getSharedPreferences(context);
        initAllSettings(context);
        loadLocalServerJson();

    }

    /**
     * First argument is the SharedPreferences key, second is the server JSON key.
     */
    private void initAllSettings(Context context) {
        // Array-typed setting: the local pref holds a JSON array as a string, and type checks use
        // isArray rather than an exact class.
        mAllSettings.add(new PrefJsonName("private_charging", "private_charging", new Object[0].getClass()));
        mAllSettings.add(new PrefJsonName("quick_check_completed", "quick_check_completed", Boolean.class));
        mAllSettings.add(new PrefJsonName("tutorial_completed", "tutorial_completed", Boolean.class));

        mAllSettings.add(new PrefJsonName("charge_soc", "charge_soc", Float.class));
        mAllSettings.add(new PrefJsonName("charge_rate", "charge_rate", Float.class));
        mAllSettings.add(new PrefJsonName("consumption2", "verbrauch_derzeitiges_Fahrzeug", Float.class));
        mAllSettings.add(new PrefJsonName("fuel_type2", "treibstoff_derzeitiges_Fahrzeug", String.class));
        mAllSettings.add(new PrefJsonName("selected_car", "uuid_selected_car", String.class));

        // The server key comes from a string resource, which is why this method needs a Context.
        mAllSettings.add(new PrefJsonName("distance", context.getString(R.string.userSettings_jahresfahrleistung), Integer.class));
        mAllSettings.add(new PrefJsonName("mode_tracks_only", "mode_tracks_only", Boolean.class));
        mAllSettings.add(new PrefJsonName("wifi_only", "wifi_only", Boolean.class));
        // HashSet marks a map of names to integers, stored locally as a string set of "name:
        // value" entries and sent to the server as a JSON object.
        mAllSettings.add(new PrefJsonName("custom_car_price", "override_car_purchase_price", HashSet.class));

        mAllSettings.add(new PrefJsonName("nightmode_settings", "nightmode", String.class));
    }

    /**
     * An empty or missing stored string gives an empty snapshot. A JSONException from a malformed
     * payload or a value of the wrong type ends the loop, leaving only the entries added before
     * it.
     */
    private void loadLocalServerJson() {
        String sLocalRemoteSettings = mPrefs.getString("remote_user_settings", "");
        mServerSettings = new HashMap<>();
        try {
            JSONObject remoteSettings = new JSONObject();
            if (!sLocalRemoteSettings.isEmpty()) {
                remoteSettings = new JSONObject(sLocalRemoteSettings);
            }

            for (PrefJsonName jsonPref : mAllSettings) {
                if (remoteSettings.has(jsonPref.getJson())) {                               // otherwise key is missing on server config
                    if (jsonPref.getType().equals(String.class)) {
                        mServerSettings.put(jsonPref, remoteSettings.getString(jsonPref.getJson()));
                    } else if(jsonPref.getType().equals(Integer.class)){
                        mServerSettings.put(jsonPref, remoteSettings.getInt(jsonPref.getJson()));
                    } else if(jsonPref.getType().equals(Float.class)){
                        // Narrowed from double so it equals the Float read by getFloat; for
                        // example 0.1 becomes 0.1f on both sides.
                        mServerSettings.put(jsonPref, (float) remoteSettings.getDouble(jsonPref.getJson()));
                    } else if (jsonPref.getType().equals(Boolean.class)) {
                        mServerSettings.put(jsonPref, remoteSettings.getBoolean(jsonPref.getJson()));
                    } else if (jsonPref.getType().isArray()) {
                        mServerSettings.put(jsonPref, remoteSettings.getJSONArray(jsonPref.getJson()));
                    } else if (jsonPref.getType().equals(HashSet.class)) {
                        // optJSONObject yields null for a value that is not an object, which
                        // becomes an empty entry instead of an exception.
                        JSONObject jsonData = remoteSettings.optJSONObject(jsonPref.getJson());
                        if (jsonData == null)
                            jsonData = new JSONObject();                                        // empty json if null
                        // getSet drops the "_" entry from the local set, so the snapshot does too.
                        jsonData.remove("_");
                        mServerSettings.put(jsonPref, jsonData);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the application context so the long-lived instance holds no shorter-lived Context.
     */
    public static UserSettingsManager getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new UserSettingsManager(context.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Only settings whose pref key exists locally are considered. Example: a local charge_soc of
     * 80.0f against a snapshot of 75.0f gives {"settings":{"charge_soc":80.0}}. Equal values are
     * left out.
     */
    public JSONObject getLocalDiff() throws JSONException {
        JSONObject diffData = new JSONObject();

        for (PrefJsonName jsonPref : mAllSettings) {
            Object serverEntry = mServerSettings.get(jsonPref);

            if (mPrefs.contains(jsonPref.getPref())) {       // check does the key exist in shared preferences
                if (jsonPref.getType().equals(String.class)) {
                    String sLocalData = mPrefs.getString(jsonPref.getPref(), "");
                    // A null snapshot entry never equals the local string, so a setting the server
                    // never sent is always included.
                    if (!sLocalData.equals(serverEntry)) {
                        diffData.put(jsonPref.getJson(), sLocalData);
                    }
                } else if (jsonPref.getType().equals(Float.class)) {
                    Float localData = mPrefs.getFloat(jsonPref.getPref(), 0);
                    if(!localData.equals(serverEntry)){
                        diffData.put(jsonPref.getJson(), localData);
                    }
                } else if (jsonPref.getType().equals(Integer.class)) {
                    Integer localData = mPrefs.getInt(jsonPref.getPref(), 0);
                    if(!localData.equals(serverEntry)){
                        diffData.put(jsonPref.getJson(), localData);
                    }
                } else if (jsonPref.getType().equals(Boolean.class)) {
                    Boolean localData = mPrefs.getBoolean(jsonPref.getPref(), false);
                    if(!localData.equals(serverEntry)){
                        diffData.put(jsonPref.getJson(), localData);
                    }
                } else if (jsonPref.getType().equals(HashSet.class)) {
                    // getObj skips malformed entries. objectEquals then compares serialized text,
                    // so the result also depends on the key order of each object.
                    Set<String> localDataStringSet = mPrefs.getStringSet(jsonPref.getPref(), new HashSet<String>());
                    JSONObject localDataJSON = getObj(localDataStringSet);

                    if(!objectEquals(localDataJSON, (JSONObject)serverEntry)){
                        diffData.put(jsonPref.getJson(), localDataJSON);
                    }

                } else if (jsonPref.getType().isArray()) {
                    // An empty stored string counts as no local value and is skipped. A non-empty
                    // one must parse as a JSON array, or the JSONException reaches the caller.
                    String sLocalData = mPrefs.getString(jsonPref.getPref(), "");
                    if(!sLocalData.isEmpty()){
                        JSONArray localDataJSON = new JSONArray(sLocalData);
                        if(!arrayEquals(localDataJSON, (JSONArray)serverEntry)){
                            diffData.put(jsonPref.getJson(), localDataJSON);
                        }
                    }
                }
            }
        }

        return new JSONObject().put("settings", diffData);
    }


    /**
     * Malformed data, or a value of the wrong type, throws before apply, so none of this call's
     * edits are written, no event is posted and the snapshot stays as it was.
     */
    public void updateLocalData(final String data) throws JSONException {
        JSONObject remoteSettings = new JSONObject(data);

        SharedPreferences.Editor editor = mPrefs.edit();
        // shared prefs

        for (PrefJsonName jsonPref : mAllSettings) {
            if(remoteSettings.has(jsonPref.getJson())){// otherwise key is missing on server config
                if(jsonPref.getType().equals(String.class)){
                    editor.putString(jsonPref.getPref(), remoteSettings.getString(jsonPref.getJson()));
                } else if(jsonPref.getType().equals(Float.class)){
                    editor.putFloat(jsonPref.getPref(), (float)remoteSettings.getDouble(jsonPref.getJson()));
                } else if(jsonPref.getType().equals(Integer.class)){
                    editor.putInt(jsonPref.getPref(), remoteSettings.getInt(jsonPref.getJson()));
                } else if (jsonPref.getType().equals(Boolean.class)) {
                    editor.putBoolean(jsonPref.getPref(), remoteSettings.getBoolean(jsonPref.getJson()));
                } else if (jsonPref.getType().isArray()) {
                    JSONArray jsonData = remoteSettings.getJSONArray(jsonPref.getJson());
                    editor.putString(jsonPref.getPref(), jsonData.toString());
                } else if(jsonPref.getType().equals(HashSet.class)){
                    // A missing or non-object value gives null here, which getSet turns into an
                    // empty set, clearing the local set.
                    editor.putStringSet(jsonPref.getPref(), getSet(remoteSettings.optJSONObject(jsonPref.getJson())));
                }
            }
        }

        // The raw payload is kept so loadLocalServerJson can rebuild the snapshot after a restart.
        editor.putString("remote_user_settings", data);
        // apply updates the in-memory prefs at once and writes to disk in the background, so the
        // reload below already sees the new payload.
        editor.apply();

        // publish update
        EventBus.getDefault().post(new UserSettingsChangedEvent());

        // Rebuilt after writing so later getLocalDiff calls compare against this payload rather
        // than the previous one.
        loadLocalServerJson();
    }


    /**
     * Inverse of getSet: "car_a: 15000" becomes {"car_a":15000}. An entry without ": " or with a
     * non-integer value throws inside the try and is logged and skipped. A repeated name keeps the
     * last value read.
     */
    private JSONObject getObj(Set<String> stringSet) {
        JSONObject result = new JSONObject();

        for (String currentItem : stringSet) {
            String[] parts = currentItem.split(": ");
            try {
                result.put(parts[0], Integer.parseInt(parts[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * A null input gives an empty set. Each key except "_" becomes "key: value". A value that
     * cannot be read as an int throws a JSONException to the caller.
     */
    private Set<String> getSet(JSONObject raw) throws JSONException {
        Set<String> result = new HashSet<>();

        if(raw == null)
            return result;

        Iterator<String> names = raw.keys();

        while (names.hasNext()) {
            String key = names.next();

            if(key.equals("_"))
                continue;

            result.add(key + ": " + raw.getInt(key));
        }

        return result;

    }


    /**
     * The same reference, or both null, gives true, and exactly one null gives false. Otherwise
     * the arrays match only with equal lengths and identical serialized text. The length check
     * runs before any string is built.
     */
    private static boolean arrayEquals(JSONArray a1, JSONArray a2)
    {
        if (a1 == a2) return true;
        if (a1 == null || a2 == null)
            return false;

        if (a1.length() != a2.length())
            return false;

        if (a1.length() == 0)
            return true;

        return a1.toString().equals(a2.toString());
    }



    /**
     * Same rules for objects. Because serialized text follows key order, objects holding the same
     * pairs in a different order compare unequal.
     */
    private static boolean objectEquals(JSONObject o1, JSONObject o2)
    {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null)
            return false;

        if (o1.length() != o2.length())
            return false;

        if (o1.length() == 0)
            return true;

        return o1.toString().equals(o2.toString());
    }
}
