/*
 * Collects static helpers used across the app: timestamps, date formatting from string-resource
 * patterns, dp-to-pixel conversion, scene transitions, the Places autocomplete screen, toolbar
 * logo layout and icon tinting. It also holds shared state. A lazily cached SharedPreferences
 * instance feeds both the night-mode settings and deleteAllLocalData. The night-mode window lives
 * in beginNightMode and endNightMode, which updateNightModeDates fills and
 * getCurrentNightModePosForAuto reads, so the update must run first.
 */
package de.eltetia.myedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import de.eltetia.myedrive.db.DB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Helper {
    private static final String TAG = "Helper";
    /**
     * Holds the default preferences of whichever context first reaches getSharedPreferences; later
     * calls return this instance and ignore their context.
     */
    private static SharedPreferences mSharedPreferences;
    public static List<AppCompatActivity> activeActivities = new ArrayList<>();
    /**
     * Both dates are anchored to the day updateNightModeDates ran, and they stay null until it has
     * been called.
     */
    public static Date beginNightMode, endNightMode;

    /**
     * On API 17 and above this returns elapsed realtime since boot in milliseconds (nanoseconds
     * divided by 1,000,000). Below that it returns the fix's wall-clock time, so values from
     * different API levels are not comparable.
     */
    public static long getTime(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? location.getElapsedRealtimeNanos() / 1000000L : location.getTime();
    }

    /**
     * Returns the installed version name of the Play services package, or the fallback string when
     * the package lookup throws NameNotFoundException.
     */
    public static String getGooglePlayServicesVersion(Context context) {
        String googlePlayServicesVersion = "unbekannt";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            googlePlayServicesVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not get version of google play services");
        }
        return googlePlayServicesVersion;
    }

    public static long getUnixTimestamp() {
        return new Date().getTime() / 1000;
    }

    /**
     * Builds shared-element options that animate the content view together with the system bar
     * backgrounds, so the bars do not flash during the transition.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static ActivityOptionsCompat makeSceneTransitionAnimation(Activity activity, View content, String contentStaticTransitionName) {
        View statBar = activity.findViewById(android.R.id.statusBarBackground);
        View navBar = activity.findViewById(android.R.id.navigationBarBackground);

        // Create pairs of views that should be animated
        Pair<View, String> contentPair = new Pair<>(content, contentStaticTransitionName);
        Pair<View, String> statusBarPair = new Pair<>(statBar, "android:status:background");
        Pair<View, String> navigationBarPair = new Pair<>(navBar, "android:navigation:background");

        // Only the bar views that exist are added as pairs, which is why each combination of
        // missing bars gets its own overload call.
        if (statBar == null && navBar == null) {
            return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, contentPair);
        } else if (navBar == null) {
            return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, contentPair, statusBarPair);
        } else if (statBar == null) {
            return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, contentPair, navigationBarPair);
        } else {
            return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, contentPair, statusBarPair, navigationBarPair);
        }
    }

    /**
     * The first context passed in decides which preferences file is cached.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mSharedPreferences;
    }

    /**
     * The three formatters read their pattern from a string resource, so the output format follows
     * the app's localized resources. A new SimpleDateFormat is built on each call.
     */
    public static String formatDateForDelete(Date date, Context context) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.track_group_delete_trip));
        return df.format(date);
    }

    public static String formatDateDDMMYYYY(Date date, Context context) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.helper_Datum_d));
        return df.format(date);
    }

    public static String formatDate(Date date, Context context) {
        SimpleDateFormat df = new SimpleDateFormat(context.getString(R.string.helper_am_um));
        return df.format(date);
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel; for example, 16 dp at density
     * 2.0 gives 32 px.
     */
    public static int dpToPx(int dp, Resources res) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics()));
    }

    /**
     * Initializes Places once per process with the key from resources. It then opens a fullscreen
     * autocomplete limited to addresses, asking for name, coordinates and address. The chosen
     * place arrives in the activity's onActivityResult under requestCode.
     */
    public static void startPlaceAPI(Activity activity, int requestCode) {
        if (!Places.isInitialized()) {
            Log.i(TAG, "Now initializing Places API");
            Places.initialize(activity.getApplicationContext(), activity.getResources().getString(R.string.google_maps_key));
        }

        List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, placeFields)
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(activity);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts from the default times in Constants and overrides them with the "sunset" and
     * "sunrise" values from the JSON stored under nightmode_settings.
     */
    public static void updateNightModeDates(SharedPreferences pref) {
        beginNightMode = getDateFromTimeString(Constants.BEGIN_NIGHT_MODE);
        endNightMode = getDateFromTimeString(Constants.END_NIGHT_MODE);

        String nightModeSettings = pref.getString("nightmode_settings", "");
        // A missing setting returns "" and is skipped. Any JSON or time-parse exception is
        // swallowed, so begin may already be overridden while end keeps its default.
        if (nightModeSettings.length() > 1) {
            try {
                JSONObject parsedSettings = new JSONObject(nightModeSettings);
                beginNightMode = getDateFromTimeString(parsedSettings.getString("sunset"));
                endNightMode = getDateFromTimeString(parsedSettings.getString("sunrise"));
                Log.i(TAG, "Settings night mode to: " + beginNightMode.toString());
                Log.i(TAG, "Setting day mode to: " + endNightMode.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 when the current time is outside the begin/end night window and 2 when it is
     * inside. It throws NullPointerException if updateNightModeDates has not run yet.
     */
    public static int getCurrentNightModePosForAuto() {
        // The window wraps midnight when end is earlier than begin. For example, begin 20:00 and
        // end 06:00 give 1 only between 06:00 and 20:00. Without wrapping, such as begin 02:00 and
        // end 05:00, 1 means before 02:00 or after 05:00.
        boolean crossDay = Helper.endNightMode.before(Helper.beginNightMode);
        Date now = new Date();

        if (crossDay) {
            if (now.after(Helper.endNightMode) && now.before(Helper.beginNightMode)) {
                return 1;
            } else {
                return 2;
            }
        } else {
            if (now.before(Helper.beginNightMode) || now.after(Helper.endNightMode)) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Parses an "HH:mm:ss" string and moves it onto today's date in a German-locale calendar. For
     * example, "21:30:00" becomes today at 21:30:00. Bad input is rethrown as RuntimeException.
     */
    public static Date getDateFromTimeString(String timeStr) {
        try {
            Calendar now = Calendar.getInstance(Locale.GERMANY);
            Calendar target = Calendar.getInstance(Locale.GERMANY);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
            target.setTime(format.parse(timeStr));
            // The parsed time carries the epoch date, so the year and day of year are copied from
            // now to make it comparable with new Date().
            target.set(Calendar.YEAR, now.get(Calendar.YEAR));
            target.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));

            return target.getTime();

        } catch (Exception e) {
            throw new RuntimeException("Time format needs to be hh:mm:ss", e);
        }
    }

    /**
     * Shows 100 minus the value, truncated toward zero. For example, 25.4 gives "74%", while 0
     * gives 100 and is shown as " >100%".
     */
    public static String formatSocEnd(float socEnd) {
        int socEndInt = (int) (100 - socEnd);
        return (socEndInt == 100) ? " >100%" : socEndInt + "%";
    }

    /**
     * Clears every preference key, including the ones in the cached instance, and then removes all
     * database content.
     */
    public static void deleteAllLocalData(Context ctx) {
        Helper.getSharedPreferences(ctx).edit().clear().apply();
        DB.getInstance(ctx).deleteAll();
    }

    /**
     * Holds the result of the first isRunningTest call, which is computed once under the class
     * lock and then reused.
     */
    private static AtomicBoolean isRunningTest;

    /**
     * @return true if the app is currently being tested (i.e. as part of an instrumentation
     * test), false otherwise
     */
    public synchronized static boolean isRunningTest() {
        // Test mode is detected by whether the Espresso class can be loaded on the classpath.
        if (null == isRunningTest) {
            boolean istest;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                istest = true;
            } catch (ClassNotFoundException e) {
                istest = false;
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }

    /**
     * A boolean resource decides whether the logo sits left or centered. The layout params are
     * replaced outright, giving it wrap-content width and full toolbar height.
     */
    public static void alignToolbarLogo(Context ctx, Toolbar toolbar) {
        boolean leftAlignment = ctx.getResources().getBoolean(R.bool.toolbarAlignLogoLeft);

        View logo = toolbar.findViewById(R.id.toolbar_logo);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = leftAlignment ? Gravity.LEFT : Gravity.CENTER;
        logo.setLayoutParams(lp);
    }

    /**
     * SRC_ATOP paints the resolved color over the icon's opaque pixels, keeping its shape and
     * transparency.
     */
    public static void colorize(Context ctx, Drawable icon, @ColorRes int colorRes) {
        icon.setColorFilter(ctx.getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
    }

    public static void colorize(Context ctx, Menu menu, @ColorRes int colorRes) {
        for (int i = 0, count = menu.size(); i < count; i++) {
            Drawable icon = menu.getItem(i).getIcon();
            // Text-only items have no icon to tint.
            if (icon != null)
                colorize(ctx, icon, colorRes);
        }
    }
}
