package de.eltetia.myedrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.services.TrackingService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;

/**
 * Shared set-up of the tests: the stand-in server in process, Play services installed, and the
 * app's singletons cleared after each test (Robolectric keeps static state between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  protected static final String EMAIL = "fahrer@example.org";
  protected static final String PASSWORD = "geheim123";

  protected Application app;
  protected SharedPreferences prefs;
  protected Backend server;

  @Before
  public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = Helper.getSharedPreferences(app);
    server = new Backend(Uri.parse(app.getString(R.string.baseUrl)).getPort(), app.getString(R.string.apiKey));
    server.start();
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    shadowOf(app.getPackageManager()).installPackage(playServices);
  }

  @After
  public void resetApp() throws Exception {
    server.stop();
    clear(Helper.class, "mSharedPreferences");
    clear(DB.class, "mInstance");
    clear(CarDb.class, "mInstance");
    clear(IssueManager.class, "mInstance");
    clear(UserSettingsManager.class, "mInstance");
    clear(EventBus.class, "defaultInstance");
    TrackingService.isRunning = false;
    TrackingService.isPaused = false;
  }

  private static void clear(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** Registers and logs in through the server, storing the token as the login page does. */
  protected String logIn() throws Exception {
    String body = new JSONObject().put("login_email", EMAIL).put("login_password", PASSWORD).toString();
    try {
      Network.postWithChecks(Urls.register(), null, body, "empty");
    } catch (java.io.IOException alreadyRegistered) {
      // registered by an earlier call of this test
    }
    String token = new JSONObject(Network.postWithChecks(Urls.login(), null, body)).getString("token");
    prefs.edit().putString("login_token", token).putString("login_user", EMAIL).commit();
    return token;
  }

  /** Runs the main looper until the condition holds, giving background work up to 10 s. */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    throw new AssertionError("condition not met within 10 s");
  }

  /** Runs the main looper, giving background work the given time. */
  protected static void settle(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }
}
