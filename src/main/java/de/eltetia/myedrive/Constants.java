/*
 * Holds shared preference keys, timer values and a few fixed settings used across the app; keys
 * with the _OLD suffix are the ones Application migrates from at startup.
 */
package de.eltetia.myedrive;

public class Constants {

    public static final int TIMER_NETWORK_SYNC_INTERVALL = 60000;
    public static final String PREF_WIFI_ONLY = "wifi_only";

    /**
     * String set of "url|Last-Modified" entries that CarDb uses for conditional downloads.
     */
    public static final String PREF_URLS_LAST_MODIFIED = "urls_last_modified";
    /**
     * When true, CarDb reads cars and images from the files directory instead of the assets.
     */
    public static final String PREF_HAS_SERVER_CARS = "has_server_cars";

    public static final String PREF_MODE_TRACKS_ONLY = "mode_tracks_only";
    public static final String PREF_SELECTED_CAR = "selected_car";
    public static final String PREF_TUTORIAL_COMPLETED = "tutorial_completed";
    public static final String PREF_QUICK_CHECK_COMPLETED = "quick_check_completed";
    /**
     * Values below 20 are treated by Application as an old index and replaced.
     */
    public static final String PREF_DISTANCE = "distance";
    /**
     * Holds a float; at startup the int under PREF_CONSUMPTION_OLD is converted into it and the
     * old key removed.
     */
    public static final String PREF_CONSUMPTION = "consumption2";
    public static final String PREF_CONSUMPTION_OLD = "consumption";
    /**
     * Holds FuelType text, replacing the int index stored under PREF_FUEL_TYPE_OLD.
     */
    public static final String PREF_FUEL_TYPE = "fuel_type2";
    public static final String PREF_FUEL_TYPE_OLD = "fuel_type";

    public static final String PREF_PRIVATE_CHARGING = "private_charging";

    public static final int TIMER_GPS_LOST_TIMEOUT = 10000;

    /**
     * String set of "uuid: price" entries read and written by CarDb.
     */
    public static final String PREF_CUSTOM_CAR_PRICE = "custom_car_price";

    public static final String PREF_CHARGE_LAST_UPDATE = "charge_last_update";
    public static final String PREF_CHARGE_RATE = "charge_rate";
    public static final String PREF_CHARGE_ACTIVE = "charge_active";
    public static final String PREF_CHARGE_SOC = "charge_soc";
    public static final String PREF_DIRTY_CHARGE = "dirty_charge";

    public static final int TIMER_REALTIME_TRACKING_INTERVALL = 30000;
    public static final int TIMER_REALTIME_TRACKING_INITIAL = 10000;
    /**
     * Sixty times the network sync interval value.
     */
    public static final int TIMER_ISSUES_UPLOAD_INTERVALL = 60 * 60000;
    public static final int TIMER_ISSUES_UPLOAD_INITIAL = 10000;

    public static final String PREF_LOGIN_TOKEN = "login_token";
    public static final String PREF_LOGIN_USER = "login_user";
    public static final String PREF_LIVE_TRACKING = "live_tracking";

    public static final int WAYPOINT_THRESHOLD = 60;

    public static final String PREF_REMOTE_USER_SETTINGS = "remote_user_settings";

    /**
     * Application treats a stored 0 as automatic.
     */
    public static final String PREF_NIGHTMODE = "nightmode";
    public static final String PREF_NIGHTMODE_SETTINGS = "nightmode_settings";
    public static final String NOTIFICATION_CHANNEL_ID = "mainNotificationChannelId";
    /**
     * Declared without final, unlike the other values here.
     */
    public static String BEGIN_NIGHT_MODE = "20:00:00";
    public static String END_NIGHT_MODE = "07:00:00";

}
