/*
 * Tests the results page, the feedback form, the help texts and the imprint, reached from the main
 * activity's drawer and toolbar menu, against the harness's test server. startMainController()
 * seeds the preferences the main activity reads at start. It then clears recorded activity starts,
 * so each later getNextStartedActivity() returns only what the test triggered. Navigation goes
 * through drawer() and menu clicks. Each launched screen is then built by hand from the recorded
 * intent, because Robolectric records starts without running them. settle() and waitFor() give
 * network and background work time to finish before views are read.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import de.eltetia.myedrive.ui.activities.FeedbackActivity;
import de.eltetia.myedrive.ui.activities.HelpActivity;
import de.eltetia.myedrive.ui.activities.ImprintActivity;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.ManualInputTrackActivity;
import de.eltetia.myedrive.ui.activities.TrackGroupDetailsActivity;
import de.eltetia.myedrive.ui.fragments.TrackGroupListFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class InfoPagesTest extends AppHarness {
  /**
   * Passed as selected_car to every startMain call in this class.
   */
  private static final String CITY = "c0a80000-0000-4000-8000-000000000002";

  @Test
  public void resultsShowServerEvaluationOfDrives() throws Exception {
    // The token from logIn() is used to post a track directly to the server, so the results page
    // has one drive to evaluate without any local recording.
    String token = logIn();
    Network.postWithChecks(Urls.gpsTracks(), token, new JSONObject().put("uuid", "0d0d0000-0000-4000-8000-000000000002")
        .put("time_start", "2024-05-02T07:00:00Z").put("time_end", "2024-05-02T07:40:00Z")
        .put("properties", new JSONObject().put("distance", 35000)).toString(), "empty");
    MainActivity main = startMain(CITY);
    drawer(main, R.id.nav_results);
    View content = main.findViewById(R.id.content);
    // Results arrive over the network, so the test polls until the content view is shown.
    waitFor(() -> content.getVisibility() == View.VISIBLE);
    // 42 kWh / 300 km * 1.1 * 420 g/kWh against 5 l/100 km petrol: 1 - 64.68 / 118.5 = 45 %
    assertEquals("45 %", text(main, R.id.co2));
    // Expects "1 of 1 drives", built from the same string resources the page uses.
    assertEquals("1 " + app.getString(R.string.statsDialog_von) + " 1 " + app.getString(R.string.trackGroupList_fahrten),
        text(main, R.id.available_tracks));
    assertEquals(View.GONE, main.findViewById(R.id.result_hint).getVisibility());
  }

  @Test
  public void resultsWithoutLoginOrCarSaySo() throws Exception {
    // Before logIn() the hint reports the missing login. After logging in, removing selected_car
    // makes the missing vehicle the reason instead.
    MainActivity main = startMain(CITY);
    drawer(main, R.id.nav_results);
    assertEquals(app.getString(R.string.resultFrag_nicht_angemeldet), text(main, R.id.result_hint));

    logIn();
    prefs.edit().remove("selected_car").commit();
    // The page is opened again after the login and the preference change.
    drawer(main, R.id.nav_results);
    assertEquals(app.getString(R.string.resultFrag_kein_fahrzeug), text(main, R.id.result_hint));
  }

  @Test
  public void feedbackFromMenuReachesServer() throws Exception {
    logIn();
    MainActivity main = startMain(CITY);
    // The feedback screen is opened from the dashboard, and the sent message later names the
    // dashboard as its source. Because the user is logged in, the email field is hidden.
    shadowOf(main).clickMenuItem(R.id.action_feedback);
    FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals(View.GONE, feedback.findViewById(R.id.email).getVisibility());
    ((TextView) feedback.findViewById(R.id.message)).setText("Die Karte lädt langsam.");
    feedback.findViewById(R.id.button).performClick();
    // Sending happens in the background, so the test waits until the activity finishes.
    waitFor(feedback::isFinishing);
    List<String> received = server.feedback();
    assertEquals(1, received.size());
    assertTrue(received.get(0).contains("Die Karte lädt langsam."));
    // The message carries the activity and fragment it was opened from, separated by a newline.
    assertTrue(received.get(0).contains("Activity: MainActivity\nFragment: DashboardFragment"));
  }

  @Test
  public void feedbackNeedsTextAndAnonymousMail() throws Exception {
    // Started without logIn(), so the email field is checked.
    FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    EditText mail = feedback.findViewById(R.id.email);
    TextView message = feedback.findViewById(R.id.message);
    // A well-formed address with an empty message fails on the message.
    mail.setText("fahrer@example.org");
    feedback.findViewById(R.id.button).performClick();
    assertEquals(app.getString(R.string.feedback_Nachricht_eingeben), message.getError().toString());

    // With a message present, a value that is not an address is rejected on the email field.
    mail.setText("kein-mail");
    message.setText("Frage zur Reichweite");
    feedback.findViewById(R.id.button).performClick();
    assertEquals(app.getString(R.string.feedback_Mail_eingeben), mail.getError().toString());
    // Waits 300 ms so that any background request would have arrived before the server is checked.
    settle(300);
    assertTrue(server.feedback().isEmpty());
    assertFalse(feedback.isFinishing());
  }

  @Test
  public void helpFromMenuFitsThePage() throws Exception {
    ActivityController<MainActivity> controller = startMainController(CITY);
    MainActivity main = controller.get();
    assertEquals(app.getString(R.string.help_dash), help(main));
    drawer(main, R.id.nav_results);
    assertEquals(app.getString(R.string.help_result), help(main));
    drawer(main, R.id.nav_settings);
    // opening the second section ("Fahrtzwecke") closes the first
    ((ViewGroup) main.findViewById(R.id.accordion)).getChildAt(1).findViewById(R.id.section_header).performClick();
    assertEquals(app.getString(R.string.help_settings_2), help(main));
    // a rotation keeps that section the only open one
    main = controller.recreate().get();
    settle(50);
    assertEquals(app.getString(R.string.help_settings_2), help(main));
  }

  @Test
  public void menuEntriesWithoutActionOrIconDoNothing() throws Exception {
    ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class).setup().get();
    // Home has no action on this screen, so nothing is started.
    shadowOf(imprint).clickMenuItem(android.R.id.home);
    assertNull(shadowOf(app).getNextStartedActivity());
    // a text-only entry has no icon to tint
    Menu menu = new RoboMenu(app);
    menu.add("Hilfe");
    // Passes if colorize returns without throwing for an item that has no icon.
    Helper.colorize(app, menu, R.color.toolBarFg);
  }

  @Test
  public void helpByActivityWhereNoFragmentDecides() throws Exception {
    // With no fragment extra, the activity name alone picks the text, and ManualInputTrackActivity
    // gets the no-help text.
    assertEquals(app.getString(R.string.help_kein_Hilftext), helpFor(ManualInputTrackActivity.class.getSimpleName(), null));
    assertEquals(app.getString(R.string.help_track_list_details), helpFor(TrackGroupDetailsActivity.class.getSimpleName(), null));
    // a fragment named in the extras wins over the activity
    assertEquals(app.getString(R.string.help_track_list_overview),
        helpFor(TrackGroupDetailsActivity.class.getSimpleName(), TrackGroupListFragment.class.getSimpleName()));
  }

  @Test
  public void imprintFromDrawerShowsVersionAndTerms() throws Exception {
    MainActivity main = startMain(CITY);
    drawer(main, R.id.nav_imprint);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(ImprintActivity.class.getName(), intent.getComponent().getClassName());
    ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, intent).setup().get();
    assertEquals("2.3.0", text(imprint, R.id.app_version));
    assertTrue(text(imprint, R.id.anbieter_text).length() > 0);
    imprint.findViewById(R.id.nutzungsbedingungen_button).performClick();
    Dialog terms = ShadowDialog.getLatestDialog();
    assertTrue(terms.isShowing());
    assertEquals(app.getString(R.string.nutzungsbedingungen), ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
  }

  private MainActivity startMain(String car) throws Exception {
    return startMainController(car).get();
  }

  private ActivityController<MainActivity> startMainController(String car) throws Exception {
    // Sets tutorial_completed and quick_check_completed to true, turns on tracks-only mode, stores
    // an empty private-charging list and stores the given car.
    prefs.edit().putBoolean("tutorial_completed", true).putBoolean("quick_check_completed", true)
        .putBoolean("mode_tracks_only", true).putString("private_charging", "[]")
        .putString("selected_car", car).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    settle(50);
    // Clears the activities started during startup so that the next getNextStartedActivity()
    // returns one the test caused.
    shadowOf(app).clearNextStartedActivities();
    return controller;
  }

  private static void drawer(MainActivity main, int item) throws Exception {
    ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    settle(50);
  }

  private String help(MainActivity main) throws Exception {
    shadowOf(main).clickMenuItem(R.id.action_help);
    Intent intent = shadowOf(app).getNextStartedActivity();
    // Builds the help screen from the intent the menu click recorded and returns its text.
    return text(Robolectric.buildActivity(HelpActivity.class, intent).setup().get(), R.id.help_text);
  }

  private String helpFor(String activity, String fragment) {
    // The activity name goes into HelpActivity.INTENT_ACTIVITY. The fragment extra is set only
    // when one is given, so a null fragment tests the activity alone.
    Intent intent = new Intent(app, HelpActivity.class).putExtra(HelpActivity.INTENT_ACTIVITY, activity);
    if (fragment != null) {
      intent.putExtra(HelpActivity.INTENT_FRAGMENT, fragment);
    }
    return text(Robolectric.buildActivity(HelpActivity.class, intent).setup().get(), R.id.help_text);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
