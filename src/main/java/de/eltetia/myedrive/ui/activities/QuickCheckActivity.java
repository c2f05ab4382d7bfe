package de.eltetia.myedrive.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.fragments.QuickCheck1Fragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck2Fragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck3Fragment;

public class QuickCheckActivity extends BaseActivity implements OnFragmentInteractionListener {

    /**
     * Set when the activity is constructed, and set again from getSupportFragmentManager before
     * the first page is added.
     */
    private FragmentManager m_fragmentManager = getSupportFragmentManager();

    @Override
    public View createAndAddContent(ViewGroup viewGroup, Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.activity_quick_check, viewGroup);

        // The button state is set once now and again after every back-stack change.
        updateUpButtonState();
        m_fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateUpButtonState();
            }
        });

        // The first page is added only on a fresh start; after recreation the fragment manager
        // restores the page shown before. The first page is not on the back stack, so a count of
        // zero means the first page is showing.
        if (savedInstanceState == null) {
            QuickCheck1Fragment firstPage = QuickCheck1Fragment.newInstance(true);
            m_fragmentManager = getSupportFragmentManager();
            m_fragmentManager.beginTransaction().replace(R.id.content_container, firstPage).commit();
        }

        return rootView;
    }

    /**
     * Up goes back one page while any are stacked; on the first page it falls back to the default
     * behavior.
     */
    @Override
    protected void onUpButtonPressed() {
        if (m_fragmentManager.getBackStackEntryCount() > 0)
            m_fragmentManager.popBackStack();
        else
            super.onUpButtonPressed();
    }

    @Override
    public void onBackPressed() {
        // On the first page, back closes this activity and the ones below it in the task through
        // finishAffinity, not just this activity.
        if (m_fragmentManager.getBackStackEntryCount() == 0)
            finishAffinity();
        else super.onBackPressed();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Only URIs with the "action" scheme are handled; the authority then selects between
        // "finish" and "show".
        if (!uri.getScheme().equals("action"))
            return;

        if (uri.getAuthority().equals("finish")) {
            SharedPreferences pref = Helper.getSharedPreferences(this);
            pref.edit().putBoolean("quick_check_completed", true).apply();
            // If user isn't logged in, open Login Activity
            if (pref.getString("login_token", "").isEmpty()) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            supportFinishAfterTransition();
        } else if (uri.getAuthority().equals("show")) {
            // "/QuickCheck2" opens the second page; "/QuickCheck3" opens the third with the uuid
            // query parameter. The path also names the back-stack entry.
            String path = uri.getPath();
            Fragment nextPage = null;
            if (path.equals("/QuickCheck2"))
                nextPage = new QuickCheck2Fragment();
            if (path.equals("/QuickCheck3")) {
                String uuid = uri.getQueryParameter("uuid");
                nextPage = QuickCheck3Fragment.newInstance(uuid);
            }
            // The first animation pair slides the pages forward when one opens; the second pair
            // plays the reverse slide when the back stack is popped.
            m_fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_right, R.anim.slide_out_left,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.content_container, nextPage)
                    .addToBackStack(path)
                    .commit();
        }
    }

    private void updateUpButtonState() {
        if (m_fragmentManager.getBackStackEntryCount() > 0)
            showUpButton();
        else
            hideUpButton();
    }
}
