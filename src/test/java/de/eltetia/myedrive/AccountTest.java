/*
 * Drives login, registration, password reset, logout and account deletion end to end against the
 * in-process server that AppHarness starts. Each test builds LoginActivity or MainActivity with
 * Robolectric, types into the fields of whichever fragment holds content_container, and clicks
 * buttons. It then runs the main looper with settle or waitFor until background requests have
 * answered. Results are checked in three places: views and toasts, the shared preferences the
 * harness exposes, and the server itself, which is called directly through Network to seed a drive
 * or to confirm that an account is gone.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.activities.LoginActivity;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.SplashActivity;
import de.eltetia.myedrive.ui.dialogs.DeleteAccountDialog;
import de.eltetia.myedrive.ui.fragments.LoginFragment;
import de.eltetia.myedrive.ui.fragments.RegisterFragment;
import de.eltetia.myedrive.ui.views.LoginCheckList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {
  /**
   * Fixed track id posted to the server before login, so the first sync can be checked by looking
   * the same id up in the local DB.
   */
  private static final String DRIVE = "0d0d0000-0000-4000-8000-000000000001";

  @Test
  public void registerThenLogInWithFirstSync() throws Exception {
    // setup() takes the activity through create, start and resume, so the first fragment is in
    // place before any click.
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    activity.findViewById(R.id.register_link).performClick();
    // settle gives the fragment transaction time to commit; current() then reads whatever fragment
    // holds content_container.
    settle(50);
    assertTrue(current(activity) instanceof RegisterFragment);
    // fill sets only email and password, so the repeated password of the register form is typed
    // separately.
    fill(activity, EMAIL, PASSWORD);
    type(activity, R.id.password_repeat, PASSWORD);
    activity.findViewById(R.id.register_button).performClick();
    // Registration answers in the background, and the login fragment comes back only once it has,
    // so the toast is checked after this wait.
    waitFor(() -> current(activity) instanceof LoginFragment);
    assertEquals(app.getString(R.string.registerFrag_erfolg), ShadowToast.getTextOfLatestToast());

    // a drive already on the server comes down with the first sync
    String token = new JSONObject(Network.postWithChecks(Urls.login(), null, credentials())).getString("token");
    // The token comes from a direct login outside the UI, so the drive already belongs to the
    // account when the app's own login and first sync run; 35000 is the value getDistance must
    // return afterwards.
    Network.postWithChecks(Urls.gpsTracks(), token, new JSONObject().put("uuid", DRIVE)
        .put("time_start", "2024-05-02T07:00:00Z").put("time_end", "2024-05-02T07:40:00Z")
        .put("properties", new JSONObject().put("distance", 35000)).toString(), "empty");

    // The login fragment that replaced the register form has empty fields, so they are filled
    // again.
    fill(activity, EMAIL, PASSWORD);
    activity.findViewById(R.id.login_button).performClick();
    // The checks below read the token, the user and the synced track right after the activity
    // starts finishing, so login and first sync must be complete by then.
    waitFor(activity::isFinishing);
    assertFalse(prefs.getString("login_token", "").isEmpty());
    assertEquals(EMAIL, prefs.getString("login_user", null));
    assertEquals(35000, DB.getInstance(app).findTrackById(DRIVE, app).getDistance());
    // The check list is read from the finishing activity and still holds the views added during
    // sync; the first child must be a LoginCheckList line.
    ViewGroup progress = activity.findViewById(R.id.check_list);
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(5, progress.getChildCount());
    assertTrue(progress.getChildAt(0) instanceof LoginCheckList);
  }

  @Test
  public void checkListLineReachingTheRightEndExactlyFinishes() {
    // 300 px wide: the line grows by 3 from 45 and lands on 255, the right end
    LoginCheckList line = new LoginCheckList(app);
    line.setText(app.getString(R.string.sync_str_1));
    line.setState(1);
    // layout gives the view its 300 px width without a parent, which the draw calls below use.
    line.layout(0, 0, 300, 100);
    // A one-element array lets the lambda set a flag, since captured locals must be effectively
    // final.
    boolean[] finished = new boolean[1];
    line.setOnFinished(() -> finished[0] = true);
    Canvas canvas = new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
    // Each draw advances the line one frame: from 45 to 255 at 3 per frame takes (255 - 45) / 3 =
    // 70 frames, well inside 100, so finished must be set when the exact landing is handled.
    for (int frame = 0; frame < 100; frame++) {
      line.draw(canvas);
    }
    assertTrue(finished[0]);
  }

  @Test
  public void refusedInputShowsMessages() throws Exception {
    // After logIn the account exists on the server, and clearing prefs leaves the app without a
    // token, so the screens below start logged out.
    logIn();
    prefs.edit().clear().commit();
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // With empty fields the check is local: the error sits on the email field and no request is
    // made, so no waiting is needed.
    activity.findViewById(R.id.login_button).performClick();
    assertEquals(app.getString(R.string.loginFrag_email_fehlt), error(activity, R.id.email));

    // A wrong password goes to the server; the refusal shows in the message view rather than as a
    // field error, and no token is stored.
    fill(activity, EMAIL, "falsch");
    activity.findViewById(R.id.login_button).performClick();
    TextView message = activity.findViewById(R.id.message);
    waitFor(() -> message.getVisibility() == View.VISIBLE);
    assertEquals(app.getString(R.string.loginFrag_login_abgelehnt), message.getText().toString());
    assertFalse(prefs.contains("login_token"));
    assertFalse(activity.isFinishing());

    activity.findViewById(R.id.register_link).performClick();
    settle(50);
    fill(activity, EMAIL, PASSWORD);
    // A mismatching repeat is caught before any request, as a field error on password_repeat.
    type(activity, R.id.password_repeat, "anders");
    activity.findViewById(R.id.register_button).performClick();
    assertEquals(app.getString(R.string.registerFrag_passwoerter_ungleich), error(activity, R.id.password_repeat));
    type(activity, R.id.password_repeat, PASSWORD);
    activity.findViewById(R.id.register_button).performClick();
    // The register fragment has its own message view, so it is looked up in the current fragment's
    // view and not through the activity as above.
    TextView registerMessage = current(activity).getView().findViewById(R.id.message);
    waitFor(() -> registerMessage.getVisibility() == View.VISIBLE);
    assertEquals(app.getString(R.string.registerFrag_abgelehnt), registerMessage.getText().toString());
    // After a refusal the app stays on the register form.
    assertTrue(current(activity) instanceof RegisterFragment);
  }

  @Test
  public void passwordResetReachesServer() throws Exception {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // The reset link uses the address already typed into the email field.
    type(activity, R.id.email, EMAIL);
    activity.findViewById(R.id.password_reset_link).performClick();
    TextView message = activity.findViewById(R.id.message);
    waitFor(() -> message.getVisibility() == View.VISIBLE);
    assertEquals(app.getString(R.string.loginFrag_reset_gesendet), message.getText().toString());
    // The server keeps the addresses of reset requests, so the check confirms the request arrived
    // there and not only that a message was shown.
    assertTrue(server.passwordResets().contains(EMAIL));
  }

  @Test
  public void logoutWipesLocalData() throws Exception {
    logIn();
    // A saved track type gives the DB something the logout must delete.
    DB.getInstance(app).saveTrackType(new TrackType("Arbeit", FrequencyMultiplier.WEEKLY, 5, true));
    MainActivity main = openSettings();
    main.findViewById(R.id.logout_button).performClick();
    // openSettings cleared earlier started intents, so the next one is the intent the logout
    // started.
    Intent splash = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    // a new task in place of the old one, so back leads to no logged-out screen
    int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    assertEquals(task, splash.getFlags() & task);
    assertFalse(prefs.contains("login_token"));
    assertFalse(prefs.contains("selected_car"));
    // findTrackTypes(false) finding nothing shows the DB was emptied along with the token and
    // chosen car in prefs.
    assertTrue(DB.getInstance(app).findTrackTypes(false).isEmpty());
  }

  @Test
  public void deleteAccountUnregistersAndLogsOut() throws Exception {
    logIn();
    MainActivity main = openSettings();
    main.findViewById(R.id.delete_account_button).performClick();
    settle(50);
    // The confirmation is a DialogFragment tagged with its class's simple name; its AlertDialog's
    // positive button confirms the deletion.
    DeleteAccountDialog confirm = (DeleteAccountDialog) main.getSupportFragmentManager()
        .findFragmentByTag(DeleteAccountDialog.class.getSimpleName());
    ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    String done = app.getString(R.string.einstellungen_konto_loeschen_erfolg);
    // Deletion runs in the background; the wait ends once the newest dialog is a showing
    // AlertDialog whose message is the success text.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
        && done.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Confirming the success dialog leads to the splash screen and the removed token checked
    // below.
    settle(20);
    assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertFalse(prefs.contains("login_token"));
    // A direct login with the same credentials must now throw UnauthorizedException; any
    // successful answer fails the test.
    try {
      Network.postWithChecks(Urls.login(), null, credentials());
      fail("the server still accepts the deleted account");
    } catch (UnauthorizedException expected) {
      // refused
    }
  }

  /**
   * Marks tutorial, quick check, mode and private charging as done and picks a car, so
   * MainActivity opens without its startup dialogs, then opens settings through the navigation
   * menu. The started-activity list is cleared so a test sees only what it starts afterwards.
   */
  private MainActivity openSettings() throws Exception {
    prefs.edit().putBoolean("tutorial_completed", true).putBoolean("quick_check_completed", true)
        .putBoolean("mode_tracks_only", true).putString("private_charging", "[]")
        .putString("selected_car", "c0a80000-0000-4000-8000-000000000002").commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
    settle(50);
    shadowOf(app).clearNextStartedActivities();
    return main;
  }

  /**
   * Login body with the same field names AppHarness.logIn sends.
   */
  private static String credentials() throws Exception {
    return new JSONObject().put("login_email", EMAIL).put("login_password", PASSWORD).toString();
  }

  /**
   * Login and register fragments replace each other in content_container; this returns whichever
   * is shown now.
   */
  private static Fragment current(LoginActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
  }

  private static void fill(LoginActivity activity, String email, String password) {
    type(activity, R.id.email, email);
    type(activity, R.id.password, password);
  }

  /**
   * Looks the field up in the current fragment's view, so it types into whichever form is shown.
   */
  private static void type(LoginActivity activity, int id, String text) {
    ((EditText) current(activity).getView().findViewById(id)).setText(text);
  }

  /**
   * Fails the test when the field carries no error, and otherwise returns the error text.
   */
  private static String error(LoginActivity activity, int id) {
    CharSequence error = ((EditText) current(activity).getView().findViewById(id)).getError();
    assertNotNull(error);
    return error.toString();
  }
}
