/*
 * Records drives through RecordTrackActivity and TrackingService, feeding in simulated GPS fixes.
 * Robolectric does not run started services by itself, so serve() passes each started
 * TrackingService intent to one ServiceController, building it the first time one is served. The
 * @After hook sends that service an abort. fix() sends a location whose elapsed-realtime clock
 * moves 5 s per call, so time gaps are exact. The tests check live speed, distance, range,
 * charging hints, point upload, the charging map, saving, syncing, aborting, and the refusals when
 * GPS or permission is missing.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.ChargingStation;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.services.SyncService;
import de.eltetia.myedrive.services.Synchronizer;
import de.eltetia.myedrive.services.TrackingService;
import de.eltetia.myedrive.ui.activities.ChargingPoisActivity;
import de.eltetia.myedrive.ui.activities.RecordTrackActivity;
import de.eltetia.myedrive.ui.views.TagGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class RecordDriveTest extends AppHarness {
  /**
   * Shared by every serve() call, so later intents reach the same service instance. It stays null
   * if no TrackingService intent was ever served.
   */
  private ServiceController<TrackingService> service;
  /**
   * Raised before each startCommand, so each command gets a new start id.
   */
  private int startId;
  /**
   * Simulated elapsed time in milliseconds. It starts at 0 in each test, because JUnit creates a
   * new instance per test.
   */
  private long clock;

  @After
  public void stopServiceTimers() {
    if (service != null) {
      // Runs only if a service was built, and ends its work so nothing from this test keeps
      // running.
      service.withIntent(new Intent().putExtra("action", "abort")).startCommand(0, ++startId);
    }
  }

  @Test
  public void recordingShowsLiveDataUploadsItFindsChargingPointsAndSavesTheDrive() throws Exception {
    logIn();
    DB db = DB.getInstance(app);
    // Saved before recording so that "Pendeln" appears as a tag that can be picked when the drive
    // is saved.
    TrackType commute = new TrackType("Pendeln", FrequencyMultiplier.WORKDAILY, 1, true);
    db.saveTrackType(commute);
    prefs.edit().putString("selected_car", DashboardTest.CITY).putFloat("charge_soc", 0.2f)
        .putBoolean("mode_tracks_only", false).commit();
    // Home lies beside the Stuttgart fixes and Work in Berlin, so only Home falls within the 5 km
    // radius.
    PrivateStationManager.savePrivateStationsIntoLocalStorage(
        new ChargingStation("Home", "home", "Zuhause", new LatLng(48.79, 9.19), ChargingStation.StationType.OWN),
        new ChargingStation("Work", "work", "Büro", new LatLng(52.52, 13.41), ChargingStation.StationType.OWN), prefs);
    RecordTrackActivity activity = startRecording();

    // two fixes are skipped, then three 5 s apart at 30 m/s in Stuttgart
    fix(48.779, 30, 5);
    fix(48.779, 30, 5);
    for (int i = 0; i < 3; i++) {
      fix(48.780 + i * 0.001, 30, 5);
    }
    // The display uses speed times time. 30 m/s is 108 km/h, and two 5 s gaps at 30 m/s make 300
    // m, shown as 0.3 km.
    assertEquals("108 km/h", text(activity, R.id.current_speed));
    assertEquals(app.getString(R.string.record_strecke_wert, 0.3f), text(activity, R.id.current_distance));

    // after 10 s the points go to the server: 222 m at 42 / 300 * 1.1 kWh/km from 20 % of 42 kWh
    settle(6000);
    // Polls because the upload and the new range arrive asynchronously. 20 % of 42 kWh is 8.4 kWh,
    // and at 0.154 kWh/km that is just over 54 km.
    waitFor(() -> text(activity, R.id.remaining_range).equals("54 km"));
    assertEquals("20 %", text(activity, R.id.remaining_charge));
    assertEquals(app.getColor(R.color.batteryLowWarningFg), ((TextView) activity.findViewById(R.id.remaining_charge)).getCurrentTextColor());
    assertEquals(0.1992f, prefs.getFloat("charge_soc", 0), 1e-6f);
    // Only the three accepted fixes are uploaded, not the two skipped ones.
    assertEquals(3, server.tracks(EMAIL).getJSONObject(0).getJSONArray("points").length());

    // four public points and home lie within 5 km, work in Berlin does not
    waitFor(() -> TrackingService.mStationUUIDs.size() == 5);
    fix(48.783, 30, 5);
    TextView charging = activity.findViewById(R.id.charging_button);
    assertEquals(View.VISIBLE, charging.getVisibility());
    assertTrue(text(charging).contains("(5 Lademöglichkeiten im Umkreis von 5 km)"));
    charging.performClick();
    Intent poisIntent = shadowOf(app).getNextStartedActivity();
    assertEquals(ChargingPoisActivity.class.getName(), poisIntent.getComponent().getClassName());
    ChargingPoisActivity pois = Robolectric.buildActivity(ChargingPoisActivity.class, poisIntent).setup().get();
    // The one-element array lets the lambda hand the map out. idle() then runs the async callback.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) pois.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
    idle();
    // One more marker than the five stations.
    assertEquals(6, map[0].getMarkers().size());

    // pause, choose the route, save
    activity.findViewById(R.id.stop_recording_button).performClick();
    // Passes the pause intent to the service.
    serve();
    assertTrue(TrackingService.isPaused);
    assertEquals("5", text(activity, R.id.charging_output));
    ((TagGroup) activity.findViewById(R.id.tag_group)).getTag("Pendeln").findViewById(R.id.root).performClick();
    activity.findViewById(R.id.save_button).performClick();
    serve();
    Track track = db.findTracksByState(Track.State.FINISHED, app).get(0);
    // 450 m is four accepted fixes, which give three 5 s gaps at 30 m/s.
    assertEquals(450, track.getDistance());
    assertEquals(commute, track.type);

    // below 99 % the charge dialog follows; closing it ends the screen and starts a sync
    DialogFragment charge = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChargeBatteryDialog");
    ((AlertDialog) charge.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The service is recorded but not run, so the test calls Synchronizer.sync itself.
    assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    Synchronizer.sync(app, false);
    assertEquals(Track.State.SYNCED, db.findTrackById(track.uuid, app).state);
    JSONObject uploaded = server.tracks(EMAIL).getJSONObject(0);
    // After sync the drive holds four points, and the picked track type is sent as its route name.
    assertEquals(4, uploaded.getJSONArray("points").length());
    assertEquals("Pendeln", uploaded.getJSONObject("DrivingRoute").getString("name"));
  }

  @Test
  public void chargingMapWithoutStationsOrFixShowsNoMarkers() throws Exception {
    // These are static fields that earlier tests may fill, so they are cleared first to start with
    // no stations and no fix.
    TrackingService.mCurrentStations.clear();
    TrackingService.mCurrentLocation = null;
    ChargingPoisActivity pois = Robolectric.buildActivity(ChargingPoisActivity.class).setup().get();
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) pois.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
    idle();
    assertEquals(0, map[0].getMarkers().size());
  }

  @Test
  public void firstFixesAreSkippedInaccurateOnesDroppedAndSpeedingFlagged() throws Exception {
    prefs.edit().putString("selected_car", DashboardTest.CITY).commit();
    RecordTrackActivity activity = startRecording();
    fix(48.780, 40, 5);
    fix(48.781, 40, 5);
    // The speed field stays empty while the first two fixes are skipped.
    assertEquals("", text(activity, R.id.current_speed));
    fix(48.782, 40, 5);
    // With an accuracy of 50 the fix is dropped, so the next fix is measured from the third fix.
    fix(48.783, 40, 50);
    fix(48.784, 40, 5);
    // 40 m/s over the 10 s since the last accurate fix
    assertEquals(app.getString(R.string.record_strecke_wert, 0.4f), text(activity, R.id.current_distance));
    // 40 m/s is 144 km/h, which triggers the speed warning colour.
    assertEquals("144 km/h", text(activity, R.id.current_speed));
    assertEquals(app.getColor(R.color.speedLimitWarningFg), ((TextView) activity.findViewById(R.id.current_speed)).getCurrentTextColor());
    DB db = DB.getInstance(app);
    // Only the third and fifth fixes are stored as waypoints.
    assertEquals(2, db.findWayPointCount(db.findTracksByState(Track.State.RECORDING, app).get(0)));
  }

  @Test
  public void abortAfterConfirmationDiscardsTheDrive() throws Exception {
    RecordTrackActivity activity = startRecording();
    for (int i = 0; i < 3; i++) {
      fix(48.78, 10, 5);
    }
    // The back press shows the abort confirmation instead of closing at once.
    activity.onBackPressed();
    idle();
    DialogFragment abort = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AbortRecordingDialog");
    ((AlertDialog) abort.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    serve();
    // The aborted drive leaves no finished track, including those counted by the extra true flag,
    // and no unsynced waypoints.
    assertEquals(0, DB.getInstance(app).findTracksByState(Track.State.FINISHED, true, app).size());
    assertEquals(0, DB.getInstance(app).findDirtyWayPointCount());
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void withoutGpsOrPermissionNoRecordingStarts() throws Exception {
    // GPS off: the location settings are offered, and declining them closes the screen
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    RecordTrackActivity activity = Robolectric.buildActivity(RecordTrackActivity.class).setup().get();
    idle();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    // onActivityResult is protected, so reflection calls it with the request code of the
    // location-settings request.
    ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
        ClassParameter.from(int.class, shadowOf(activity).getLastIntentSenderRequest().requestCode),
        ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
    assertTrue(activity.isFinishing());

    // GPS on, the permission refused
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    activity = Robolectric.buildActivity(RecordTrackActivity.class).setup().get();
    idle();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
    activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(activity.isFinishing());
    serve();
    // No TrackingService intent was ever started, so no controller exists.
    assertNull(service);
  }

  private RecordTrackActivity startRecording() {
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    RecordTrackActivity activity = Robolectric.buildActivity(RecordTrackActivity.class).setup().get();
    serve();
    assertTrue(TrackingService.isRunning);
    return activity;
  }

  /** Hands what the app started for TrackingService to the service, as Android does. */
  private void serve() {
    idle();
    // Drains every started-service intent and handles only TrackingService ones. Any other intent
    // is consumed here, so a check for it must come after the next start, as with SyncService
    // above.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(TrackingService.class.getName())) {
        if (service == null) {
          // The service is created only once; later intents reuse it through withIntent.
          service = Robolectric.buildService(TrackingService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
      }
    }
    idle();
  }

  /** A GPS fix 5 s after the last one. */
  private void fix(double latitude, float speed, float accuracy) {
    clock += 5000;
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    // The longitude is fixed, so each 0.001° step in latitude moves about 111 m north.
    location.setLongitude(9.18);
    location.setSpeed(speed);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());
    // The elapsed time comes from the simulated clock, so gaps are exactly 5 s whatever the wall
    // clock does.
    location.setElapsedRealtimeNanos(clock * 1000000L);
    shadowOf(locationManager()).simulateLocation(location);
    idle();
  }

  private LocationManager locationManager() {
    return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  }

  private static String text(Activity activity, int id) {
    return text(activity.findViewById(id));
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  /**
   * Runs the main-looper tasks that are already due.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
