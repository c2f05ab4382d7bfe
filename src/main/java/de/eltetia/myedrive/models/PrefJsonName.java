/*
 * Immutable triple linking a pref key, a JSON key and a value class, read through its getters.
 */
package de.eltetia.myedrive.models;

public class PrefJsonName {
    private String mPref, mJson;
    private Class mType;

    public PrefJsonName(String pref, String json, Class type) {
        mPref = pref;
        mJson = json;
        mType = type;
    }

    public String getPref() {
        return mPref;
    }

    public String getJson() {
        return mJson;
    }

    public Class getType() {
        return mType;
    }
}
