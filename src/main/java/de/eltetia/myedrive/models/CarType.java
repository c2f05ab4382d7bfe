/*
 * Vehicle size classes, each keyed by a German label. fromString maps a label back to its constant
 * case-insensitively, and translateCarType picks a localized string resource for display.
 */
package de.eltetia.myedrive.models;

import android.content.Context;
import android.util.Log;

import de.eltetia.myedrive.R;

public enum CarType {
    //region Definition
    ALL("Alle"),
    MINI("Mini"), SMALL("Kleinwagen"), COMPACT("Kompaktklasse"),
    /**
     * fromString matches on the label in brackets, never on the constant name such as LARG.
     */
    MEDIUM("Mittelklasse"), LARG("Oberklasse");
    //endregion

    //region Fields
    private final String text;
    //endregion

    //region Constructors
    CarType(String type) {
        this.text = type;
    }
    //endregion CONSTRUCTORS

    //region Translation
    public static CarType fromString(String text) {
        // Both null and unmatched text give null, so callers must handle a missing class. For
        // example, "kleinwagen" matches SMALL, but "Small" matches nothing.
        if (text == null)
            return null;
        for (CarType carType : CarType.values()) {
            if (text.equalsIgnoreCase(carType.text)) {
                return carType;
            }
        }
        return null;
    }

    public String translateCarType(Context context){
        switch(this){
            case MINI:
                return context.getString(R.string.carType_mini);
            case ALL:
                return context.getString(R.string.carType_alle);
            case LARG:
                return context.getString(R.string.carType_oberklasse);
            case COMPACT:
                return context.getString(R.string.carType_kompaktklasse);
            case SMALL:
                return context.getString(R.string.carType_kleinwagen);
            case MEDIUM:
                return context.getString(R.string.carType_mittelklasse);
            default:
                // Reached only when a constant has no case above. It returns a placeholder string
                // instead of throwing.
                Log.w("CarType","Unknown CarType: "+this);
                return "---";

        }
    }
    //endregion
}
