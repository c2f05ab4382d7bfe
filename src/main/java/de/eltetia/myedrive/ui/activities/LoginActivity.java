/*
 * Hosts the login and registration fragments in one container. A fresh start shows the login
 * fragment. A fragment asks, through an action URI, to close the activity or to open registration,
 * which slides in on the back stack. Back and Up share one rule: pop the back stack if it has
 * entries, otherwise close the activity.
 */
package de.eltetia.myedrive.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.fragments.LoginFragment;
import de.eltetia.myedrive.ui.fragments.RegisterFragment;

public class LoginActivity extends BaseActivity implements OnFragmentInteractionListener
{
    private FragmentManager m_fragmentManager = getSupportFragmentManager();

    @Override
    public View createAndAddContent(ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = getLayoutInflater().inflate(R.layout.activity_login, container);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the shown fragment, and adding another would replace it and lose its state.
        if(savedInstanceState == null)
        {
            LoginFragment fragment = new LoginFragment();
            m_fragmentManager = getSupportFragmentManager();
            m_fragmentManager.beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commit();
        }

        return rootView;
    }

    @Override
    protected void onUpButtonPressed()
    {
        // With the registration fragment on the back stack this returns to login; on the plain
        // login screen the count is 0 and the activity closes.
        if( m_fragmentManager.getBackStackEntryCount() > 0)
        {
            m_fragmentManager.popBackStack();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Routes system Back through the same logic as the toolbar Up button, so both behave
        // alike.
        onUpButtonPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri)
    {
        // Expects opaque URIs such as "action:finish" or "action:register"; any other scheme or
        // part is ignored.
        if(uri.getScheme().equals("action"))
        {
            if (uri.getSchemeSpecificPart().equals("finish"))
            {
                finish();
            }
            else if(uri.getSchemeSpecificPart().equals("register"))
            {
                RegisterFragment fragment = new RegisterFragment();
                m_fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .replace(R.id.content_container, fragment)
                        .addToBackStack(null)
                        .commit();

            }
        }
    }
}
