/*
 * Drives the settings page of the main activity under Robolectric, and in one test the start-up
 * dialog that leads to the same private-charging dialog. It covers the route tag group with its
 * add, edit and delete dialogs, the switches that write shared preferences, the home and work
 * charging points chosen through the place picker, and the night-mode spinner. The private helpers
 * open the page through the navigation drawer, take a dialog fragment's AlertDialog by its tag,
 * and press buttons or tags. Each helper then runs the main looper until idle, so queued fragment
 * and listener work is done before the next assert reads state.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.ChargingStation;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.services.Synchronizer;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.views.TagGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppHarness {

  @Test
  public void settingsManageTrackTypesSwitchesNightModeAndHomeCharging() throws Exception {
    // The harness logs in first, so the page opens for a logged-in user.
    logIn();
    MainActivity activity = settings();
    DB db = DB.getInstance(app);
    TagGroup tags = activity.findViewById(R.id.tag_group);

    // a new route: 2 x per working day, there and back
    click(tags.getTag(app.getString(R.string.tagGroup_neue_strecke)));
    // dialog() idles before the lookup, so the fragment that the tag click shows is already
    // attached under the tag "AddTrackTypeDialog".
    AlertDialog dialog = dialog(activity, "AddTrackTypeDialog");
    ((EditText) dialog.findViewById(R.id.name)).setText("Pendeln");
    ((Spinner) dialog.findViewById(R.id.frequency_multiplier)).setSelection(3);
    ((Spinner) dialog.findViewById(R.id.frequency_factor)).setSelection(1);
    ((CompoundButton) dialog.findViewById(R.id.back_and_forth_yes)).setChecked(true);
    // Saving turns the spinner positions set above into stored values: multiplier position 3 comes
    // back as WORKDAILY and factor position 1 as factor 2.
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    TrackType type = db.findTrackType("Pendeln");
    assertEquals(FrequencyMultiplier.WORKDAILY, type.frequencyMultiplier);
    assertEquals(2, type.frequencyFactor);
    assertTrue(type.backAndForth);

    // renamed: same route, marked changed for the sync
    click(tags.getTag("Pendeln"));
    dialog = dialog(activity, "EditTrackTypeDialog");
    // The edit dialog preselects the stored factor, so factor 2 shows again as spinner position 1.
    assertEquals(1, ((Spinner) dialog.findViewById(R.id.frequency_factor)).getSelectedItemPosition());
    ((EditText) dialog.findViewById(R.id.name)).setText("Arbeit");
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    TrackType renamed = db.findTrackType("Arbeit");
    assertEquals(type.uuid, renamed.uuid);
    assertEquals(TrackType.State.CHANGED, renamed.state);
    assertEquals(FrequencyMultiplier.WORKDAILY, renamed.frequencyMultiplier);

    click(tags.getTag("Arbeit"));
    // In the edit dialog the negative button deletes the route; this route has no drives, so its
    // tag disappears at once.
    press(dialog(activity, "EditTrackTypeDialog"), AlertDialog.BUTTON_NEGATIVE);
    assertNull(tags.getTag("Arbeit"));
    // With true the query leaves out types marked deleted, so an empty list means no route remains
    // for the user.
    assertTrue(db.findTrackTypes(true).isEmpty());

    // tracks-only mode hides the routes; Wi-Fi only turns live tracking off
    ((CompoundButton) activity.findViewById(R.id.tracks_only_switch)).setChecked(false);
    // The preference is the inverse of the switch: unchecking the switch stores mode_tracks_only
    // as true, and the route tags are hidden.
    assertTrue(prefs.getBoolean("mode_tracks_only", false));
    assertEquals(View.GONE, tags.getVisibility());
    CompoundButton live = activity.findViewById(R.id.live_tracks_switch);
    live.setChecked(false);
    assertFalse(prefs.getBoolean("live_tracking", true));
    live.setChecked(true);
    ((CompoundButton) activity.findViewById(R.id.wifi_only_switch)).setChecked(true);
    assertTrue(prefs.getBoolean("wifi_only", false));
    // Turning Wi-Fi-only on overrides the live switch that was checked just before: live_tracking
    // is stored as false.
    assertFalse(prefs.getBoolean("live_tracking", true));
    // The live switch is left both unchecked and disabled while Wi-Fi-only is on.
    assertFalse(live.isChecked() || live.isEnabled());

    // home charging point from the Places picker
    activity.findViewById(R.id.private_charging_button).performClick();
    // The button click starts a fragment transaction, which only runs once the looper is idled.
    idle();
    dialog = dialog(activity, "PrivateChargingDialog");
    ((CheckBox) dialog.findViewById(R.id.homeCheckBox)).setChecked(true);
    dialog.findViewById(R.id.homeEdit).performClick();
    // Feeds a place-picker result for the home field; the stored address becomes the picked name
    // followed by ", Stadt".
    ManualDriveTest.pick(activity, "Schlossplatz", 48.7784, 9.18);
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // The home station is rebuilt from prefs with the picked address, latitude and type OWN; the
    // work box was never ticked, so no work station exists.
    ChargingStation home = PrivateStationManager.getHomeStation(prefs);
    assertEquals("Schlossplatz, Stadt", home.getAddress());
    assertEquals(48.7784, home.getCoord().latitude, 1e-9);
    assertEquals(ChargingStation.StationType.OWN, home.getType());
    assertNull(PrivateStationManager.getWorkStation(prefs));

    // night mode "Ein"
    ((Spinner) activity.findViewById(R.id.category)).setSelection(2);
    // Spinner position 2 is stored as nightmode 2 and applied as MODE_NIGHT_YES.
    idle();
    assertEquals(2, prefs.getInt("nightmode", 0));
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
  }

  @Test
  public void routeWithDrivesStaysAndUntickedHomeIsForgotten() throws Exception {
    // The route gets a finished drive before the page opens, so that deleting it must be refused.
    TrackType type = new TrackType("Pendeln", FrequencyMultiplier.DAILY, 1, false);
    DB db = DB.getInstance(app);
    db.saveTrackType(type);
    Track track = new Track();
    track.type = type;
    track.state = Track.State.FINISHED;
    db.saveTrack(track);
    logIn();
    MainActivity activity = settings();
    PrivateStationManager.savePrivateStationsIntoLocalStorage(new ChargingStation("Home", "home", "Zuhause",
        new com.google.android.gms.maps.model.LatLng(48.79, 9.19), ChargingStation.StationType.OWN), null, prefs);

    click(((TagGroup) activity.findViewById(R.id.tag_group)).getTag("Pendeln"));
    // Deleting a route that has a drive shows a message dialog instead of removing it.
    press(dialog(activity, "EditTrackTypeDialog"), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(app.getString(R.string.settings_Delete_Track_Dialog),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    // The route is still stored and not marked deleted.
    assertEquals(type, db.findTrackTypes(true).get(0));

    activity.findViewById(R.id.private_charging_button).performClick();
    idle();
    AlertDialog dialog = dialog(activity, "PrivateChargingDialog");
    // The home field shows the value stored for the home station before the dialog opened.
    assertEquals("Zuhause", ((EditText) dialog.findViewById(R.id.homeEdit)).getText().toString());
    ((CheckBox) dialog.findViewById(R.id.homeCheckBox)).setChecked(false);
    // The dialog is cancelled rather than confirmed, yet the unticked home box still removes the
    // stored home station.
    dialog.cancel();
    idle();
    assertNull(PrivateStationManager.getHomeStation(prefs));
  }

  @Test
  public void placesPickedInSettingsAfterStartUpQuestionsGoToItsDialog() throws Exception {
    logIn();
    prefs.edit().putString("selected_car", DashboardTest.CITY).putBoolean("tutorial_completed", true)
        .putBoolean("quick_check_completed", true).commit();
    // With the tutorial and quick check marked done and a car selected, the start-up shows the
    // OperationDialog; confirming it opens the private-charging dialog.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    press(dialog(activity, "OperationDialog"), AlertDialog.BUTTON_POSITIVE);
    AlertDialog dialog = dialog(activity, "PrivateChargingDialog");
    ((CheckBox) dialog.findViewById(R.id.homeCheckBox)).setChecked(true);
    dialog.findViewById(R.id.homeEdit).performClick();
    ManualDriveTest.pick(activity, "Marktplatz", 48.77, 9.17);
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // The first picker result goes to the start-up dialog and is saved as the home address.
    assertEquals("Marktplatz, Stadt", PrivateStationManager.getHomeStation(prefs).getAddress());

    // The settings page opens in the same activity, so later picker results must reach the
    // settings dialog and not the earlier start-up one.
    settings(activity).findViewById(R.id.private_charging_button).performClick();
    dialog = dialog(activity, "PrivateChargingDialog");
    dialog.findViewById(R.id.homeEdit).performClick();
    ManualDriveTest.pick(activity, "Schlossplatz", 48.7784, 9.18);
    ((CheckBox) dialog.findViewById(R.id.workCheckBox)).setChecked(true);
    dialog.findViewById(R.id.workEdit).performClick();
    ManualDriveTest.pick(activity, "Hafen", 48.79, 9.23);
    // The work field shows the picked address before anything is saved.
    assertEquals("Hafen, Stadt", ((EditText) dialog.findViewById(R.id.workEdit)).getText().toString());
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Schlossplatz, Stadt", PrivateStationManager.getHomeStation(prefs).getAddress());
    assertEquals("Hafen, Stadt", PrivateStationManager.getWorkStation(prefs).getAddress());

    // The sync then uploads both private stations; waitFor polls until the server's settings for
    // this account contain them.
    Synchronizer.sync(app, false);
    waitFor(() -> server.settings(EMAIL).has("private_charging"));
    JSONArray stations = server.settings(EMAIL).getJSONArray("private_charging");
    assertEquals(2, stations.length());
    assertTrue(stations.toString().contains("Schlossplatz, Stadt") && stations.toString().contains("Hafen, Stadt"));
  }

  @Test
  public void routeDialogRecreatedByARotationClosesWithoutChange() throws Exception {
    DB db = DB.getInstance(app);
    db.saveTrackType(new TrackType("Pendeln", FrequencyMultiplier.DAILY, 1, false));
    // A dashboard is built through its controller so the activity can be recreated below.
    ActivityController<MainActivity> controller = DashboardTest.mainController(prefs);
    click(((TagGroup) settings(controller.get()).findViewById(R.id.tag_group)).getTag("Pendeln"));

    // the restored dialog has lost the page's listener
    AlertDialog dialog = dialog(controller.recreate().get(), "EditTrackTypeDialog");
    ((EditText) dialog.findViewById(R.id.name)).setText("Arbeit");
    // Confirming the restored dialog closes it but leaves the route under its old name.
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertFalse(dialog.isShowing());
    assertEquals("Pendeln", db.findTrackTypes(true).get(0).name);
  }

  private MainActivity settings() {
    // Opens the dashboard with the test prefs, then switches it to the settings page.
    return settings(DashboardTest.main(prefs));
  }

  private static MainActivity settings(MainActivity activity) {
    NavigationView drawer = activity.findViewById(R.id.nav_view);
    // Calls the activity's drawer handler with the settings menu item, as a tap on that entry
    // would, then idles so the page's views exist before findViewById.
    activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
    idle();
    return activity;
  }

  /**
   * Idles first so pending dialog fragments are attached; if no fragment has the tag, getDialog()
   * is called on null and throws a NullPointerException.
   */
  private static AlertDialog dialog(MainActivity activity, String tag) {
    idle();
    return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  private static void press(Dialog dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    idle();
  }

  private static void click(View tag) {
    // A tag reacts to clicks on its child with id root, not on the tag view itself.
    tag.findViewById(R.id.root).performClick();
    idle();
  }

  private static void idle() {
    // Runs every task due at the looper's current time without moving its clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
