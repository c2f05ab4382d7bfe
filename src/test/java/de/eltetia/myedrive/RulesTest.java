/*
 * Checks rules that need no screen: the old and new distance updaters, the quick-check savings
 * figure, end charge and state across a TrackGroup, and night-mode times. fix() builds a location
 * at longitude 7 with a given accuracy and elapsed time. drive() builds a track with only its
 * state and end charge set.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import de.eltetia.myedrive.models.Car;
import de.eltetia.myedrive.models.CarType;
import de.eltetia.myedrive.models.FuelType;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackGroup;
import de.eltetia.myedrive.services.DistanceHelper;

import java.util.Date;

import org.junit.Test;

public class RulesTest extends AppHarness {

  private static Location fix(double lat, float accuracy, long millis) {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(7);
    location.setAccuracy(accuracy);
    location.setElapsedRealtimeNanos(millis * 1000000L);
    return location;
  }

  @Test
  public void distanceCountsOnlyAccurateMovement() {
    Track track = new Track();
    Location first = fix(50, 10, 0);
    // Returns the fix to keep as reference; with no previous fix, that is the new fix itself.
    assertSame(first, DistanceHelper.updateDistanceOld(track, first, null));
    // An accuracy of 50 is rejected, so the reference stays and no distance is added.
    assertSame(first, DistanceHelper.updateDistanceOld(track, fix(50.01, 50, 1000), first));
    // half a metre is no movement: the reference stays
    assertSame(first, DistanceHelper.updateDistanceOld(track, fix(50.0000045, 5, 2000), first));
    assertEquals(0, track.getDistance());
    Location far = fix(50.01, 5, 3000);
    // 0.01° of latitude is about 1112 m. The distance is added and the new fix becomes the
    // reference.
    assertSame(far, DistanceHelper.updateDistanceOld(track, far, first));
    assertEquals(1112, track.getDistance());

    // from speed and time: 10 m/s for 1.5 s
    Track measured = new Track();
    far.setSpeed(10);
    // Adds nothing when there is no previous fix.
    DistanceHelper.updateDistanceNew(measured, far, null);
    assertEquals(0, measured.getDistance());
    // far is at 3000 ms and the other fix at 1500 ms, so 10 m/s over 1.5 s adds 15 m.
    DistanceHelper.updateDistanceNew(measured, far, fix(50, 5, 1500));
    assertEquals(15, measured.getDistance());
  }

  @Test
  public void savingsWeighFuelAgainstElectricCarAndItsBuilding() {
    Car car = new Car("u", "Stromer", "", 30000, FuelType.ELECTRO, 300, 300, 100, 40, 1000, CarType.SMALL, "i.png", "", 150);
    // diesel: 1000 * 2.89 * 10 + 6056000 / 676 against 1000 + (6101 + 40 * 80) * 1000 / 676
    assertEquals(61.015, QuickCheckHelper.calculateSavings(car, 52, 1000, FuelType.DIESEL), 0.001);
    // petrol: 1000 * 2.78 * 10 + 6000000 / 676
    assertEquals("60 %", QuickCheckHelper.calculateSavingsAsString(car, 52, 1000, FuelType.GASOLINE));
    // a short distance does not outweigh building the battery
    assertEquals(0, QuickCheckHelper.calculateSavings(car, 52, 100, FuelType.GASOLINE), 0);
  }

  private static Track drive(Track.State state, float socEnd) {
    Track track = new Track();
    track.state = state;
    track.socEnd = socEnd;
    return track;
  }

  @Test
  public void groupStateOfChargeChainsAndAveragesDrives() {
    TrackGroup group = new TrackGroup(new Date());
    group.add(drive(Track.State.SYNCED, 80));
    group.add(drive(Track.State.SYNCED, 70));
    assertEquals(50f, group.getSocEndSum(), 0);
    // The average of 80 and 70 is 75; after the third drive, the average of 80, 70 and 30 is 60.
    assertEquals(75f, group.getSocEndAvg(), 0);
    assertEquals(Track.State.SYNCED, group.getState());
    group.add(drive(Track.State.FINISHED, 30));
    assertEquals(0f, group.getSocEndSum(), 0);
    assertEquals(60f, group.getSocEndAvg(), 0);
    // One FINISHED drive among SYNCED ones makes the group FINISHED.
    assertEquals(Track.State.FINISHED, group.getState());
    // one drive without a state of charge: no result
    group.add(drive(Track.State.SYNCED, -1));
    assertEquals(-1f, group.getSocEndSum(), 0);
    assertEquals(-1f, group.getSocEndAvg(), 0);
    // a group whose drives are all deleted has no mean distance
    TrackGroup deleted = new TrackGroup(new Date());
    deleted.add(drive(Track.State.DELETED, 80));
    // The result is 0 rather than a division by zero.
    assertEquals(0, deleted.getAverageDistance());
  }

  @Test
  public void nightModeTimesComeFromSettingsAndMayWrapPastMidnight() {
    // unreadable settings keep 20:00 to 07:00
    prefs.edit().putString("nightmode_settings", "{\"sunset\":\"spät\"}").commit();
    Helper.updateNightModeDates(prefs);
    assertEquals(Helper.getDateFromTimeString("20:00:00"), Helper.beginNightMode);
    assertEquals(Helper.getDateFromTimeString("07:00:00"), Helper.endNightMode);

    long now = System.currentTimeMillis();
    long hour = 3600000;
    Helper.beginNightMode = new Date(now - hour);
    Helper.endNightMode = new Date(now + hour);
    // Returns 2 while now lies between begin and end, and 1 when begin is still ahead.
    assertEquals(2, Helper.getCurrentNightModePosForAuto());
    Helper.beginNightMode = new Date(now + hour);
    Helper.endNightMode = new Date(now + 2 * hour);
    assertEquals(1, Helper.getCurrentNightModePosForAuto());
    // the night ends before it begins on the clock: it runs past midnight
    Helper.beginNightMode = new Date(now - hour);
    Helper.endNightMode = new Date(now - 2 * hour);
    // Here the end is earlier than the beginning, yet a time after the beginning still gives 2.
    assertEquals(2, Helper.getCurrentNightModePosForAuto());
    Helper.beginNightMode = new Date(now + 2 * hour);
    Helper.endNightMode = new Date(now - hour);
    // A time after the end and before the next beginning gives 1.
    assertEquals(1, Helper.getCurrentNightModePosForAuto());
  }
}
