/*
 * Walks the three tutorial slides and checks where finishing leads. On a first run the tutorial
 * sets tutorial_completed and starts the quick check. When the tutorial is opened from the drawer
 * after both steps are done, it only closes. The helpers find the next/done button by searching
 * the window's views and read started intents, skipping those without a component.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.navigation.NavigationView;

import de.eltetia.myedrive.ui.activities.LoginActivity;
import de.eltetia.myedrive.ui.activities.MainActivity;
import de.eltetia.myedrive.ui.activities.QuickCheckActivity;
import de.eltetia.myedrive.ui.activities.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialTest extends AppHarness {

  @Test
  public void threeSlidesThenDoneStartsQuickCheck() throws Exception {
    TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    // Holds one text-view id per slide; each slide must show non-empty text there.
    int[] slides = {R.id.tutorial_1_4, R.id.tutorial_2_2, R.id.tutorial_3_2};
    for (int i = 0; i < slides.length; i++) {
      // The slide shown at the moment is the fragment in the tabcontent container.
      View slide = tutorial.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
      assertTrue(((android.widget.TextView) slide.findViewById(slides[i])).getText().length() > 0);
      if (i == 0) {
        // not logged in: the first slide offers the login
        View login = slide.findViewById(R.id.tutorial_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        // The login link starts LoginActivity.
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
      }
      // Back on a slide neither finishes the tutorial nor leaves it.
      tutorial.onBackPressed();
      assertFalse(tutorial.isFinishing());
      // The same first button serves as next on the first slides and as done on the last.
      nextButton(tutorial).performClick();
      settle(20);
    }
    assertTrue(prefs.getBoolean("tutorial_completed", false));
    assertEquals(QuickCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(tutorial.isFinishing());
  }

  @Test
  public void drawerTutorialAfterQuickCheckOnlyCloses() throws Exception {
    // Both flags are set so the main activity opens without the tutorial or the quick check.
    prefs.edit().putBoolean("tutorial_completed", true).putBoolean("quick_check_completed", true).commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    NavigationView nav = main.findViewById(R.id.nav_view);
    // Selecting the drawer's tutorial entry starts TutorialActivity.
    nav.getMenu().performIdentifierAction(R.id.nav_tutorial, 0);
    Intent intent = next();
    assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

    TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    for (int i = 0; i < 3; i++) {
      nextButton(tutorial).performClick();
      settle(20);
    }
    assertTrue(tutorial.isFinishing());
    // No further activity is started after the last slide.
    assertNull(next());
  }

  private Intent next() {
    // Loops past intents without a component and returns null once no started intents remain.
    Intent intent;
    do {
      intent = shadowOf(app).getNextStartedActivity();
    } while (intent != null && intent.getComponent() == null);
    return intent;
  }

  private static Button nextButton(TutorialActivity tutorial) {
    // The next button is the first Button found in the window's decor view.
    return findButton((ViewGroup) tutorial.getWindow().getDecorView());
  }

  private static Button findButton(ViewGroup group) {
    // Searches depth-first in child order and returns the first Button met; it returns null when
    // the group holds none.
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof Button) {
        return (Button) child;
      }
      if (child instanceof ViewGroup) {
        Button found = findButton((ViewGroup) child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
