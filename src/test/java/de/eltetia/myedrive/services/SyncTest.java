/*
 * Runs the full sync against the test server. One test starts the background sync service and
 * checks the upload of a finished drive, its state of charge, and the merge of settings and
 * routes. Another checks that deletes on both sides are carried over and that drives from another
 * device are fetched. A third checks that an unknown token sends the main activity to the login
 * screen. drive() builds the GPS track that every test uploads.
 */
package de.eltetia.myedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import de.eltetia.myedrive.AppHarness;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.ui.activities.LoginActivity;
import de.eltetia.myedrive.ui.activities.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class SyncTest extends AppHarness {
  /** Stromer City Plus: 42 kWh for 300 km; the server counts 42 / 300 * 1.1 kWh a km. */
  private static final String CAR = "c0a80000-0000-4000-8000-000000000002";

  /** A GPS drive of 3 km as measured, with four fixes 0.01° (1112 m) apart. */
  private static Track drive(TrackType type, Track.State state) {
    // Starts ten minutes ago and ends now, for the selected car.
    Track track = new Track();
    track.startTime = new Date(System.currentTimeMillis() - 600000);
    track.endTime = new Date();
    track.carUUID = CAR;
    track.type = type;
    track.state = state;
    track.setDistance(3000);
    track.wayPoints = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Location fix = new Location("gps");
      fix.setLatitude(50 + i * 0.01);
      fix.setLongitude(7);
      fix.setAccuracy(5);
      // Fix i lies i + 1 minutes into the elapsed-realtime clock: 1, 2, 3 and 4 minutes.
      fix.setElapsedRealtimeNanos((i + 1) * 60_000_000_000L);
      track.wayPoints.add(new WayPoint(track, fix));
    }
    return track;
  }

  @Test
  public void backgroundSyncUploadsFinishedDriveAndMergesSettingsAndTypes() throws Exception {
    String token = logIn();
    // another device stored a charge rate; this one has a yearly distance the server lacks
    Network.postWithChecks(Urls.userSettings(), token, "{\"settings\":{\"charge_rate\":11}}");
    // A charge_soc of 0.8 and a yearly distance the server has not seen.
    prefs.edit().putString("selected_car", CAR).putFloat("charge_soc", 0.8f).putInt("distance", 15000).commit();
    DB db = DB.getInstance(app);
    TrackType work = new TrackType("Arbeit", FrequencyMultiplier.WORKDAILY, 1, true);
    db.saveTrackType(work);
    Track track = drive(work, Track.State.FINISHED);
    db.saveTrack(track);

    ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class));
    service.create().startCommand(0, 1);
    // The sync runs on the service's own task; polling until socEnd is set shows that the drive
    // came back from the server.
    waitFor(() -> db.findTrackById(track.uuid, app).socEnd >= 0);

    Track synced = db.findTracksByState(Track.State.SYNCED, app).get(0);
    assertEquals(track.uuid, synced.uuid);
    // 3 km * 0.154 kWh = 0.46 kWh of 42 kWh: 98.9 % left
    assertEquals(98.9f, synced.socEnd, 0.001f);
    JSONObject onServer = server.tracks(EMAIL).getJSONObject(0);
    assertEquals(4, onServer.getJSONArray("points").length());
    assertEquals(work.uuid, onServer.getJSONObject("DrivingRoute").getString("uuid"));
    // the server charged 3.336 km (the fixes' path) * 0.154 kWh of 42 kWh
    assertEquals(0.7878f, prefs.getFloat("charge_soc", 0), 0.00001f);
    // the type came back unmodified with its quality (one drive: 0.5)
    assertEquals(TrackType.State.UNMODIFIED, synced.type.state);
    assertEquals(0.5f, synced.type.quality, 0.001f);
    // The local yearly distance reached the server, and the other device's charge rate reached
    // prefs.
    assertEquals(15000, server.settings(EMAIL).getInt("jahresfahrleistung"));
    assertEquals(11f, prefs.getFloat("charge_rate", 0), 0);

    // stop the loop so no later test finds it running
    service.destroy();
    // mSyncTask is static; the loop counts as stopped once it is null.
    Field task = SyncService.class.getDeclaredField("mSyncTask");
    task.setAccessible(true);
    waitFor(() -> {
      // Each poll moves the looper clock 61 seconds so the delayed work left after destroy() runs.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
      return task.get(null) == null;
    });
  }

  @Test
  public void syncFollowsServerAndLocalDeletesAndFetchesOtherDevicesDrives() throws Exception {
    String token = logIn();
    prefs.edit().putString("selected_car", CAR).commit();
    TrackType shopping = new TrackType("Einkauf", FrequencyMultiplier.WEEKLY, 2, true);
    TrackType gone = new TrackType("Alt", FrequencyMultiplier.MONTHLY, 1, false);
    Network.postWithChecks(Urls.drivingRoutes(), token, new JSONArray().put(JsonHelper.trackTypeToJson(shopping))
        .put(JsonHelper.trackTypeToJson(gone)).toString(), "array");
    // the other device uploads two drives
    Track other = drive(shopping, Track.State.FINISHED);
    Track deleted = drive(null, Track.State.FINISHED);
    for (Track track : new Track[] {other, deleted}) {
      // Each drive is first appended with its points, then posted a second time without them.
      JSONObject json = JsonHelper.trackToJson(track, track.wayPoints);
      Network.postWithChecks(Urls.appendGpsTrack() + "?create_if_not_exists=true", token, json.toString());
      json.remove("points");
      Network.postWithChecks(Urls.gpsTracks(), token, json.toString(), "empty");
    }
    // here: one drive deleted from the list, one the server no longer has, one type deleted
    DB db = DB.getInstance(app);
    // Deleted here with no waypoints loaded, so only the delete has to reach the server.
    deleted.state = Track.State.DELETED;
    deleted.wayPoints = null;
    db.saveTrack(deleted);
    // A synced drive the server never received; after the sync it is gone locally.
    db.saveTrack(drive(null, Track.State.SYNCED));
    gone.state = TrackType.State.DELETED;
    db.saveTrackType(gone);
    Events events = new Events();
    EventBus.getDefault().register(events);

    // The done event has arrived once by the time sync returns.
    Synchronizer.sync(app, true);
    assertEquals(1, events.done);

    List<Track> local = db.findTracksByState(Track.State.RECORDING, true, app);
    // This query finds only the drive fetched from the other device, with its route, four
    // waypoints and a computed state of charge.
    assertEquals(1, local.size());
    assertEquals(other.uuid, local.get(0).uuid);
    assertEquals(shopping, local.get(0).type);
    assertEquals(4, db.findWayPointCount(local.get(0)));
    assertEquals(98.9f, local.get(0).socEnd, 0.001f);
    JSONArray onServer = server.tracks(EMAIL);
    // The server keeps only the other device's drive; the one deleted here is gone.
    assertEquals(1, onServer.length());
    assertEquals(other.uuid, onServer.getJSONObject(0).getString("uuid"));
    // Posting an empty array returns the server's routes; the route deleted here is no longer
    // among them.
    JSONArray types = new JSONArray(Network.postWithChecks(Urls.drivingRoutes(), token, "[]", "array"));
    assertEquals(1, types.length());
    assertEquals(Arrays.asList(shopping), db.findTrackTypes(false));
  }

  /** Counts the sync's reports that it is done. */
  public static class Events {
    /**
     * Incremented by onEvent, which EventBus calls once per done event.
     */
    int done;

    @Subscribe
    public void onEvent(NetworkSyncDoneEvent event) {
      done++;
    }
  }

  @Test
  public void unknownTokenSendsMainActivityToLoginScreen() throws Exception {
    // A token the server does not know, with both start steps marked done so the main activity
    // opens directly.
    prefs.edit().putString("login_token", "unbekannt").putBoolean("tutorial_completed", true)
        .putBoolean("quick_check_completed", true).commit();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    Synchronizer.sync(app, false);

    Intent next = shadowOf(app).getNextStartedActivity();
    // Skips intents until the start of LoginActivity appears, or none remain.
    while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName()))) {
      next = shadowOf(app).getNextStartedActivity();
    }
    assertTrue("login screen started", next != null);
    // The activity is taken down so it does not outlive the test.
    main.pause().stop().destroy();
  }
}
