/*
 * Checks the launch path. The splash activity starts MainActivity, and on a first start
 * MainActivity goes on to the tutorial. With the Play services package removed, the splash starts
 * nothing, shows an error dialog and finishes once that dialog is dismissed.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.SplashActivity;
import de.eltetia.myedrive.ui.activities.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppHarness {

  @Test
  public void launcherLeadsToDashboardAndFirstStartToTutorial() throws Exception {
    Robolectric.buildActivity(SplashActivity.class).setup();
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    Robolectric.buildActivity(MainActivity.class, main).setup();
    // Gives the main activity time to run the delayed work that starts the tutorial.
    settle(200);
    Intent tutorial = shadowOf(app).getNextStartedActivity();
    // Started intents without a component are skipped until the explicit start of an activity
    // appears.
    while (tutorial.getComponent() == null) {
      tutorial = shadowOf(app).getNextStartedActivity();
    }
    assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
  }

  @Test
  public void withoutPlayServicesLauncherShowsErrorAndCloses() throws Exception {
    // Removing the package makes the device look as if it has no Play services.
    shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
    AppCompatActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    settle(50);
    assertNull(shadowOf(app).getNextStartedActivity());
    Dialog error = ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    // Dismissing the error dialog is what makes the splash finish.
    error.dismiss();
    settle(50);
    assertTrue(splash.isFinishing());
  }
}
