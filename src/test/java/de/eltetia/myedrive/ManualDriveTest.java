/*
 * Tests the screen for entering a drive by hand. Start and target are chosen through the Places
 * picker, and the test server supplies the route distance, duration and road type. The saved track
 * must then survive an upload and a re-download. pick() answers each picker request with a fake
 * geocoder address and delivers the result back to the form, which then asks the server for the
 * route. Saved tracks are read back from the database, and Synchronizer.sync is called directly to
 * move them to and from the server. open() waits until the screen's loading overlay is hidden.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.services.Synchronizer;
import de.eltetia.myedrive.ui.activities.ManualInputTrackActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ManualDriveTest extends AppHarness {

  @Test
  public void driveEnteredByHandKeepsServerRouteAndAddressesThroughSyncAndDownload() throws Exception {
    prefs.edit().putString("selected_car", DashboardTest.CITY).commit();
    ManualInputTrackActivity activity = open();
    activity.findViewById(R.id.start).performClick();
    pick(activity, "Schlossplatz", 48.7784, 9.18);
    activity.findViewById(R.id.target).performClick();
    pick(activity, "Marienplatz", 48.1364, 11.5743);
    // server: 247.6 km by road, 65 % motorway, 3 h 10 min
    waitFor(() -> text(activity, R.id.distance).equals("247 km"));
    assertEquals("Schlossplatz", text(activity, R.id.start));
    assertEquals("Marienplatz", text(activity, R.id.target));
    assertEquals("3:10 Std.", text(activity, R.id.time));
    // With 65 percent motorway the road type is preset to Autobahn, which is stored as the preset
    // bab.
    assertEquals("Autobahn", ((Spinner) activity.findViewById(R.id.rodCatagory)).getSelectedItem());
    assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
    activity.findViewById(R.id.save).performClick();
    assertTrue(activity.isFinishing());

    DB db = DB.getInstance(app);
    Track track = db.findTracksByState(Track.State.FINISHED, app).get(0);
    assertEquals(247000, track.getDistance());
    // 190 minutes is the 3 h 10 min that the server returned.
    assertEquals(190 * 60000, track.endTime.getTime() - track.startTime.getTime());
    assertEquals("bab", track.route.getsPreset());
    assertEquals(0.65, track.route.getsBAB(), 1e-9);
    assertAddresses(db.findWayPoints(track, false));

    // synced, local data gone, synced again
    logIn();
    // sync uploads the FINISHED track and marks it SYNCED. The sent destination keeps the address
    // line that was picked.
    Synchronizer.sync(app, false);
    assertEquals(Track.State.SYNCED, db.findTrackById(track.uuid, app).state);
    JSONObject sent = server.tracks(EMAIL).getJSONObject(0).getJSONObject("properties");
    assertEquals("Marienplatz, Stadt", sent.getJSONObject("location_dest").getString("address"));
    // With the local data wiped, the next sync restores the track from the server. The route
    // preset and the way-point addresses must come back unchanged.
    db.deleteAll();
    Synchronizer.sync(app, false);
    track = db.findTrackById(track.uuid, app);
    assertEquals(Track.State.SYNCED, track.state);
    assertEquals("bab", track.route.getsPreset());
    assertAddresses(db.findWayPoints(track, false));
  }

  @Test
  public void shortTripCountsAsOneKilometreAndKeepsTheUsersRoadType() throws Exception {
    ManualInputTrackActivity activity = open();
    activity.findViewById(R.id.start).performClick();
    pick(activity, "Schlossplatz", 48.7784, 9.18);
    activity.findViewById(R.id.target).performClick();
    pick(activity, "Königstraße", 48.7810, 9.18);
    // 376 m inside town, 40 s
    waitFor(() -> text(activity, R.id.distance).equals("1 km"));
    // 40 s rounds down to zero hours and zero minutes.
    assertEquals("0:00 Std.", text(activity, R.id.time));
    Spinner roads = activity.findViewById(R.id.rodCatagory);
    assertEquals("Innerorts", roads.getSelectedItem());
    // Choosing entry 3 stores the uPreset gem while the sPreset stays io.
    roads.setSelection(3);
    activity.findViewById(R.id.save).performClick();

    Track track = DB.getInstance(app).findTracksByState(Track.State.FINISHED, app).get(0);
    assertEquals(1000, track.getDistance());
    assertEquals("io", track.route.getsPreset());
    assertEquals("gem", track.route.getuPreset());
  }

  @Test
  public void incompleteFormOrNoServerSavesNothing() throws Exception {
    ManualInputTrackActivity activity = open();
    activity.findViewById(R.id.save).performClick();
    assertEquals(app.getString(R.string.input_error), message(ShadowDialog.getLatestDialog()));
    assertFalse(activity.isFinishing());
    assertEquals(0, DB.getInstance(app).findTrackCount());

    // After the server stops, a newly opened screen cannot load its data and shows the offline
    // message. Confirming that message closes the screen.
    server.stop();
    ManualInputTrackActivity offline = Robolectric.buildActivity(ManualInputTrackActivity.class).setup().get();
    // message() returns null while no dialog exists, so polling can start before the dialog
    // appears.
    waitFor(() -> app.getString(R.string.input_error_offline).equals(message(ShadowDialog.getLatestDialog())));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(offline.isFinishing());
  }

  /** Answers the Places picker the activity started with an address the host's geocoder knows. */
  static void pick(Activity from, String name, double latitude, double longitude) {
    // The start or target click started the picker for a result, and that pending request is
    // answered here.
    ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
    AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, request.intent).setup().get();
    Address address = new Address(Locale.GERMANY);
    address.setFeatureName(name);
    address.setAddressLine(0, name + ", Stadt");
    address.setLatitude(latitude);
    address.setLongitude(longitude);
    // The fake geocoder returns this one address for location lookups, with the address line name
    // plus ", Stadt".
    shadowOf(places.getGeocoder()).setFromLocation(Collections.singletonList(address));
    // In the picker's form, the search field is child 0 and the control clicked below is child 1.
    ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) form.getChildAt(0)).setText(name);
    form.getChildAt(1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Hands the picker's result code and intent back to the form, as onActivityResult would.
    shadowOf(from).receiveResult(request.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
  }

  private ManualInputTrackActivity open() throws Exception {
    ManualInputTrackActivity activity = Robolectric.buildActivity(ManualInputTrackActivity.class).setup().get();
    // The overlay is hidden once the screen's start-up loading ends.
    waitFor(() -> activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE);
    return activity;
  }

  private static void assertAddresses(List<WayPoint> points) {
    // The two way points are the start and then the target, each carrying the address line the
    // geocoder returned.
    assertEquals(2, points.size());
    assertEquals("Schlossplatz, Stadt", points.get(0).address);
    assertEquals("Marienplatz, Stadt", points.get(1).address);
    assertEquals(48.1364, points.get(1).latitude, 1e-9);
  }

  private static String message(Dialog dialog) {
    // Returns null when no dialog has been shown yet.
    return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
