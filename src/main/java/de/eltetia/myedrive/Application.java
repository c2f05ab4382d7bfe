/*
 * Sets up process-wide state at app start: the URL and network helpers, activity lifecycle
 * tracking, deletion of unfinished tracks, the day/night theme and the notification channel. The
 * night mode choice comes from preferences. Two daily repeating alarms send the switch actions to
 * NightModeBroadcastReceiver, which is registered here for the life of the process. onCreate also
 * moves preference values stored in older formats to their current keys. The memory callbacks only
 * log or record an issue.
 */
package de.eltetia.myedrive;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.FuelType;
import de.eltetia.myedrive.services.TrackingService;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Application extends android.app.Application {

    /**
     * Kept as a field so the receiver registered in onCreate stays referenced while the process
     * lives.
     */
    private final NightModeBroadcastReceiver mNightModeReceiver = new NightModeBroadcastReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // Urls and Network are set up first because code such as CarDb calls Urls.cars() and
        // Network.getOkHttpClient().
        Urls.init(this);
        Network.init(this);
        registerActivityLifecycleCallbacks(new LifecycleHandler(this));
        // Tracks left unfinished by an earlier process are removed at startup.
        DB.getInstance(this).deleteAllUnFinishedTracks();
        SharedPreferences preferences = Helper.getSharedPreferences(this);
        // Runs before Helper.beginNightMode and Helper.endNightMode are read for the alarms below.
        Helper.updateNightModeDates(preferences);
        int nightModePos = preferences.getInt(Constants.PREF_NIGHTMODE, 0);
        // A stored 0 counts as automatic and is replaced by the mode Helper picks for the current
        // time; any other value goes to AppCompatDelegate unchanged.
        if(nightModePos == 0){
            nightModePos = Helper.getCurrentNightModePosForAuto();
        }
        AppCompatDelegate.setDefaultNightMode(nightModePos);
        registerReceiver(mNightModeReceiver, NightModeBroadcastReceiver.FILTER);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // set alarm to switch to night mode theme
        Calendar nightModeCalendar = Calendar.getInstance(Locale.GERMANY);
        nightModeCalendar.setTime(Helper.beginNightMode);
        Intent switchToNightModeThemeIntent = new Intent(NightModeBroadcastReceiver.ACTION_SWITCH_NIGHT_MODE);
        // Request codes 2001 and 2002 keep the two broadcasts apart. FLAG_UPDATE_CURRENT plus
        // setRepeating with a matching PendingIntent replaces the alarm set on an earlier start
        // instead of adding another.
        PendingIntent nightModeAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 2001, switchToNightModeThemeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, nightModeCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, nightModeAlarmIntent);
        Log.d("NightMode", "Added NightIntent starting at " + new Date(nightModeCalendar.getTimeInMillis()));
        // set alarm to switch back to day mode theme
        Calendar dayModeCalendar = Calendar.getInstance(Locale.GERMANY);
        dayModeCalendar.setTime(Helper.endNightMode);
        Intent switchBackToDayModeThemeIntent = new Intent(NightModeBroadcastReceiver.ACTION_SWITCH_DAY_MODE);
        PendingIntent dayModeAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 2002, switchBackToDayModeThemeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, dayModeCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, dayModeAlarmIntent);
        Log.d("NightMode", "Added DayIntent starting at " + new Date(dayModeCalendar.getTimeInMillis()));
        // Old preference formats are migrated below; every change goes into one editor and is
        // written together by apply().
        int[] distances = getResources().getIntArray(R.array.distance_data);
        SharedPreferences.Editor edit = preferences.edit();
        int distance = preferences.getInt(Constants.PREF_DISTANCE, 30000);
        int consumption = preferences.getInt(Constants.PREF_CONSUMPTION_OLD, -1);
        int fuelType = preferences.getInt(Constants.PREF_FUEL_TYPE_OLD, -1);
        // Values below 20 are read as an old index into R.array.distance_data, so a stored 2
        // becomes distances[2]; an index past the array end falls back to 30000, the same default
        // used when nothing is stored.
        if (distance < 20) {
            distance = distance < distances.length ? distances[distance] : 30000;
            edit.putInt(Constants.PREF_DISTANCE, distance);
        }
        // The old consumption was an int step that maps to 3 + step / 10, so 45 becomes 7.5 under
        // the new float key; removing the old key makes this run only once.
        if (consumption != -1) {
            edit.remove(Constants.PREF_CONSUMPTION_OLD);
            edit.putFloat(Constants.PREF_CONSUMPTION, 3 + consumption / 10f);
        }
        // The old fuel type index becomes the FuelType text under the new key, and the old key is
        // removed.
        if (fuelType != -1) {
            edit.remove(Constants.PREF_FUEL_TYPE_OLD);
            edit.putString(Constants.PREF_FUEL_TYPE, indexToFuelType(fuelType).text());
        }
        edit.apply();
        createNotificationChannel();
    }

    /**
     * Maps the old stored index: 0 gives GASOLINE and 1 gives DIESEL; any other index is logged
     * and returns null.
     */
    private FuelType indexToFuelType(int index) {
        switch (index) {
            case 0:
                return FuelType.GASOLINE;
            case 1:
                return FuelType.DIESEL;
        }

        Log.e("Application", "Unknown fuelType index: " + index);
        return null;
    }

    @Override
    public void onLowMemory() {
        // Records the event through IssueManager together with whether TrackingService is running.
        IssueManager.getInstance(this).addIssue("Application:onLowMemory() called. TrackingService running: " + TrackingService.isRunning);
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w("Application", "onTrimMemory: " + level);
        super.onTrimMemory(level);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_decription);
            // With IMPORTANCE_NONE the system does not show notifications posted to this channel
            // unless the user changes the channel.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
