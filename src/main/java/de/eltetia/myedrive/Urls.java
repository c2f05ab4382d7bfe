/*
 * Builds the server endpoint URLs from the baseUrl string resource. init stores the base and
 * derives the "/api/" prefix, and each getter appends a fixed path to that prefix. init must run
 * first; before it, both fields are null and the getters return strings beginning with "null".
 */
package de.eltetia.myedrive;

import android.content.Context;

public class Urls {

  private static String mBaseUrl;
  private static String mApiUrl;

  public static void init(Context context){
    mBaseUrl = context.getResources().getString(R.string.baseUrl);

    // With base B, api() is B + "/api/" and cars() is B + "/api/cars". A base ending in a slash
    // would therefore give a double slash.
    mApiUrl = mBaseUrl + "/api/";

  }

  public static String base(){
    return mBaseUrl;
  }

  public static String api(){
    return mApiUrl;
  }

  public static String feedback() {
    return mApiUrl + "feedback";
  }

  public static String userSettings() {
    return mApiUrl + "user_settings";
  }

  public static String cars() {
    return mApiUrl + "cars";
  }

  public static String appendGpsTrack() {
    return mApiUrl + "append_gps_track";
  }

  public static String trackConsumptionForCar() {
    return mApiUrl + "get_track_consumption_for_car";
  }

  public static String gpsTracks() {
    return mApiUrl + "gps_tracks";
  }

  public static String drivingRoutes() {
    return mApiUrl + "driving_routes";
  }

  public static String chargingStations() {
    return mApiUrl + "charging_stations";
  }

  public static String login() {
    return mApiUrl + "login";
  }

  public static String register(){
    return mApiUrl + "register";
  }

  public static String unregister(){
    return mApiUrl + "unregister";
  }

  public static String requestPasswordReset() {
    return mApiUrl + "request_password_reset";
  }

  public static String calcTrackProperties() {
    return mApiUrl + "calc_track_properties";
  }

  public static String evaluationDataSummary() {
    return mApiUrl + "evaluation_data_summary";
  }
}
