/*
 * Tests the drive list in the main activity's drawer and the group details screen under
 * Robolectric, with tracks written directly into the app database. Each test saves trips through
 * drive() and opens the list through drives(), which sets the tracks-only preference and navigates
 * the main activity. It then clicks or long-presses rows and confirms the dialogs that appear.
 * List clicks, map callbacks and dialog fragments are delivered through the main looper, so each
 * step that changes the UI is followed by idle() before views or the database are read. Row
 * contents are read by asking the adapter for fresh views.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.TrackGroupDetailsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DriveListTest extends AppHarness {
  /** Midnight starting 4 March 2024. */
  private final long midnight = new Calendar.Builder().setDate(2024, Calendar.MARCH, 4).build().getTimeInMillis();
  private DB db;
  private TrackType commute;
  private TrackType shopping;

  @Before
  public void types() {
    db = DB.getInstance(app);
    commute = type("Pendeln");
    shopping = type("Einkauf");
  }

  @Test
  public void drivesListedByDateAndRouteOpenOnTheMapAndChangeTypeOrGetDeleted() throws Exception {
    // All three trips end near the midnight that starts 4 March: 23:30 and 21:00 fall on 3 March
    // and 00:15 falls on 4 March. Their socEnd values of 80, 70 and 90 are 20, 30 and 10 below
    // 100, which are the figures the row assertions expect.
    Track late = drive(commute, 12000, Track.State.SYNCED, 80, -30, 3);
    Track evening = drive(shopping, 5000, Track.State.FINISHED, 70, -180, 2);
    Track afterMidnight = drive(commute, 12000, Track.State.SYNCED, 90, 15, 2);
    ListView list = drives(false);

    // by day, newest first; 23:30 and 00:15 are two days
    assertEquals(2, list.getAdapter().getCount());
    // The 4 March row holds only the 00:15 trip, so it shows 12 km and 100 - 90 = 10 percent.
    assertRow(list, 0, "04.03.2024", "1 Fahrt", "12.0 km", "10%");
    // charge left after both: 100 - 20 - 30
    assertRow(list, 1, "03.03.2024", "2 Fahrten", "17.0 km", "50%");

    TabLayout tabs = list.getRootView().findViewById(R.id.tabs);
    // Tab 1 groups rows by trip type instead of by day. The order of the two type rows is not
    // fixed, so first is found from the heading of row 0.
    tabs.getTabAt(1).select();
    int first = row(list, 0, R.id.heading).equals("Pendeln") ? 0 : 1;
    // mean charge used: (20 + 10) / 2
    assertRow(list, first, "Pendeln", "2 Fahrten", "Ø 12.0 km", "15%");
    assertRow(list, 1 - first, "Einkauf", "1 Fahrt", "Ø 5.0 km", "30%");
    // Switches back to grouping by day, so that position 1 below is 3 March again.
    tabs.getTabAt(0).select();

    // Group type 0 is the extra a day row sends, and open() checks for it.
    TrackGroupDetailsActivity details = open(list, 1, 0);
    assertEquals("Tagesfahrleistung: 17.0 km", ((TextView) details.findViewById(R.id.label)).getText().toString());
    GoogleMap map = map(details);
    // Polylines appear only after the map callback and the trip loading, so the test polls. The
    // first polyline has the 3 points of the 23:30 trip, one for each saved way point.
    waitFor(() -> map.getPolylines().size() == 2);
    assertEquals(3, map.getPolylines().get(0).getPoints().size());

    // the shopping trip becomes a commute, the synced late trip is marked for deletion on the server
    ListView trips = details.findViewById(R.id.track_list);
    // In the details list, position 2 is the 21:00 shopping trip and position 1 is the 23:30 trip,
    // as the preselected type and the later state check show.
    AlertDialog dialog = longPress(details, trips, 2);
    Spinner types = dialog.findViewById(R.id.typeSpinner);
    assertEquals("Einkauf", types.getSelectedItem());
    types.setSelection(((android.widget.ArrayAdapter<String>) types.getAdapter()).getPosition("Pendeln"));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // evening is the only FINISHED track, so index 0 is the trip just edited.
    assertEquals(commute, db.findTracksByState(Track.State.FINISHED, app).get(0).type);

    dialog = longPress(details, trips, 1);
    ((CheckBox) dialog.findViewById(R.id.delete)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // A SYNCED trip is not removed but set to DELETED. Three tracks were saved and findTrackCount
    // returns 2, so tracks marked this way are not counted.
    assertEquals(Track.State.DELETED, db.findTrackById(late.uuid, app).state);
    assertEquals(2, db.findTrackCount());
    // The activity stays open because other trips remain in the group.
    assertFalse(details.isFinishing());
  }

  @Test
  public void deletingAGroupRemovesUnsentTripsMarksSentOnesAndANewRoute() throws Exception {
    // Both trips are commutes, one already SYNCED and one only FINISHED, so the single row under
    // the type tab covers both.
    Track synced = drive(commute, 12000, Track.State.SYNCED, 80, -30, 0);
    drive(commute, 8000, Track.State.FINISHED, -1, -90, 0);
    ListView list = drives(false);
    ((TabLayout) list.getRootView().findViewById(R.id.tabs)).getTabAt(1).select();
    assertEquals(1, list.getAdapter().getCount());
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Möchten Sie alle Fahrten der Strecke Pendeln löschen?",
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();

    // The synced trip remains as DELETED, the finished one is gone from the FINISHED list, and
    // findTrackTypes(true) no longer returns the type.
    assertEquals(Track.State.DELETED, db.findTrackById(synced.uuid, app).state);
    assertTrue(db.findTracksByState(Track.State.FINISHED, app).isEmpty());
    assertEquals(0, db.findTrackCount());
    assertFalse(db.findTrackTypes(true).contains(commute));
    // After the delete, the adapter's view for position 0 has no heading view, so no group row is
    // drawn there.
    assertNull(list.getAdapter().getView(0, null, list).findViewById(R.id.heading));
  }

  @Test
  public void inTracksOnlyModeATripGoesAfterConfirmationAndTheLastClosesTheDetails() throws Exception {
    // Two untyped trips with no way points: the first runs from 22:30 to 23:00 on 3 March and the
    // second from 21:30 to 22:00.
    Track track = drive(null, 4000, Track.State.FINISHED, -1, -60, 0);
    drive(null, 3000, Track.State.FINISHED, -1, -120, 0);
    ListView list = drives(true);
    assertEquals(View.GONE, list.getRootView().findViewById(R.id.tabs).getVisibility());
    TrackGroupDetailsActivity details = open(list, 0, 0);
    map(details);
    // Trips without way points draw no route, so the test waits for the no_waypoints_overlay view
    // to become visible instead.
    waitFor(() -> details.findViewById(R.id.no_waypoints_overlay).getVisibility() == View.VISIBLE);

    ListView trips = details.findViewById(R.id.track_list);
    // Position 1 is the trip that starts at 22:30, as the dialog text confirms.
    trips.getOnItemLongClickListener().onItemLongClick(trips, null, 1, 1);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Fahrt vom 03.03.2024, 22:30 Uhr löschen?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, db.findTrackCount());
    // One trip is left, so the details screen stays open.
    assertFalse(details.isFinishing());
    // the deleted trip's empty row, scrolled away and reused for the other trip
    View emptyRow = trips.getAdapter().getView(1, null, trips);
    assertNull(emptyRow.findViewById(R.id.distance));
    assertEquals("3.0 km", ((TextView) trips.getAdapter().getView(2, emptyRow, trips).findViewById(R.id.distance)).getText().toString());
    // a sync finishing meanwhile reloads the list without the trip that is gone
    EventBus.getDefault().post(new NetworkSyncDoneEvent());
    // Before the reload, getView at position 2 still worked, so the adapter had at least three
    // positions. The reload drops the deleted trip's row.
    assertEquals(2, trips.getAdapter().getCount());

    trips.getOnItemLongClickListener().onItemLongClick(trips, null, 1, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, db.findTrackCount());
    assertTrue(db.findTracksByState(Track.State.FINISHED, app).isEmpty());
    // Deleting the last trip of the group finishes the details activity.
    assertTrue(details.isFinishing());
  }

  @Test
  public void aDeletedGroupLeavesTheListAtOnce() throws Exception {
    drive(null, 4000, Track.State.FINISHED, -1, -60, 0);
    ListView list = drives(true);
    assertEquals(1, list.getAdapter().getCount());
    // Confirming the group delete must empty the list at once, without any sync event being
    // posted.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, list.getAdapter().getCount());
  }

  /** The drawer's drive list. */
  private ListView drives(boolean tracksOnly) {
    // The main activity is started first. The tracks-only preference is then written with
    // commit(), so it is stored before the drive list is opened below.
    MainActivity activity = DashboardTest.main(prefs);
    prefs.edit().putBoolean("mode_tracks_only", tracksOnly).commit();
    NavigationView drawer = activity.findViewById(R.id.nav_view);
    activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_drives));
    // Runs the navigation work queued on the main looper so that the list view exists and is
    // filled.
    idle();
    return activity.findViewById(R.id.track_group_list_view);
  }

  private TrackGroupDetailsActivity open(ListView list, int position, int groupType) {
    list.performItemClick(null, position, position);
    // The click must start an activity. The default of -1 makes a missing group_type extra fail
    // the check.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(groupType, intent.getIntExtra("group_type", -1));
    return Robolectric.buildActivity(TrackGroupDetailsActivity.class, intent).setup().get();
  }

  private static GoogleMap map(Activity details) {
    // A one-element array lets the lambda store the map. It stays null if the callback has not run
    // by the time idle() returns.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) ((TrackGroupDetailsActivity) details).getSupportFragmentManager().findFragmentById(R.id.map))
        .getMapAsync(m -> map[0] = m);
    idle();
    return map[0];
  }

  private static AlertDialog longPress(Activity details, ListView trips, int position) {
    trips.getOnItemLongClickListener().onItemLongClick(trips, null, position, position);
    idle();
    // The dialog belongs to a framework DialogFragment tagged TrackGroupDetailsActivity in the
    // activity's non-support fragment manager. The idle() call above commits that transaction so
    // the lookup can find it.
    return (AlertDialog) ((android.app.DialogFragment) details.getFragmentManager()
        .findFragmentByTag("TrackGroupDetailsActivity")).getDialog();
  }

  private static void assertRow(ListView list, int position, String heading, String count, String distance, String charge) {
    // The heading only has to contain the expected text, so extra wording around the date or the
    // type name still passes.
    assertTrue(row(list, position, R.id.heading).contains(heading));
    assertEquals(count, row(list, position, R.id.sub1));
    assertEquals(distance, row(list, position, R.id.sub2));
    assertEquals(charge, row(list, position, R.id.soc_end));
  }

  private static String row(ListView list, int position, int id) {
    // A new view is built on every call with no convertView, so each read reflects the adapter's
    // current data.
    return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
  }

  private TrackType type(String name) {
    // The type is stored at once. Tests later compare a track's type with this returned object, as
    // in the type change check.
    TrackType type = new TrackType(name, FrequencyMultiplier.WEEKLY, 1, false);
    db.saveTrackType(type);
    return type;
  }

  /** A 30 min trip ending the given minutes after midnight, with points 0.01° apart. */
  private Track drive(TrackType type, int meters, Track.State state, float socEnd, int endMinutes, int points) {
    Track track = new Track();
    track.type = type;
    track.state = state;
    track.socEnd = socEnd;
    track.setDistance(meters);
    // endMinutes may be negative: -30 gives 23:30 on 3 March.
    track.endTime = new Date(midnight + endMinutes * 60000L);
    track.startTime = new Date(track.endTime.getTime() - 1800000);
    track.wayPoints = new ArrayList<>();
    // Points run north from latitude 48.78 in steps of 0.01° at a fixed longitude of 9.18, so 3
    // points give 48.78, 48.79 and 48.80. With points set to 0 the list stays empty.
    for (int i = 0; i < points; i++) {
      WayPoint point = new WayPoint();
      point.track = track;
      point.latitude = 48.78 + i * 0.01;
      point.longitude = 9.18;
      track.wayPoints.add(point);
    }
    db.saveTrack(track);
    return track;
  }

  private static void idle() {
    // Runs every task already queued on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
