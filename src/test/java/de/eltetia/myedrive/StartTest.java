package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.SplashActivity;
import de.eltetia.myedrive.ui.activities.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

  @Test
  public void launcherLeadsToDashboardAndFirstStartToTutorial() throws Exception {
    Robolectric.buildActivity(SplashActivity.class).setup();
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    Robolectric.buildActivity(MainActivity.class, main).setup();
    settle(200);
    Intent tutorial = shadowOf(app).getNextStartedActivity();
    while (tutorial.getComponent() == null) {
      tutorial = shadowOf(app).getNextStartedActivity();
    }
    assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
  }
}
