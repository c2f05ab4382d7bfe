/*
 * Drive and fuel kinds keyed by German labels. fromString parses a label case-insensitively, text
 * returns the label, and translateFuelTyp picks a localized string resource for display. Unlike
 * CarType.fromString, parsing here never returns null.
 */
package de.eltetia.myedrive.models;

import android.content.Context;
import android.util.Log;

import de.eltetia.myedrive.R;

public enum FuelType {

    //region Definition
    ALL("Alle"),
    GASOLINE("Benzin"), DIESEL("Diesel"), ELECTRO("Elektrofahrzeug"), HYBRID("Hybrid"),
    PLUG_IN_HYBRID("Plug-in-Hybrid");
    //endregion

    //region Fields
    private final String text;
    //endregion

    //region Constructors
    FuelType(String text) {
        this.text = text;
    }
    //endregion CONSTRUCTORS

    //region Translation
    public static FuelType fromString(String text) {
        if (text != null) {
            for (FuelType fuelType : FuelType.values()) {
                if (text.equalsIgnoreCase(fuelType.text)) {
                    return fuelType;
                }
            }
        }
        // Null or unknown text falls back to GASOLINE with a warning. For example, "Elektro"
        // yields GASOLINE, because only the full label "Elektrofahrzeug" matches ELECTRO.
        Log.w("FuelType", "No valid Fueltype found. Falling back to GASOLINE. FuelType: " + text);
        return GASOLINE;
    }

    public String text() {
        // Returns exactly the string fromString accepts, so text() and fromString round-trip for
        // every constant.
        return text;
    }

    public String translateFuelTyp(Context context) {
        switch (this) {
            case ALL:
                return context.getString(R.string.fuelType_alle);
            case GASOLINE:
                return context.getString(R.string.fuelType_benzin);
            case DIESEL:
                return context.getString(R.string.fuelType_diesel);
            case HYBRID:
                return context.getString(R.string.fuelTyp_hybrid);
            case PLUG_IN_HYBRID:
                return context.getString(R.string.fuelType_pluginhybrid);
            case ELECTRO:
                return context.getString(R.string.fuelType_electro);
            default:
                Log.w("FuelType", "FuelType unknown: " + this);
                // Reached only when a constant has no case above. It returns a placeholder string
                // instead of throwing.
                return "---";
        }
    }
    //endregion
}
