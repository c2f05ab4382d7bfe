/*
 * Checks what the Application does at start and on low memory: migrating old preference values,
 * scheduling the night and day alarms, and sending queued issue reports once the server answers.
 * It also checks the two questions MainActivity asks after the first login. restart calls onCreate
 * again on the same Application, so preferences written just before are read as on a new start.
 * Server failures are staged by stopping the in-process server or by binding its port to a raw
 * socket that sends a cut-off answer.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.eltetia.myedrive.services.Synchronizer;
import de.eltetia.myedrive.ui.activities.MainActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Collection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AppStartupTest extends AppHarness {

  private void restart() {
    app.onCreate();
  }

  @Test
  public void startMigratesOldSettings() {
    // Old keys hold indices: after restart distance 2 becomes 15000, consumption 25 becomes 5.5 in
    // consumption2, fuel_type 1 becomes Diesel in fuel_type2, and the old consumption and
    // fuel_type keys are removed.
    prefs.edit().putInt("distance", 2).putInt("consumption", 25).putInt("fuel_type", 1).commit();
    restart();
    assertEquals(15000, prefs.getInt("distance", 0));
    assertEquals(5.5f, prefs.getFloat("consumption2", 0), 0);
    assertEquals("Diesel", prefs.getString("fuel_type2", null));
    assertFalse(prefs.contains("consumption"));
    assertFalse(prefs.contains("fuel_type"));
    // an index past the old list falls back to 30000; a distance is no index
    prefs.edit().putInt("distance", 12).commit();
    // The restart migrates again each time, so each value written before it is read as an old
    // setting.
    restart();
    assertEquals(30000, prefs.getInt("distance", 0));
    prefs.edit().putInt("distance", 20).commit();
    restart();
    assertEquals(20, prefs.getInt("distance", 0));
  }

  @Test
  public void nightAndDayAlarmsSwitchModeOnlyWhileAutomatic() throws Exception {
    // Sunset and sunrise are given as HH:mm:ss in a JSON string; restart schedules the alarms from
    // them.
    prefs.edit().putString("nightmode_settings", "{\"sunset\":\"21:30:00\",\"sunrise\":\"06:15:00\"}").commit();
    restart();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ScheduledAlarm night = null;
    ScheduledAlarm day = null;
    // The alarms are told apart by the action of the intent saved in each PendingIntent.
    for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      String action = shadowOf(alarm.operation).getSavedIntent().getAction();
      if (action.equals("action_switch_night_mode_2")) {
        night = alarm;
      } else if (action.equals("action_switch_day_mode_2")) {
        day = alarm;
      }
    }
    // Only hour and minute are compared, since the day each alarm falls on depends on the current
    // time.
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(night.triggerAtTime);
    assertEquals(21 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    at.setTimeInMillis(day.triggerAtTime);
    assertEquals(6 * 60 + 15, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    // The night alarm repeats once a day.
    assertEquals(AlarmManager.INTERVAL_DAY, night.interval);

    // live activities of earlier tests would be recreated on a mode change: this run has none
    Field delegates = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
    delegates.setAccessible(true);
    ((Collection<?>) delegates.get(null)).clear();
    // The default night mode is static and outlives the test, so it is saved here and restored at
    // the end.
    int before = AppCompatDelegate.getDefaultNightMode();
    // FOLLOW_SYSTEM counts as automatic: from it the night alarm sets YES and the day alarm NO.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    // send fires the PendingIntent; idling the looper lets its receiver run before the check.
    night.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    day.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    // a mode chosen in the settings stays
    prefs.edit().putInt("nightmode", 1).commit();
    night.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    // With nightmode set to 1 the night alarm leaves NO in place.
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    AppCompatDelegate.setDefaultNightMode(before);
  }

  @Test
  public void failedSyncIsReportedOnceServerAnswersAgain() throws Exception {
    logIn();
    // With the server down the sync fails and its issue cannot be sent.
    server.stop();
    Synchronizer.sync(app, false);
    settle(500);
    server.start();
    // onLowMemory records an issue of its own and starts a send to the server, which is running
    // again.
    app.onLowMemory();
    // Feedback arrives in the background, so the test waits until the server has stored a report.
    waitFor(() -> !server.feedback().isEmpty());
    // both issues in one report: the one that could not be sent stayed queued
    String report = server.feedback().get(0);
    assertTrue(report.startsWith("Bericht über nicht-fatale Fehler"));
    assertTrue(report.contains("Synchronizer / Sync Error occured"));
    assertTrue(report.contains("Application:onLowMemory() called"));
  }

  @Test
  public void reportWhoseAnswerIsCutOffIsSentAgain() throws Exception {
    server.stop();
    // a server that reads the report, then drops the connection partway through its answer
    try (ServerSocket cutOff = new ServerSocket(Uri.parse(app.getString(R.string.baseUrl)).getPort())) {
      Thread peer = new Thread(() -> {
        try (Socket socket = cutOff.accept()) {
          // The 500 ms read timeout marks the end of the request, since the client keeps the
          // connection open waiting for the answer.
          socket.setSoTimeout(500);
          try {
            while (socket.getInputStream().read(new byte[4096]) > 0) {
              // the whole request
            }
          } catch (SocketTimeoutException requestRead) {
            // Content-Length says 100 but only a few body bytes follow before the socket closes,
            // so the client cannot read a whole reply.
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"succ".getBytes());
          }
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      peer.start();
      // Adding an issue starts a send to the raw socket.
      IssueManager.getInstance(app).addIssue("Test", "abgebrochen");
      // join waits at most 5 s for the peer before the port is freed.
      peer.join(5000);
    }
    settle(500);
    // The real server takes the port back; the issue must still be queued, so the next low-memory
    // send delivers it.
    server.start();
    app.onLowMemory();
    waitFor(() -> !server.feedback().isEmpty());
    assertTrue(server.feedback().get(0).contains("Test / abgebrochen"));
  }

  @Test
  public void afterLoginMainAsksForModeThenPrivateCharging() throws Exception {
    logIn();
    prefs.edit().putBoolean("tutorial_completed", true).putBoolean("quick_check_completed", true).commit();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    FragmentManager fragments = main.get().getSupportFragmentManager();
    // No private-charging question is asked before the mode question has been answered.
    assertNull(fragments.findFragmentByTag("PrivateChargingDialog"));

    // The operation question comes first; OK stores mode_tracks_only as true.
    clickOk((DialogFragment) fragments.findFragmentByTag("OperationDialog"));
    assertTrue(prefs.getBoolean("mode_tracks_only", false));
    // Only then is the private charging dialog added; OK stores an empty JSON array.
    clickOk((DialogFragment) fragments.findFragmentByTag("PrivateChargingDialog"));
    assertEquals("[]", prefs.getString("private_charging", null));

    // answered: the next resume asks nothing
    main.pause().resume();
    // Idling runs the work of the resume, after which neither dialog is present.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(fragments.findFragmentByTag("OperationDialog"));
    assertNull(fragments.findFragmentByTag("PrivateChargingDialog"));
    // The activity is taken through to destroy so it does not stay alive after the test.
    main.pause().stop().destroy();
  }

  /**
   * Clicks the positive button and runs the looper so the click's effects and any next dialog are
   * in place.
   */
  private static void clickOk(DialogFragment fragment) {
    ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
