/*
 * Hosts a two-step flow in the content container: it starts with QuickCheck2Fragment and moves to
 * QuickCheck3Fragment when a fragment asks for it. Fragments drive navigation through
 * onFragmentInteraction with URIs whose scheme is action. These either finish with RESULT_OK or
 * show the next step on the back stack. The up button pops that back stack before it closes the
 * activity.
 */
package de.eltetia.myedrive.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.fragments.QuickCheck2Fragment;
import de.eltetia.myedrive.ui.fragments.QuickCheck3Fragment;

public class ChangeCarActivity extends BaseActivity
        implements OnFragmentInteractionListener{
    private FragmentManager m_fragmentManager;

    public ChangeCarActivity() {
        m_fragmentManager = getSupportFragmentManager();
    }

    @Override
    public View createAndAddContent(ViewGroup parent, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.activity_quick_check, parent);

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            QuickCheck2Fragment fragment =  new QuickCheck2Fragment();
            m_fragmentManager = getSupportFragmentManager();
            m_fragmentManager.beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit();
        }

        return view;
    }

    @Override
    protected void onUpButtonPressed() {
        // Up returns to the previous step while one is on the back stack, and finishes the
        // activity only from the first step.
        if (m_fragmentManager.getBackStackEntryCount() > 0)
            m_fragmentManager.popBackStack();
        else
            super.onUpButtonPressed();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

        // Two forms are handled: authority finish, or authority show with path /QuickCheck3 and a
        // uuid query parameter that is passed to the new fragment.
        if (uri.getScheme().equals("action"))
            if (uri.getAuthority().equals("finish")) {
                // RESULT_OK tells the caller that the flow completed.
                setResult(RESULT_OK);
                supportFinishAfterTransition();
            }
            else if (uri.getAuthority().equals("show")) {
                QuickCheck3Fragment fragment = null;
                String path = uri.getPath();
                if (path.equals("/QuickCheck3"))
                    fragment = QuickCheck3Fragment.newInstance(uri.getQueryParameter("uuid"));
                // Slides forward on entry and backward on pop. The path becomes the name of the
                // back stack entry.
                m_fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.content_container, fragment)
                        .addToBackStack(path)
                        .commit();
            }
    }
}
