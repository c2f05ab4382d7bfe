/*
 * Main screen: a navigation drawer swaps dashboard, results, drive list and settings fragments
 * into one container. mCurrentFragment tracks the fragment it last placed there; it is saved and
 * restored across recreation and used for help and feedback extras and for routing place results.
 * On each resume, flags in SharedPreferences decide whether to start the tutorial or quick check
 * and, for a user with a non-empty login token, a mode selection dialog chained to a private
 * charging dialog. Fragments trigger the charging dialog, track recording or manual input through
 * action URIs. Car selection, recording and place picker results come back through
 * onActivityResult. The activity is on the default EventBus from onCreate to onDestroy and opens
 * login when an UnauthorizedEvent arrives.
 */
package de.eltetia.myedrive.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.events.UnauthorizedEvent;
import de.eltetia.myedrive.models.ChargingStation;
import de.eltetia.myedrive.services.SyncService;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.dialogs.ChargeBatteryDialog;
import de.eltetia.myedrive.ui.dialogs.ModeSelectionDialog;
import de.eltetia.myedrive.ui.dialogs.PrivateChargingDialog;
import de.eltetia.myedrive.ui.fragments.DashboardFragment;
import de.eltetia.myedrive.ui.fragments.ResultFragment;
import de.eltetia.myedrive.ui.fragments.SettingsFragment;
import de.eltetia.myedrive.ui.fragments.TrackGroupListFragment;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener
{
    /**
     * Log tag taken from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Request codes for onActivityResult. They must stay distinct from each other and from
     * PrivateChargingDialog's place request codes.
     */
    private final int REQUEST_SELECT_CAR = 0;
    private final int REQUEST_RECORD_TRACK = 1;
    private SharedPreferences mPrefs;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Set when car selection returns RESULT_OK. The swap waits for onResume, which Android calls
     * after onActivityResult, and the flag is then cleared.
     */
    private boolean mSwitchToDashboard;
    /**
     * Fragment most recently put into content_container. Help, feedback, the mode dialog's close
     * handler and place results all read it.
     */
    private Fragment mCurrentFragment;
    /**
     * Tag under which the mode selection dialog is shown and looked up again.
     */
    private final String FRAGMENT_TAG = "OperationDialog";
    /**
     * Dialog shown by this activity itself. Place picker results go to it only while it is still
     * added.
     */
    private PrivateChargingDialog mPrivateChargingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration is balanced by the unregister in onDestroy; without that the bus would keep
        // referencing a destroyed activity.
        EventBus.getDefault().register(this);

        mPrefs = Helper.getSharedPreferences(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden; the toolbar shows the logo aligned by Helper instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Helper.alignToolbarLogo(this, toolbar);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_menue_oeffnen, R.string.navigation_menue_schliessen);
        // The toggle turns the toolbar's navigation icon into a drawer switch; syncState makes the
        // icon match the drawer's current open or closed state.
        mDrawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Must follow the mNavigationView lookup, because showDashboardFragment marks the
        // dashboard item in it as checked.
        loadInitialFragment(savedInstanceState);

        // The stored user name is null when nobody has logged in, which updateUsername shows as
        // not logged in.
        String user = mPrefs.getString("login_user", null);
        updateUsername(user);

        Intent intent = new Intent(this, SyncService.class);
        // The sync service is started on every create; startRecordTrackActivityForResult stops it
        // again before recording.
        startService(intent);
    }

    private void showPrivateChargingDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        String frmTag = PrivateChargingDialog.class.getSimpleName();
        // Reuses a dialog the fragment manager already holds, for example after a rotation, so a
        // second copy is never shown; the field then points at whichever instance exists.
        mPrivateChargingDialog = (PrivateChargingDialog) fm.findFragmentByTag(frmTag);
        if (mPrivateChargingDialog == null) {
            mPrivateChargingDialog = new PrivateChargingDialog();
            mPrivateChargingDialog.show(fm, frmTag);
        }
    }

    private void showTracksOnlyAndPrivateChargingDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        // Same reuse rule as the private charging dialog, keyed by FRAGMENT_TAG.
        ModeSelectionDialog dialog = (ModeSelectionDialog) fm.findFragmentByTag(FRAGMENT_TAG);
        if (dialog == null) {
            dialog = new ModeSelectionDialog();
            dialog.show(fm, FRAGMENT_TAG);
        }
        // The listener is set on new and reused instances alike, so a dialog found again after
        // recreation still reports to this activity.
        dialog.setOnClosed(new ModeSelectionDialog.OnClosedListener() {
            @Override
            public void onClosed()
            {
                // The chosen mode can change what the dashboard shows, so it is refreshed before
                // the next question is asked.
                if (mCurrentFragment instanceof DashboardFragment)
                {
                    ((DashboardFragment)mCurrentFragment).updateAll();
                }
                // Chains the second question only if it has not been answered yet, so the user
                // sees the two dialogs one after the other.
                if (!mPrefs.contains("private_charging")) {
                    showPrivateChargingDialog();
                }
            }
        });
    }

    private void showStartupInfosAndQuestionsIfNeeded()
    {
        // for users who already finished the tutorial etc.
        if (mPrefs.contains("distance") && mPrefs.contains("consumption2") && mPrefs.contains("selected_car")) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so the checks below already see true.
            mPrefs.edit()
                    .putBoolean("tutorial_completed", true)
                    .putBoolean("quick_check_completed", true)
                    .apply();
        }

        // Since this runs on every resume, the check repeats each time the user returns; the quick
        // check can only start once tutorial_completed is true.
        if(!mPrefs.getBoolean("tutorial_completed", false))
        {
            startActivity(new Intent(this, TutorialActivity.class));
        }
        else if(!mPrefs.getBoolean("quick_check_completed", false))
        {
            startActivity(new Intent(this, QuickCheckActivity.class));
        }

        // Only a logged-in user, meaning a non-empty token, is asked these questions. The mode
        // question comes first and leads to the charging question through its close handler.
        if (!mPrefs.getString("login_token", "").equals("")) {
            if (!mPrefs.contains("mode_tracks_only")) {
                showTracksOnlyAndPrivateChargingDialog();
            }
            else if (!mPrefs.contains("private_charging")) {
                showPrivateChargingDialog();
            }
        }
    }

    private void loadInitialFragment(Bundle savedInstanceState)
    {
        // A fresh start shows the dashboard. After recreation the fragment saved under "mContent"
        // is fetched and put back into the container, so mCurrentFragment is set again.
        if(savedInstanceState == null)
        {
            showDashboardFragment();
        }
        else
        {
            mCurrentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, mCurrentFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If no fragment is tracked, nothing is stored, and a later restore finds no entry under
        // "mContent".
        if(mCurrentFragment == null)
            return;

        getSupportFragmentManager().putFragment(outState, "mContent", mCurrentFragment);
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applies the dashboard swap requested by a successful car selection.
        if(mSwitchToDashboard)
        {
            showDashboardFragment();
            mSwitchToDashboard = false;
        }

        // Runs on every resume, including a return from the tutorial, quick check or any
        // dialog-launched activity.
        showStartupInfosAndQuestionsIfNeeded();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Tints the inflated menu icons with the toolbar foreground colour.
        Helper.colorize(this, menu , R.color.toolBarFg);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        Intent intent;

        switch (id)
        {
            case R.id.action_help:
                intent = new Intent(this, HelpActivity.class);
                // give the name of the current activity and fragment so that the help activity can
                // show corresponding fragments
                intent.putExtra(HelpActivity.INTENT_ACTIVITY, getClass().getSimpleName());
                intent.putExtra(HelpActivity.INTENT_FRAGMENT, mCurrentFragment.getClass().getSimpleName());

                if (mCurrentFragment instanceof SettingsFragment)
                {
                    // Passes which settings section is expanded, so help can open the matching
                    // topic.
                    intent.putExtra(HelpActivity.INTENT_SETTINGS_VIEW, ((SettingsFragment)mCurrentFragment).getExpandedIndex());
                }

                startActivity(intent);
                break;

            case R.id.action_feedback:
                intent = new Intent(this, FeedbackActivity.class);
                intent.putExtra(FeedbackActivity.EXTRA_ACTIVITY_NAME, getClass().getSimpleName());
                intent.putExtra(FeedbackActivity.EXTRA_FRAGMENT_NAME, mCurrentFragment.getClass().getSimpleName());
                startActivity(intent);
                break;

            default:
                Log.w(TAG, "No action defined for: " + id);
                startActivity(new Intent(this, BaseActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();

        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (id)
        {
            case R.id.nav_dashboard:
                showDashboardFragment();
                break;

            case R.id.nav_results:
                // Results, drives and settings are locked to portrait; only the dashboard follows
                // the user's orientation setting.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mCurrentFragment = new ResultFragment();
                fragmentManager.beginTransaction().replace(R.id.content_container, mCurrentFragment).commit();
                break;

            case R.id.nav_drives:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mCurrentFragment = new TrackGroupListFragment();
                fragmentManager.beginTransaction().replace(R.id.content_container, mCurrentFragment).commit();
                break;

            case R.id.nav_settings:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mCurrentFragment = new SettingsFragment();
                fragmentManager.beginTransaction().replace(R.id.content_container, mCurrentFragment).commit();
                break;

            case R.id.nav_imprint:
                startActivity(new Intent(this, ImprintActivity.class));
                break;

            case R.id.nav_tutorial:
                startActivity(new Intent(this, TutorialActivity.class));
                break;

            case R.id.nav_record_track:
            {
                // Recording needs a login. Without a token the dashboard is shown with a hint
                // instead.
                String loginToken = Helper.getSharedPreferences(this).getString("login_token", "");
                if(loginToken.isEmpty())
                {
                    showDashboardFragment();

                    Snackbar.make(mDrawerLayout, R.string.dash_login_hint, Snackbar.LENGTH_LONG).show();
                }
                else
                    startRecordTrackActivityForResult(true);
                break;
            }

            case R.id.nav_select_car:
            {
                Intent intent = new Intent(this, ChangeCarActivity.class);
                // The result arrives in onActivityResult under REQUEST_SELECT_CAR.
                startActivityForResult(intent, REQUEST_SELECT_CAR);
                break;
            }

            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.w(TAG, "Unknown id: " + id);
                break;
        }

        // The drawer closes after every selection, including those that start another activity.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showDashboardFragment()
    {
        // Unlike the other drawer fragments, the dashboard may rotate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        mCurrentFragment = new DashboardFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, mCurrentFragment).commit();
        // Keeps the drawer highlight right when the dashboard is shown from code, for example
        // after the login hint or a car change.
        mNavigationView.setCheckedItem(R.id.nav_dashboard);
    }

    private void startRecordTrackActivityForResult(boolean sharedElementOverlay)
    {
        // The sync service is stopped for the duration of recording; onCreate starts it again if
        // this activity is recreated.
        stopService(new Intent(this, SyncService.class));
        Intent intent = new Intent(this, RecordTrackActivity.class);
        View sharedView = mDrawerLayout.findViewById(R.id.car_image);
        // Falls back to a plain start when the current content has no car image or the device is
        // below API 21, where scene transitions don't exist.
        if (sharedView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            startActivityForResult(intent, REQUEST_RECORD_TRACK);
        }
        else
        {
            // the overlay for shared elements is only used when sharedElementOverlay is false
            getWindow().setSharedElementsUseOverlay(!sharedElementOverlay);
            String transitionName = "car_trans";
            // The car image is handed to the recording screen as a shared element under the name
            // "car_trans", so the two views are matched for the animation.
            startActivityForResult(intent, REQUEST_RECORD_TRACK,
                    Helper.makeSceneTransitionAnimation(this, sharedView, transitionName).toBundle());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SELECT_CAR:
                if(resultCode == RESULT_OK)
                    mSwitchToDashboard = true;
                break;

            case REQUEST_RECORD_TRACK:
                if(resultCode == RESULT_OK)
                {
                    String description = getString(R.string.mainActivity_Fahrt_erfolgreich_gespeichert);
                    Snackbar.make(mDrawerLayout, description, Snackbar.LENGTH_LONG).show();
                }
                // Separate checks mean a result code other than OK or CANCELED shows no message.
                if(resultCode == RESULT_CANCELED)
                {
                    String description = getString(R.string.mainActivity_Aufzeichnung_verworfen);
                    Snackbar.make(mDrawerLayout, description, Snackbar.LENGTH_LONG).show();
                }
                break;
            // place picker result for the home location
            case PrivateChargingDialog.PLACE_AUTOCOMPLETE_REQUEST_CODE_HOME: {
                // Without result data nothing is set and the dialog keeps its previous location.
                if (data != null) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    ChargingStation s = getStation("Home", place);
                    if (s != null) {
                        // The field can still point at a dialog that was dismissed, so it is used
                        // only while added; otherwise the settings fragment's dialog receives the
                        // place.
                        if (mPrivateChargingDialog != null && mPrivateChargingDialog.isAdded()) {
                            mPrivateChargingDialog.setHome(s);
                        }
                        else if (mCurrentFragment instanceof SettingsFragment)
                        {
                            // otherwise use the dialog held by the settings fragment
                            ((SettingsFragment)mCurrentFragment).mPrivateChargingDialog.setHome(s);
                        }
                    }
                }
                break;
            }
            // place picker result for the work location
            case PrivateChargingDialog.PLACE_AUTOCOMPLETE_REQUEST_CODE_WORK: {
                if (data != null) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    ChargingStation s = getStation("Work", place);
                    if (s != null) {
                        if (mPrivateChargingDialog != null && mPrivateChargingDialog.isAdded()) {
                            mPrivateChargingDialog.setWork(s);
                        }
                        else if (mCurrentFragment instanceof SettingsFragment)
                        {
                            // otherwise use the dialog held by the settings fragment
                            ((SettingsFragment)mCurrentFragment).mPrivateChargingDialog.setWork(s);
                        }
                    }
                }
                break;
            }
            // Unknown codes go to super, which forwards results of requests started by fragments
            // back to those fragments.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Turns a picked place into an OWN-type station with a new random UUID, the place's address
     * text and coordinates; with a null place it returns null and callers set nothing. For
     * example, "Home" plus a picked address gives a station named Home at that spot.
     */
    private ChargingStation getStation(String name, Place place) {
        if (place == null) {
            return null;
        }
        return new ChargingStation(name, UUID.randomUUID().toString(), place.getAddress().toString(), place.getLatLng(), ChargingStation.StationType.OWN);
    }

    private void openChargingDialog()
    {
        SharedPreferences prefs = Helper.getSharedPreferences(this);
        // The flag defaults to false, so the charging dialog opens unless dirty_charge was stored
        // as true.
        boolean dirtyCharge = prefs.getBoolean("dirty_charge", false);
        if(dirtyCharge)
        {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.mainActivity_Aufladen_möglich)
                    .setPositiveButton(R.string.base_ok, null)
                    .create();
            dialog.show();
        }
        else
        {
            String frgTag = ChargeBatteryDialog.class.getSimpleName();
            FragmentManager fm = getSupportFragmentManager();
            // The tag check keeps repeated taps from stacking several charging dialogs.
            if (fm.findFragmentByTag(frgTag) == null) {
                new ChargeBatteryDialog().show(fm, frgTag);
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri)
    {
        // For a URI like "action:show#ChargingDialog" the scheme is "action", the scheme-specific
        // part is "show" and the fragment is "ChargingDialog", which selects the branch below.
        if(uri.getScheme().equals("action"))
        {
            if (uri.getSchemeSpecificPart().equals("show"))
            {
                if (uri.getFragment().equals("ChargingDialog"))
                {
                    // while a charge is marked as dirty only an information dialog is shown
                    openChargingDialog();
                }
                else if(uri.getFragment().equals("RecordTrackActivity"))
                {
                    // false leaves the shared-element overlay on for this transition, the opposite
                    // of the drawer path.
                    startRecordTrackActivityForResult(false);
                }
                else if(uri.getFragment().equals("InputDriveActivity"))
                {
                    startActivity(new Intent(getBaseContext(), ManualInputTrackActivity.class));
                }
            }
        }
    }

    private void updateUsername(String username)
    {
        // The name label sits in the drawer's first header view; a null or empty name shows the
        // not-logged-in text.
        TextView userNameLabel = mNavigationView.getHeaderView(0).findViewById(R.id.user_name);
        if (username != null && !username.isEmpty()) {
            userNameLabel.setText(username);
        }
        else {
            userNameLabel.setText(R.string.nav_nicht_angemeldet);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            // The hardware menu key toggles the drawer and is consumed; other keys keep their
            // default handling.
            case KeyEvent.KEYCODE_MENU:
                if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                else
                    mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Subscribe
    public void onEvent(UnauthorizedEvent evt) {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP closes the activities above an existing LoginActivity in the
        // task and hands it this intent, instead of stacking a second login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
