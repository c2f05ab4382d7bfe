/*
 * Round-trips tracks and their route through the test server as the sync does. A track is posted
 * as JSON with its waypoints and parsed back, and the fields are compared. It also checks how a
 * route parsed from JSON clamps or defaults missing and out-of-range values.
 */
package de.eltetia.myedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import de.eltetia.myedrive.AppHarness;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackRoute;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class JsonHelperTest extends AppHarness {

  /**
   * Longitude, altitude, speed and accuracy are fixed; the given milliseconds become
   * elapsed-realtime nanoseconds by multiplying by 1000000.
   */
  private static WayPoint fix(Track track, double lat, long millis, String address) {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(7.1);
    location.setAltitude(60);
    location.setSpeed(12.5f);
    location.setAccuracy(4);
    location.setElapsedRealtimeNanos(millis * 1000000L);
    WayPoint wayPoint = new WayPoint(track, location);
    wayPoint.address = address;
    return wayPoint;
  }

  /** Sends the drive as the sync does and reads it back as the sync does. */
  private Track roundTrip(String token, Track track, List<WayPoint> wayPoints) throws Exception {
    // The track is created on the server if it does not exist, then fetched back by its uuid.
    Network.postWithChecks(Urls.appendGpsTrack() + "?create_if_not_exists=true", token, JsonHelper.trackToJson(track, wayPoints).toString());
    return JsonHelper.trackFromJson(new JSONObject(Network.getWithChecks(Urls.gpsTracks() + "?uuid=" + track.uuid, token)));
  }

  @Test
  public void drivesAndTheirTypeComeBackFromServerAsSent() throws Exception {
    String token = logIn();
    Track manual = new Track();
    manual.startTime = new Date(1710000000000L);
    manual.endTime = new Date(1710001200000L);
    manual.setDistance(12400);
    manual.carUUID = "c0a80000-0000-4000-8000-000000000002";
    manual.route = new TrackRoute("ao", 0.2, 0.5, 0.3, "bab");
    manual.type = new TrackType("a0000000-0000-4000-8000-000000000001", "Arbeit", FrequencyMultiplier.WEEKLY, 3, true,
        TrackType.State.NEW, new Date(1700000000000L));

    Track back = roundTrip(token, manual, Arrays.asList(fix(manual, 50.73, 0, "Markt 1, Bonn"), fix(manual, 50.94, 0, "Domkloster 4, Köln")));
    assertEquals(manual.uuid, back.uuid);
    assertEquals(manual.startTime, back.startTime);
    assertEquals(manual.endTime, back.endTime);
    assertEquals(12400, back.getDistance());
    assertEquals(manual.carUUID, back.carUUID);
    assertEquals(manual.route.toJSONString(), back.route.toJSONString());
    assertEquals("Domkloster 4, Köln", back.wayPoints.get(1).address);
    assertEquals(50.94, back.wayPoints.get(1).latitude, 0);
    assertEquals(manual.type.uuid, back.type.uuid);
    // The parsed route must equal the sent one and hash the same way, or the set lookup fails.
    assertTrue(new HashSet<>(Arrays.asList(manual.type)).contains(back.type));
    assertEquals(FrequencyMultiplier.WEEKLY, back.type.frequencyMultiplier);
    assertEquals(3, back.type.frequencyFactor);
    assertTrue(back.type.backAndForth);
    assertEquals(manual.type.lastEdited, back.type.lastEdited);
    // No quality was sent, yet the server returns 0.5 for the route.
    assertEquals(0.5f, back.type.quality, 0);

    Track gps = new Track();
    gps.startTime = manual.startTime;
    gps.endTime = manual.endTime;
    // This track has no route set; it comes back as a GPS route.
    back = roundTrip(token, gps, Arrays.asList(fix(gps, 50.1, 1500, null), fix(gps, 50.2, 2750, null)));
    assertTrue(back.route.isGPS());
    assertEquals(2, back.wayPoints.size());
    WayPoint second = back.wayPoints.get(1);
    // The timestamp comes back as the milliseconds given to fix(), here 2750.
    assertEquals(2750, second.timeStamp);
    assertEquals(50.2, second.latitude, 0);
    assertEquals(60, second.altitude, 0);
    assertEquals(12.5f, second.speed, 0);
    assertEquals(4f, second.accuracy, 0);
    // Waypoints read from the server count as uploaded.
    assertTrue(second.uploaded);
  }

  @Test
  public void typeFromJsonBoundsAndDefaultsItsValues() throws Exception {
    JSONObject json = new JSONObject("{\"uuid\":\"u\",\"name\":\"Ausflug\",\"frequency\":{\"frequency_factor\":80,\"frequency_multiplier\":7}}");
    long before = System.currentTimeMillis();
    TrackType type = JsonHelper.trackTypeFromJson(json);
    // The factor 80 is capped at 59; back_and_forth and the quality are absent and default to
    // false and -1, the state to UNMODIFIED and lastEdited to now.
    assertEquals(59, type.frequencyFactor);
    assertEquals(FrequencyMultiplier.YEARLY, type.frequencyMultiplier);
    assertFalse(type.backAndForth);
    assertEquals(-1f, type.quality, 0);
    assertEquals(TrackType.State.UNMODIFIED, type.state);
    assertTrue(type.lastEdited.getTime() >= before);

    // An empty quality object gives 0, and an edited_at value that cannot be parsed gives time 0.
    json.put("_track_quality", new JSONObject()).put("edited_at", "gestern");
    type = JsonHelper.trackTypeFromJson(json);
    assertEquals(0f, type.quality, 0);
    assertEquals(0, type.lastEdited.getTime());
  }
}
