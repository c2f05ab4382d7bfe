/*
 * Walks the app's screens for inspection and asserts nothing: each step builds the activity named
 * by the last started intent, idles its looper, saves its decor view as a PNG and prints its
 * visible texts. The next intent is the next one the app started; the walk ends when there is none
 * or after ten screens.
 */
package de.eltetia.myedrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.eltetia.myedrive.ui.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.Backend;

/**
 * The app's start with Robolectric as the host (not part of the test run):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, marks Play services as installed, launches the launcher activity
 * and follows every activity the app starts; each screen is written to target/screens/ as a PNG
 * and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The server listens on the port taken from the app's baseUrl, so the app's requests reach it
    // unchanged.
    Backend server = new Backend(Uri.parse(app.getString(R.string.baseUrl)).getPort(), app.getString(R.string.apiKey));
    server.start();
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    shadowOf(app.getPackageManager()).installPackage(playServices);

    new File("target/screens").mkdirs();
    Intent next = new Intent(app, SplashActivity.class);
    // The cap of ten steps ends the walk even if the screens keep starting one another.
    for (int step = 1; next != null && step <= 10; step++) {
      // The activity class comes from the intent's component name; asSubclass throws at once if
      // that class is not an Activity.
      Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, next).setup().get();
      settle();
      View root = activity.getWindow().getDecorView();
      String name = "target/screens/" + step + "-" + type.getSimpleName() + ".png";
      System.out.println("== " + name);
      // A bitmap cannot have zero width or height, so a screen not yet laid out is only printed.
      if (root.getWidth() > 0 && root.getHeight() > 0) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name)) {
          // The quality of 100 is ignored for PNG, which is lossless.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
      }
      printTexts(root);
      next = shadowOf(app).getNextStartedActivity();
      // Intents without a component, such as implicit ones, are skipped because Class.forName
      // needs a class name.
      while (next != null && next.getComponent() == null) {
        next = shadowOf(app).getNextStartedActivity();
      }
    }
    server.stop();
  }

  /**
   * Twenty rounds of idling with 50 ms sleeps give background threads about one second to post
   * their results to the main looper.
   */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  /**
   * Recursion stops at any view that is not VISIBLE, so texts inside hidden containers are left
   * out, and empty texts are skipped.
   */
  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
