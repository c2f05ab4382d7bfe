/*
 * Common shell for the app's activities: it installs a toolbar, an up button and the main options
 * menu, then lets each subclass supply its screen through createAndAddContent. onCreate inflates
 * app_bar_main, sets up the toolbar with a tinted back icon wired to onUpButtonPressed, and passes
 * the content_container view to createAndAddContent. showUpButton and hideUpButton swap the
 * navigation icon and listener, guarded by m_upButtonVisible so repeated calls do nothing. The
 * feedback and help menu entries open their activities with the simple class names of this
 * activity and the visible fragment. Those screens use the names to label the report or pick the
 * help text.
 */
package de.eltetia.myedrive.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.events.UnauthorizedEvent;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {
    private Toolbar m_toolbar;
    /**
     * Tracks whether the back icon and its click listener are installed. It starts true because
     * onCreate installs both.
     */
    private boolean m_upButtonVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_main);
        m_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(m_toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        m_upButtonVisible = true;
        m_toolbar.setNavigationIcon(R.drawable.ic_action_back);
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpButtonPressed();
            }
        });

        Helper.alignToolbarLogo(this, m_toolbar);
        Helper.colorize(this, m_toolbar.getNavigationIcon(), R.color.toolBarFg);

        // Called last so the toolbar is ready when subclasses build their content. Subclasses
        // inflate into the container themselves, and the return value is not used here.
        createAndAddContent(findViewById(R.id.content_container), savedInstanceState);
    }

    /**
     * The default up action closes the activity. Subclasses such as ChangeCarActivity override it
     * to pop their fragments first.
     */
    protected void onUpButtonPressed() {
        finish();
    }

    protected void showUpButton() {
        if (m_upButtonVisible)
            return;

        m_toolbar.setNavigationIcon(R.drawable.ic_action_back);
        Helper.colorize(this, m_toolbar.getNavigationIcon(), R.color.toolBarFg);
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpButtonPressed();
            }
        });

        m_upButtonVisible = true;
    }

    protected void hideUpButton() {
        if (!m_upButtonVisible)
            return;

        // Clearing the listener means taps on the blank icon do nothing.
        m_toolbar.setNavigationIcon(R.drawable.ic_action_blank);
        m_toolbar.setNavigationOnClickListener(null);

        m_upButtonVisible = false;
    }

    /**
     * Returns the first fragment in the manager's list that is both added and visible, or null if
     * none is. When several fragments are visible, list order decides.
     */
    protected Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments == null)
            return null;

        for (Fragment fragment : fragments)
            if (fragment.isAdded() && fragment.isVisible())
                return fragment;

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Menu icons are tinted to the toolbar foreground colour, matching the navigation icon.
        Helper.colorize(this, menu, R.color.toolBarFg);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment currentFragment = getCurrentFragment();

        switch (id) {
            case R.id.action_feedback:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                // Only simple class names are sent, such as ChangeCarActivity. Without a visible
                // fragment the fragment extra is left out, and FeedbackActivity then reports
                // "---".
                feedbackIntent.putExtra(FeedbackActivity.EXTRA_ACTIVITY_NAME, getClass().getSimpleName());
                if (currentFragment != null)
                    feedbackIntent.putExtra(FeedbackActivity.EXTRA_FRAGMENT_NAME, getCurrentFragment().getClass().getSimpleName());
                startActivity(feedbackIntent);
                break;
            case R.id.action_help:
                Intent infoIntent = new Intent(this, HelpActivity.class);
                // HelpActivity compares these names with activity and fragment class names to
                // choose its text.
                infoIntent.putExtra(HelpActivity.INTENT_ACTIVITY, getClass().getSimpleName());
                if (currentFragment != null)
                    infoIntent.putExtra(HelpActivity.INTENT_FRAGMENT, getCurrentFragment().getClass().getSimpleName());
                startActivity(infoIntent);
                break;
            default:
                Log.w("MainActivity", "No action defined for: " + id);

        }
        // Every case falls through to the superclass, so this returns whatever the superclass
        // reports, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subclasses override this to inflate their layout into parent. This default builds a
     * placeholder TextView without attaching it.
     */
    public View createAndAddContent(ViewGroup parent, Bundle savedInstanceState) {
        TextView tv = new TextView(this);
        tv.setText("PUT CONTENT HERE ;)");
        return tv;
    }

    /**
     * EventBus subscriber: an UnauthorizedEvent opens LoginActivity. CLEAR_TOP finishes the
     * activities above an existing LoginActivity in the task, and SINGLE_TOP reuses that instance
     * instead of creating another.
     */
    @Subscribe
    public void onEvent(UnauthorizedEvent unauthorizedEvent) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
