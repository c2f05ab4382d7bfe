// Stand-in for the Places SDK entry point: remembers that it was initialized (no key is checked).
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean sInitialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
