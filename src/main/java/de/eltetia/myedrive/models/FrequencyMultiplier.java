/*
 * Repetition frequencies, each tied to how often it occurs per year. fromInt maps that count back
 * to a constant, and getValue exposes it.
 */
package de.eltetia.myedrive.models;

public enum FrequencyMultiplier {
    //region Definition
    YEARLY(1),
    /**
     * For example, WORKDAILY counts 220 occurrences a year, against 365 for DAILY.
     */
    MONTHLY(12), WEEKLY(52), WORKDAILY(220), DAILY(365);
    //endregion

    //region Fields
    private final int mVal;
    //endregion

    //region Constructors
    FrequencyMultiplier(int val) {
        mVal = val;
    }
    //endregion CONSTRUCTORS

    //region Translation
    public static FrequencyMultiplier fromInt(int value) {
        for (FrequencyMultiplier multiplier : FrequencyMultiplier.values()) {
            if (value == multiplier.mVal) {
                return multiplier;
            }
        }
        // Any count not listed, such as 10, gives null.
        return null;
    }

    public int getValue() {
        return mVal;
    }
    //endregion
}
