/*
 * Shows a three-slide tutorial built on AppIntro2 with the status bar hidden. Done stores
 * tutorial_completed, opens QuickCheckActivity if quick_check_completed is still unset, and
 * finishes.
 */
package de.eltetia.myedrive.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.fragments.TutorialSlideFragment;

public class TutorialActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        Resources res = getResources();

        addSlide(TutorialSlideFragment.newInstance(R.layout.tutorial_slide_1));
        addSlide(TutorialSlideFragment.newInstance(R.layout.tutorial_slide_2));
        addSlide(TutorialSlideFragment.newInstance(R.layout.tutorial_slide_3));

        showStatusBar(false);

        setIndicatorColor(res.getColor(R.color.tutorialProgressDotsFg),
                res.getColor(R.color.tutorialProgressDotsBg));

        // Shows the next and done buttons, so the user can move forward with a tap as well as a
        // swipe.
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSlideChanged() {

    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onDonePressed() {
        SharedPreferences prefs = Helper.getSharedPreferences(this);
        prefs.edit().putBoolean("tutorial_completed", true).apply();

        // start quick check if it has not been completed yet
        if (!prefs.getBoolean("quick_check_completed", false))
            startActivity(new Intent(this, QuickCheckActivity.class));

        finish();
    }

    /**
     * Back is swallowed, so the done button is the only way to leave the tutorial.
     */
    @Override
    public void onBackPressed() {
        // don't allow user to leave tutorial
    }
}
