/*
 * Switches the app between light and dark themes when one of its two custom broadcast actions
 * arrives. It acts only while the "nightmode" preference is 0, so a mode the user chose by hand is
 * left alone.
 */
package de.eltetia.myedrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

public class NightModeBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_SWITCH_DAY_MODE = "action_switch_day_mode_2";
    public static final String ACTION_SWITCH_NIGHT_MODE = "action_switch_night_mode_2";

    /**
     * Covers the two actions that onReceive maps to a theme.
     */
    public static final IntentFilter FILTER = new IntentFilter();
    static {
        FILTER.addAction(ACTION_SWITCH_NIGHT_MODE);
        FILTER.addAction(ACTION_SWITCH_DAY_MODE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NightMode", "onReceive() called with action: " + intent.getAction());

        SharedPreferences prefs = Helper.getSharedPreferences(context);
        // 0 means automatic mode
        int nightMode = prefs.getInt("nightmode", 0);

        // Any stored value other than 0 stops here without touching the current theme.
        if(nightMode != 0){
            Log.d("NightMode", "Ignore change because we are not in automatic mode");
            return;
        }

        // If the action matches neither case, 0 stays in place and is still passed to
        // setDefaultNightMode below.
        int newMode = 0;

        // A switch on a String throws NullPointerException when the intent has no action.
        switch (intent.getAction()){
            case ACTION_SWITCH_DAY_MODE:
                newMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            case ACTION_SWITCH_NIGHT_MODE:
                newMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            default:
                Log.w("NightMode", "Unknown mode. This should not happen.");
                break;
        }

        Log.d("NightMode", "Set mode to: " + newMode);
        AppCompatDelegate.setDefaultNightMode(newMode);
    }
}
