/*
 * Exercises the database layer directly. It checks counts and totals, grouping by day and by
 * route, deletion rules for routes and waypoints, merging of server tracks with local state of
 * charge and route quality, and an upgrade from a hand-built version-8 database. The helpers build
 * tracks that last ten minutes up to a given end time, optionally with empty GPS waypoints. Each
 * test takes the DB singleton from the app context.
 */
package de.eltetia.myedrive.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import de.eltetia.myedrive.AppHarness;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackGroup;
import de.eltetia.myedrive.models.TrackRoute;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class DatabaseTest extends AppHarness {
  /**
   * A route with a fixed uuid, state UNMODIFIED and quality 0.7, so later tests can tell whether
   * the local quality is kept.
   */
  private final TrackType work = new TrackType("a0000000-0000-4000-8000-000000000001", "Arbeit",
      FrequencyMultiplier.WORKDAILY, 1, true, TrackType.State.UNMODIFIED, new Date(), 0.7f);

  private static Date at(int day, int hour, int minute) {
    // Builds a local time on the given March day.
    return new GregorianCalendar(2024, Calendar.MARCH, day, hour, minute).getTime();
  }

  private static Track track(TrackType type, Track.State state, int meters, Date end) {
    Track track = new Track();
    track.type = type;
    track.state = state;
    track.setDistance(meters);
    // Each track starts 600000 ms, that is ten minutes, before its end.
    track.startTime = new Date(end.getTime() - 600000);
    track.endTime = end;
    return track;
  }

  private static Track withFixes(Track track, int count) {
    track.wayPoints = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      // The waypoints hold only an empty gps Location; the tests count them and do not read their
      // values.
      track.wayPoints.add(new WayPoint(track, new Location("gps")));
    }
    return track;
  }

  @Test
  public void listsGroupByDayAndTypeAndCountsLeaveOutDeletedAndRecording() {
    DB db = DB.getInstance(app);
    db.saveTrackType(work);
    db.saveTrack(track(work, Track.State.SYNCED, 5000, at(10, 23, 30)));
    db.saveTrack(track(work, Track.State.FINISHED, 7000, at(11, 0, 15)));
    db.saveTrack(track(null, Track.State.FINISHED, 3000, at(11, 8, 0)));
    db.saveTrack(track(work, Track.State.DELETED, 1000, at(11, 9, 0)));
    db.saveTrack(track(null, Track.State.RECORDING, 9000, at(11, 10, 0)));

    // DELETED and RECORDING tracks are left out: 5000 + 7000 + 3000 = 15000 m over three tracks,
    // and the work route has 5000 + 7000 = 12000 m.
    assertEquals(3, db.findTrackCount());
    assertEquals(15000, db.findTotalDistance());
    assertEquals(2, db.findTrackCount(work));
    assertEquals(12000, db.findTotalDistance(work));
    // newest day first; 23:30 and 00:15 lie on two days
    List<TrackGroup> days = db.findAndGroupTracksByDate(app);
    assertEquals(2, days.size());
    // The newest day comes first and is keyed by its midnight; day 11 adds 7000 + 3000 = 10000 m.
    assertEquals(at(11, 0, 0), days.get(0).getDate());
    assertEquals(10000, days.get(0).getDistance());
    assertEquals(at(10, 0, 0), days.get(1).getDate());
    // drives without a type share the empty type, which sorts first
    List<TrackGroup> types = db.findAndGroupTracksByType(app);
    assertEquals(2, types.size());
    // The group without a type sorts before the work route and holds the single 3000 m drive.
    assertEquals(1, types.get(0).getTrackCount());
    assertEquals(work, types.get(1).getType());
    assertEquals(12000, types.get(1).getDistance());
  }

  @Test
  public void deletesKeepUsedTypesAndTakeWaypointsAlong() {
    DB db = DB.getInstance(app);
    TrackType unused = new TrackType("Einkauf", FrequencyMultiplier.WEEKLY, 1, false);
    db.saveTrackType(work);
    db.saveTrackType(unused);
    Track drive = withFixes(track(work, Track.State.SYNCED, 1000, new Date()), 2);
    db.saveTrack(drive);
    Track recording = withFixes(track(null, Track.State.RECORDING, 0, new Date()), 1);
    db.saveTrack(recording);

    // A route that still has a drive is not marked deleted, and false reports this; the unused
    // route is marked.
    assertFalse(db.markTrackTypeAsDeleted(work));
    assertTrue(db.markTrackTypeAsDeleted(unused));
    // true hides marked types and false lists them, so the counts are 1 and 2.
    assertEquals(1, db.findTrackTypes(true).size());
    assertEquals(2, db.findTrackTypes(false).size());
    // Only now is the marked type removed from storage.
    db.deleteDeletedTrackTypes();
    assertEquals(1, db.findTrackTypes(false).size());

    // saving again adds no second set of waypoints
    db.saveTrack(drive);
    // The two waypoints are stored once, however often the track is saved.
    assertEquals(2, db.findWayPointCount(drive));
    db.deleteTrack(drive);
    assertEquals(0, db.findWayPointCount(drive));
    // With its only drive gone, the work route is empty and can be deleted.
    assertTrue(db.deleteTrackTypeIfEmpty(work));

    // at start, a drive left recording goes with its waypoints
    db.deleteAllUnFinishedTracks();
    assertEquals(0, db.findTracksByState(Track.State.RECORDING, app).size());
    assertEquals(0, db.findWayPointCount(recording));
  }

  @Test
  public void serverDataKeepsLocalStateOfChargeAndKnownQuality() {
    DB db = DB.getInstance(app);
    db.saveTrackType(work);
    Track local = track(work, Track.State.SYNCED, 4000, new Date());
    local.socEnd = 80;
    db.saveTrack(local);

    Track fromServer = track(new TrackType(work.uuid, "Arbeit neu", FrequencyMultiplier.WEEKLY, 2, false,
        TrackType.State.UNMODIFIED, new Date()), Track.State.SYNCED, 4500, local.endTime);
    fromServer.uuid = local.uuid;
    Track added = track(null, Track.State.SYNCED, 100, new Date(local.endTime.getTime() - 3600000));
    // Tracks from the server replace the matching local ones by uuid, but the local state of
    // charge and the route's known quality stay.
    db.saveTracksWithTypeAndWithoutWaypointsAndSOC(Arrays.asList(fromServer, added));

    List<Track> tracks = db.findTracksByState(Track.State.SYNCED, app);
    // The newest track comes first: the updated one ends an hour after the added one.
    assertEquals(4500, tracks.get(0).getDistance());
    assertEquals(80f, tracks.get(0).socEnd, 0);
    assertEquals("Arbeit neu", tracks.get(0).type.name);
    // The server's route was built without a quality, so the stored 0.7 remains.
    assertEquals(0.7f, tracks.get(0).type.quality, 0);
    assertEquals(added.uuid, tracks.get(1).uuid);
  }

  @Test
  public void upgradeFromVersion8KeepsDrivesAndStoresNewFields() throws Exception {
    // Closes the open connection and clears the singleton, so the file can be deleted and reopened
    // as an old database.
    Field connection = DB.class.getDeclaredField("mDb");
    connection.setAccessible(true);
    ((SQLiteDatabase) connection.get(DB.getInstance(app))).close();
    Field instance = DB.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    app.deleteDatabase(DbOpenHelper.DATABASE_NAME);
    // the tables before the upgrade steps added their columns
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DbOpenHelper.DATABASE_NAME), null);
    // Only these columns exist before the upgrade steps.
    old.execSQL("CREATE TABLE tracktypes (uuid TEXT PRIMARY KEY,name TEXT,multiplier TEXT,factor INTEGER,back_and_forth INTEGER,state TEXT,last_edited INTEGER,quality REAL )");
    old.execSQL("CREATE TABLE tracks (uuid TEXT PRIMARY KEY,start_time INTEGER,end_time INTEGER,distance INTEGER,state TEXT,type TEXT)");
    old.execSQL("CREATE TABLE waypoints (id INTEGER PRIMARY KEY,track TEXT,timestamp INTEGER,latitude REAL,longitude REAL,altitude REAL,accuracy REAL,speed REAL)");
    old.execSQL("INSERT INTO tracks VALUES ('alt', 1000, 2000, 4200, 'SYNCED', NULL)");
    old.execSQL("INSERT INTO waypoints (track, timestamp, latitude, longitude) VALUES ('alt', 1, 50, 7)");
    // Version 8 makes the next getInstance run the upgrade steps from there.
    old.setVersion(8);
    old.close();

    DB db = DB.getInstance(app);
    Track kept = db.findTrackById("alt", app);
    assertEquals(4200, kept.getDistance());
    // The old row reads with defaults for the new columns: a GPS route, no car, socEnd -1 and its
    // waypoint counted as uploaded.
    assertTrue(kept.route.isGPS());
    assertNull(kept.carUUID);
    assertEquals(-1f, kept.socEnd, 0);
    assertTrue(db.isAnyWaypointUploaded(kept));

    Track manual = withFixes(track(null, Track.State.FINISHED, 8000, new Date()), 1);
    // Saving after the upgrade stores and reads back the route, car, state of charge and waypoint
    // address.
    manual.route = new TrackRoute("ao", 0.2, 0.5, 0.3, "bab");
    manual.carUUID = "c0a80000-0000-4000-8000-000000000002";
    manual.socEnd = 91.5f;
    manual.wayPoints.get(0).address = "Markt 1, Bonn";
    db.saveTrack(manual);
    Track back = db.findTrackById(manual.uuid, app);
    assertEquals(manual.route.toJSONString(), back.route.toJSONString());
    assertEquals(manual.carUUID, back.carUUID);
    assertEquals(91.5f, back.socEnd, 0);
    assertEquals("Markt 1, Bonn", db.findWayPoints(back, true).get(0).address);
  }
}
