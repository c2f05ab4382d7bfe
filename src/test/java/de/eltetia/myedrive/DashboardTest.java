/*
 * Checks MainActivity's dashboard against the local DB and preferences: car name, totals,
 * recording quality with its gauge and hint, the yearly distance bar, server statistics, and the
 * simulated battery charging. main and mainController prepare prefs so the activity opens straight
 * on the dashboard with a known car; type and drive save track types and synced tracks beforehand.
 * Charging state lives in prefs as charge_soc, charge_rate, charge_active and charge_last_update.
 * Tests set the last update into the past to make time appear to have passed, then advance looper
 * time with idleFor so the periodic battery update runs.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.percentlayout.widget.PercentRelativeLayout;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.BatteryLevelChanged;
import de.eltetia.myedrive.events.ChargingStateChanged;
import de.eltetia.myedrive.events.UserSettingsChangedEvent;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.dialogs.StatsDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DashboardTest extends AppHarness {
  static final String CITY = "c0a80000-0000-4000-8000-000000000002"; // 42 kWh, 300 km, 140 km/h

  @Test
  public void dashboardShowsCarTotalsQualityYearlyBarAndServerStatistics() throws Exception {
    logIn();
    // A yearly distance of 10000 gives the bar below its share.
    prefs.edit().putInt("distance", 10000).commit();
    TrackType commute = type("Pendeln", false, 0.9f);
    // Two 30 km drives on one type and one 20 km drive on another make 80 km over three tracks.
    drive(commute, 30000);
    drive(commute, 30000);
    drive(type("Einkauf", true, 0.5f), 20000);
    MainActivity activity = main(prefs);

    assertEquals("Stromer City Plus", text(activity, R.id.car_name));
    assertEquals("3", text(activity, R.id.total_track_count));
    assertEquals("80", text(activity, R.id.total_distance));
    // weights 30000 * 52 and 2 * 20000 * 52 (there and back): 3/7 * 0.9 + 4/7 * 0.5 = 0.671
    assertEquals("Erfassungsqualität: 67 %", text(activity, R.id.quali_percent));
    // 67 % shows the fifth gauge drawable.
    assertEquals(R.drawable.meter_5, tacho(activity));
    // The hint names Einkauf, the type with the lower quality of the two.
    assertEquals("Zeichnen Sie mehr Fahrten der Strecke Einkauf auf.", text(activity, R.id.quali_text));
    // 80 of 10000 km a year
    assertEquals("80 km", text(activity, R.id.actual_distance));
    View bar = activity.findViewById(R.id.indicator);
    // widthPercent is a fraction: 80 / 10000 = 0.008.
    assertEquals(0.008f, ((PercentRelativeLayout.LayoutParams) bar.getLayoutParams()).getPercentLayoutInfo().widthPercent, 1e-6f);

    activity.findViewById(R.id.stats_button).performClick();
    idle();
    // StatsDialog is found through the platform fragment manager, not the support one.
    Dialog stats = ((StatsDialog) activity.getFragmentManager().findFragmentByTag(StatsDialog.class.getName())).getDialog();
    // The statistics come from the server, so the test waits until the content view is shown.
    waitFor(() -> stats.findViewById(R.id.content).getVisibility() == View.VISIBLE);
    // server: 42 / 300 * 1.1 kWh/km at 420 g/kWh against 5 l/100 km petrol at 23.7 g/km per l
    assertEquals("45 %", text(stats.findViewById(R.id.co2)));
    assertEquals("15.4 kWh/100 km", text(stats.findViewById(R.id.consumption)));
    assertEquals("0 von 0 Strecken", text(stats.findViewById(R.id.available_tracks)));
  }

  @Test
  public void chargeDialogStartsChargingAndTheChargeRisesOverTime() throws Exception {
    prefs.edit().putFloat("charge_soc", 0.5f).commit();
    MainActivity activity = main(prefs);
    TextView battery = activity.findViewById(R.id.battery_level);
    assertEquals("50 %", text(battery));

    RadioGroup rates = chargeDialog(activity).findViewById(R.id.radio_group);
    // With no rate saved, the dialog has charge_0 checked.
    assertEquals(R.id.charge_0, rates.getCheckedRadioButtonId());
    rates.check(R.id.charge_11);
    ((AlertDialog) chargeDialog(activity)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(11f, prefs.getFloat("charge_rate", 0), 0f);
    assertTrue(prefs.getBoolean("charge_active", false));
    // The battery text's left drawable switches to the charging icon.
    assertEquals(R.drawable.ic_battery_charging, resId(battery.getCompoundDrawables()[0]));

    // half an hour at 11 kW later: 0.5 + 5.5 kWh / 42 kWh
    prefs.edit().putLong("charge_last_update", Helper.getUnixTimestamp() - 1800).commit();
    // Ten seconds of looper time let the periodic update read the back-dated timestamp and add the
    // charge.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals("63 %", text(battery));
    assertEquals(0.631f, prefs.getFloat("charge_soc", 0), 0.001f);

    // Reopened, the dialog has the rate in use checked.
    assertEquals(R.id.charge_11, ((RadioGroup) chargeDialog(activity).findViewById(R.id.radio_group)).getCheckedRadioButtonId());
  }

  @Test
  public void chargingSlowsNearFullStopsAtFullAndWaitsForUnsentDrives() throws Exception {
    // 50 kW from 90 % for 10 min: the battery takes only (5 - 4.9 * soc) / 3600 of 42 kWh a second
    charging(0.9f, 50, 600);
    // From 90 % for 600 s the slowed rate reaches 97 % and charging stays active.
    assertEquals("97 %", text(main(prefs), R.id.battery_level));
    assertTrue(prefs.getBoolean("charge_active", false));

    charging(0.99f, 22, 3600);
    // From 99 % an hour at 22 kW would pass full: the charge is capped at 1 and charging switches
    // off.
    assertEquals("100 %", text(main(prefs), R.id.battery_level));
    assertFalse(prefs.getBoolean("charge_active", true));
    assertEquals(1f, prefs.getFloat("charge_soc", 0), 0f);

    // more than 60 waypoints not yet sent: no charge shown and no charge dialog
    Track track = drive(null, 1000);
    track.wayPoints = new ArrayList<>();
    // 61 is the smallest count above the limit of 60.
    for (int i = 0; i < 61; i++) {
      WayPoint point = new WayPoint();
      point.track = track;
      track.wayPoints.add(point);
    }
    DB.getInstance(app).saveTrack(track);
    MainActivity activity = main(prefs);
    assertEquals("---", text(activity, R.id.battery_level));
    // Clicking the battery now shows a plain alert instead of the charge dialog.
    activity.findViewById(R.id.battery_level).performClick();
    idle();
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("ChargeBatteryDialog"));
    assertEquals(app.getString(R.string.mainActivity_Aufladen_möglich),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void qualityLeavesOutUndrivenTypesAndNeedsDrives() throws Exception {
    MainActivity activity = main(prefs);
    // With no drives the quality is 0 and the lowest gauge shows.
    assertEquals("Erfassungsqualität: 0 %", text(activity, R.id.quali_percent));
    assertEquals(R.drawable.meter_1, tacho(activity));
    assertEquals(app.getString(R.string.dash_quali_hint_keine_strecken), text(activity, R.id.quali_text));

    drive(type("Pendeln", false, 0.9f), 30000);
    type("Urlaub", false, 0.1f);
    activity = main(prefs);
    // Urlaub has no drives and is left out, so the quality is that of Pendeln alone: 90 %.
    assertEquals("Erfassungsqualität: 90 %", text(activity, R.id.quali_percent));
    assertEquals(R.drawable.meter_6, tacho(activity));
    assertEquals(app.getString(R.string.dash_quali_hint_gut), text(activity, R.id.quali_text));
  }

  @Test
  public void chargingRunsOneUpdateLoopThatEndsWithTheDashboard() throws Exception {
    // charging from 50 % at 11 kW with the last update set to now.
    charging(0.5f, 11, 0);
    ActivityController<MainActivity> controller = mainController(prefs);
    // A charging start and a settings change could each start an update; one counted level over
    // ten seconds shows they share a single loop.
    EventBus.getDefault().post(new ChargingStateChanged(true));
    EventBus.getDefault().post(new UserSettingsChangedEvent());
    BatteryUpdates updates = new BatteryUpdates();
    // The counter registers after the posts, so it counts only the updates during idleFor.
    EventBus.getDefault().register(updates);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(1, updates.count);

    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // After destroy no further level is posted, so the count stays 1.
    assertEquals(1, updates.count);
  }

  @Test
  public void withoutYearlyDistanceOrKnownCarTheDashboardStillShows() throws Exception {
    drive(null, 30000);
    MainActivity activity = main(prefs);
    // No distance saved in prefs gives a yearly distance of 0 and an empty bar.
    assertEquals("Jahresfahrleistung: 0 km", text(activity, R.id.yearly_distance));
    View bar = activity.findViewById(R.id.indicator);
    assertEquals(0f, ((PercentRelativeLayout.LayoutParams) bar.getLayoutParams()).getPercentLayoutInfo().widthPercent, 0f);

    // the server's settings name a car this device does not know; the other settings still apply
    prefs.edit().putString("selected_car", "unbekannt").putBoolean("mode_tracks_only", true).commit();
    EventBus.getDefault().post(new UserSettingsChangedEvent());
    idle();
    // An unknown car id leaves the name of the last known car shown.
    assertEquals("Stromer City Plus", text(activity, R.id.car_name));
    // mode_tracks_only set to true hides the quality gauge.
    assertEquals(View.GONE, activity.findViewById(R.id.quali_indicator_gauge).getVisibility());
  }

  /** Counts the battery levels the dashboard posts. */
  public static class BatteryUpdates {
    int count;

    @Subscribe
    public void onEvent(BatteryLevelChanged event) {
      count++;
    }
  }

  /** The main screen with a car chosen, past tutorial, quick check and the questions after login. */
  static MainActivity main(SharedPreferences prefs) {
    return mainController(prefs).get();
  }

  /**
   * Writes the prefs the dashboard needs before building; setup plus idle runs the start-up work
   * posted to the looper.
   */
  static ActivityController<MainActivity> mainController(SharedPreferences prefs) {
    prefs.edit().putString("selected_car", CITY).putBoolean("tutorial_completed", true)
        .putBoolean("quick_check_completed", true).putBoolean("mode_tracks_only", false)
        .putString("private_charging", "[]").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  /**
   * Opens the charge dialog by clicking the battery text, so each call returns the newly shown
   * dialog.
   */
  private static Dialog chargeDialog(MainActivity activity) {
    activity.findViewById(R.id.battery_level).performClick();
    idle();
    return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChargeBatteryDialog")).getDialog();
  }

  /**
   * seconds back-dates the last update, so the next update charges for that span.
   */
  private void charging(float soc, float rate, long seconds) {
    prefs.edit().putFloat("charge_soc", soc).putFloat("charge_rate", rate).putBoolean("charge_active", true)
        .putLong("charge_last_update", Helper.getUnixTimestamp() - seconds).commit();
  }

  private TrackType type(String name, boolean backAndForth, float quality) {
    // Weekly frequency with count 1; the last argument is the quality weighed into the dashboard's
    // average.
    TrackType type = new TrackType(name, FrequencyMultiplier.WEEKLY, 1, backAndForth, quality);
    DB.getInstance(app).saveTrackType(type);
    return type;
  }

  private Track drive(TrackType type, int meters) {
    // Synced track that started an hour ago and ended now; meters goes to setDistance.
    Track track = new Track();
    track.type = type;
    track.state = Track.State.SYNCED;
    track.setDistance(meters);
    track.startTime = new Date(System.currentTimeMillis() - 3600000);
    track.endTime = new Date();
    DB.getInstance(app).saveTrack(track);
    return track;
  }

  private static int tacho(Activity activity) {
    return resId(((ImageView) activity.findViewById(R.id.quali_tacho)).getDrawable());
  }

  private static int resId(Drawable drawable) {
    // Reads the resource a drawable was created from, so icons are compared by resource id.
    return shadowOf(drawable).getCreatedFromResId();
  }

  private static String text(Activity activity, int id) {
    return text(activity.findViewById(id));
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
