/*
 * Builds the settings screen: login, logout and delete-account buttons, a tag group of track types
 * kept in the DB, switches for live tracking, wifi-only and tracks-only mode, a night-mode spinner
 * and a private-charging dialog button. onCreateView reads each preference once from one
 * SharedPreferences instance, and the listeners write changes back to it. Login state starts from
 * whether "login_token" is non-empty and is then updated by LoginChangedEvent;
 * NetworkSyncDoneEvent reloads the tags. Account deletion runs DeleteAccountTask: a progress
 * dialog, a POST off the main thread, DB deleteAll on success, then a message whose OK button
 * calls logout.
 */
package de.eltetia.myedrive.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.IssueManager;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.LoginChangedEvent;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.activities.LoginActivity;
import de.eltetia.myedrive.ui.activities.SplashActivity;
import de.eltetia.myedrive.ui.dialogs.AddTrackTypeDialog;
import de.eltetia.myedrive.ui.dialogs.DeleteAccountDialog;
import de.eltetia.myedrive.ui.dialogs.EditTrackTypeDialog;
import de.eltetia.myedrive.ui.dialogs.PrivateChargingDialog;
import de.eltetia.myedrive.ui.views.AccordionView;
import de.eltetia.myedrive.ui.views.TagGroup;
import de.eltetia.myedrive.ui.views.TagView;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Tag for log lines and IssueManager entries, taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    private OnFragmentInteractionListener mListener;

    private View mRootView;
    /**
     * Kept as a field only so getExpandedIndex can ask it which section is open.
     */
    private AccordionView mAccordion;

    /**
     * True when a login token is stored; updateLoginState turns this flag into the visibility of
     * the account buttons.
     */
    private boolean mLoggedIn;
    private TagGroup mTagGroup;

    /**
     * Set on each tap of the charging button, either to a dialog already attached under its tag or
     * to a newly shown one.
     */
    public PrivateChargingDialog mPrivateChargingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mAccordion = mRootView.findViewById(R.id.accordion);

        mRootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing LoginActivity in the back stack to
                // the front and finishes the activities above it, instead of stacking a second
                // login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        View.OnClickListener logoutListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        };

        mRootView.findViewById(R.id.logout_button).setOnClickListener(logoutListener);

        Button deleteAccountButton = mRootView.findViewById(R.id.delete_account_button);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteAccountDialog dialog = new DeleteAccountDialog();
                // Nothing is deleted until the user confirms in the dialog; only the positive
                // action starts the background task.
                dialog.setPositivAction(new Runnable() {
                    @Override
                    public void run() {
                        new DeleteAccountTask().execute();
                    }
                });
                dialog.show(getFragmentManager(), DeleteAccountDialog.class.getSimpleName());
            }
        });

        mTagGroup = mRootView.findViewById(R.id.tag_group);
        mTagGroup.setOnNewTagClickedListener(new TagGroup.OnClickListener() {

            @Override
            public void onNewTagClicked() {
                AddTrackTypeDialog dialog = new AddTrackTypeDialog();
                dialog.setPositivAction(new AddTrackTypeDialog.OnAddTagListener() {
                    @Override
                    public void onAddTag(TrackType trackType) {
                        // Saved first, then shown; the tag group knows tags only by name, which
                        // onEditTagClicked later uses to find the DB record.
                        DB.getInstance(getContext()).saveTrackType(trackType);
                        mTagGroup.addTag(trackType.name);
                    }
                });
                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
            }

            @Override
            public void onEditTagClicked(final String tagName) {
                final DB db = DB.getInstance(getContext());
                TrackType trackType = db.findTrackType(tagName);
                // No track type matches the tapped tag name, so the tag group is out of step with
                // the DB; it is rebuilt instead of opening an editor.
                if (trackType == null) {
                    Log.w(TAG, "trackType is null. Refreshing tag group");
                    updateTagViewFromDB();
                    return;
                }
                // Looked up before the dialog opens, so the callbacks act on this exact view even
                // after its text changes.
                final TagView tagView = mTagGroup.getTag(tagName);

                Bundle args = new Bundle();
                args.putSerializable("track_type", trackType);
                EditTrackTypeDialog dialog = new EditTrackTypeDialog();
                dialog.setArguments(args);
                dialog.setPositivAction(new EditTrackTypeDialog.OnEditTagListener() {
                    @Override
                    public void onEditTag(TrackType trackType) {
                        tagView.setText(trackType.name);
                        db.saveTrackType(trackType);
                    }

                    @Override
                    public void onDeleteTag(TrackType trackType) {
                        // markTrackTypeAsDeleted returns false when the DB refuses the deletion;
                        // the tag then stays and an alert with the settings_Delete_Track_Dialog
                        // message is shown.
                        boolean deleted = db.markTrackTypeAsDeleted(trackType);
                        if (deleted)
                            mTagGroup.removeView(tagView);
                        else
                            new AlertDialog.Builder(getContext()).setNeutralButton(R.string.base_ok, null).setMessage(R.string.settings_Delete_Track_Dialog).show();
                    }
                });
                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
            }
        });
        // Fills the tag group once the listener is in place, so the first set of tags already
        // reacts to taps.
        updateTagViewFromDB();

        final SharedPreferences preferences = Helper.getSharedPreferences(getContext());
        // Live tracking
        boolean liveTracking = preferences.getBoolean("live_tracking", true);
        // Read before the live-tracking switch is set up because wifi-only decides whether that
        // switch may be enabled.
        final boolean wifiOnly = preferences.getBoolean("wifi_only", false);
        final SwitchCompat liveTrackingSwitch = mRootView.findViewById(R.id.live_tracks_switch);
        liveTrackingSwitch.setChecked(liveTracking);
        // The switch is only ever enabled here; when wifi_only is true it keeps the enabled state
        // given by the layout.
        if (!wifiOnly)
            liveTrackingSwitch.setEnabled(true);
        liveTrackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("live_tracking", isChecked).apply();
            }
        });

        // Wifi only
        final SwitchCompat wifiOnlySwitch = mRootView.findViewById(R.id.wifi_only_switch);
        wifiOnlySwitch.setChecked(wifiOnly);
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning wifi-only on forces live tracking off. setChecked(false) fires the
                // live-tracking listener only if the switch was checked, so the explicit write
                // also stores false when it was already unchecked.
                if (isChecked) {
                    liveTrackingSwitch.setEnabled(false);
                    liveTrackingSwitch.setChecked(false);
                    preferences.edit().putBoolean("live_tracking", false).apply();
                }
                else
                    liveTrackingSwitch.setEnabled(true);
                preferences.edit().putBoolean("wifi_only", isChecked).apply();
            }
        });

        // tracks only
        final SwitchCompat tracksOnlySwitch = mRootView.findViewById(R.id.tracks_only_switch);
        boolean tracksOnlyMode = preferences.getBoolean("mode_tracks_only", true);
        // The switch is inverted: checked means tracks-only mode is off. With the default true the
        // switch starts unchecked, and checking it stores false.
        tracksOnlySwitch.setChecked(!tracksOnlyMode);
        tracksOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("mode_tracks_only", !isChecked).apply();
                // apply() updates the in-memory preferences at once, so updateTracksOnlyMode
                // already reads the new value.
                updateTracksOnlyMode();
            }
        });

        // Init login
        mLoggedIn = !preferences.getString("login_token", "").isEmpty();
        // Called only after mRootView is inflated, because it looks up the buttons there.
        updateLoginState();

        // Needs mTagGroup, which is assigned above.
        updateTracksOnlyMode();

        //Night mode
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_simple_list_item,
                new String[]{getString(R.string.settingsNightMode_auto), getString(R.string.settingsNightMode_aus), getString(R.string.settingsNightMode_ein)});

        Spinner spinner = mRootView.findViewById(R.id.category);

        spinner.setAdapter(adapter);
        // Stored index 0 is the default, the first adapter entry.
        spinner.setSelection(preferences.getInt("nightmode",0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // setSelection above makes the spinner report the stored position once it is laid
                // out; returning early here keeps that from reapplying the mode.
                if (position == preferences.getInt("nightmode",0)) //same selection => do nothing
                    return;

                preferences.edit().putInt("nightmode",position).apply();
                // Index 0 is replaced by the mode Helper computes for auto; the stored preference
                // keeps 0.
                if (position == 0) //user selected auto
                    position = Helper.getCurrentNightModePosForAuto();

                // The spinner index is passed straight on as the AppCompatDelegate mode, so the
                // adapter order must match its constants: index 1 is MODE_NIGHT_NO and index 2 is
                // MODE_NIGHT_YES.
                if (AppCompatDelegate.getDefaultNightMode() != position) {
                    AppCompatDelegate.setDefaultNightMode(position);
                    // The host activity must be an AppCompatActivity for this cast; applyDayNight
                    // applies the new default mode to it right away.
                    boolean success = ((AppCompatActivity) getActivity()).getDelegate().applyDayNight();
                    Log.d(TAG, "Day/Night mode applied: " + success);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // nothing do to here
            }
        });

        //Private charging
        Button chargingButton = mRootView.findViewById(R.id.private_charging_button);
        chargingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                String dialogTag = PrivateChargingDialog.class.getSimpleName();
                // The dialog is looked up by tag in the activity's fragment manager, so a second
                // tap while it is showing opens no second copy.
                mPrivateChargingDialog = (PrivateChargingDialog) fragmentManager.findFragmentByTag(dialogTag);

                if(mPrivateChargingDialog == null) {
                    mPrivateChargingDialog = new PrivateChargingDialog();
                    mPrivateChargingDialog.show(fragmentManager, dialogTag);
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, from onCreate to onDestroy, not only while
        // it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the tag group by clearing all its views and adding one tag per track type returned
     * by findTrackTypes(true).
     */
    private void updateTagViewFromDB() {
        if (mTagGroup == null) {
            Log.w(TAG, "tagGroup is null. This should not happen");
            return;
        }

        DB db = DB.getInstance(getContext());
        List<TrackType> activeTrackTypes = db.findTrackTypes(true);
        mTagGroup.removeAllViews();
        for (TrackType trackType : activeTrackTypes) {
            mTagGroup.addTag(trackType.name);
        }
    }

    /**
     * A logged-in user sees logout, delete account and private charging; a logged-out user sees
     * only login.
     */
    private void updateLoginState() {
        View loginButton = mRootView.findViewById(R.id.login_button);
        View logoutButton = mRootView.findViewById(R.id.logout_button);
        View deleteAccountButton = mRootView.findViewById(R.id.delete_account_button);
        View chargingButton = mRootView.findViewById(R.id.private_charging_button);

        loginButton.setVisibility(mLoggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(mLoggedIn ? View.VISIBLE : View.GONE);
        deleteAccountButton.setVisibility(mLoggedIn ? View.VISIBLE : View.GONE);
        chargingButton.setVisibility(mLoggedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows either mTagGroup or the tag_group_alt view, never both, following "mode_tracks_only"
     * (default true, so the tag group is hidden).
     */
    private void updateTracksOnlyMode() {
        boolean tracksOnlyMode = Helper.getSharedPreferences(getContext()).getBoolean("mode_tracks_only", true);
        if (tracksOnlyMode) {
            mTagGroup.setVisibility(View.GONE);
            mRootView.findViewById(R.id.tag_group_alt).setVisibility(View.VISIBLE);
        } else {
            mTagGroup.setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.tag_group_alt).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Index of the first expanded accordion section; only valid after onCreateView has set
     * mAccordion.
     */
    public int getExpandedIndex() {
        return mAccordion.getIndex(mAccordion.getFirstExpandedView());
    }

    /**
     * Deletes all local data through Helper, then starts SplashActivity with NEW_TASK and
     * CLEAR_TASK, which replaces the whole task so back navigation cannot return to screens of the
     * old session.
     */
    private void logout() {
        Helper.deleteAllLocalData(getContext());

        // Go to splash screen
        Intent intent = new Intent(getContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Sends a POST request to delete the account.
     *
     * @return error message or empty string on success
     */
    private String postDeleteAccountRequest() {
        // Runs on the DeleteAccountTask background thread. Returns the internal-error string for a
        // missing token or user, a JSON error or UnauthorizedException, and the offline string for
        // IOException.
        IssueManager issueManager = IssueManager.getInstance(getContext());
        try {
            SharedPreferences sharedPreferences = Helper.getSharedPreferences(getActivity());
            String loginToken = sharedPreferences.getString("login_token", "");
            String loginUser = sharedPreferences.getString("login_user", "");
            if (loginToken.isEmpty()) {
                issueManager.addIssue(TAG, "No valid login token found.");
                return getString(R.string.base_fehler_intern);
            }
            if (loginUser.isEmpty()) {
                issueManager.addIssue(TAG, "No valid login user found.");
                return getString(R.string.base_fehler_intern);
            }

            JSONObject jsonObject = new JSONObject();
            // The request body is a JSON object with the stored login user under "login_email".
            jsonObject.put("login_email", loginUser);

            // Success means this call returned without throwing; its return value is not read.
            Network.postWithChecks(Urls.unregister(), loginToken, jsonObject.toString(), "empty");
        } catch (JSONException e) {
            issueManager.addIssue(TAG, "Error creating JSON", e);
            return getString(R.string.base_fehler_intern);
        } catch (IOException e) {
            Log.w(TAG, "IOException. Probably offline", e);
            return getString(R.string.base_fehler_offline);
        } catch (UnauthorizedException e) {
           return getString(R.string.base_fehler_intern);
        }

        // The empty string is the success signal that doInBackground and onPostExecute test with
        // isEmpty().
        return "";
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkSyncDoneEvent event) {
        // Delivered on the main thread, so the tag views can be rebuilt directly after a sync
        // changes the track types.
        updateTagViewFromDB();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginChangedEvent event) {
        // Delivered on the main thread; the new state replaces the one read from the token in
        // onCreateView.
        mLoggedIn = event.loggedIn;
        updateLoginState();
    }

    /**
     * Inner class, so it calls the fragment's getActivity, postDeleteAccountRequest and logout.
     */
    private class DeleteAccountTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // Shown before the network call starts and closed in onPostExecute.
            pd = new ProgressDialog(getActivity());
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMsg = postDeleteAccountRequest();

            // The local DB is cleared only when the server request succeeded, still on the
            // background thread.
            if (errorMsg.isEmpty())
                DB.getInstance(getActivity()).deleteAll();

            return errorMsg;
        }

        @Override
        protected void onPostExecute(final String errorMsg) {
            pd.hide();
            pd.dismiss();

            // A successful deletion shows the einstellungen_konto_loeschen_erfolg message;
            // otherwise the returned error string is shown.
            String msg = errorMsg.isEmpty() ? getString(R.string.einstellungen_konto_loeschen_erfolg) : errorMsg;

            new AlertDialog.Builder(getActivity()).setMessage(msg)
                    .setPositiveButton(R.string.base_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout, which wipes the remaining local data and restarts at the
                            // splash screen, happens only after success and the user's OK.
                            if (errorMsg.isEmpty())
                                logout();
                        }
                    }).create().show();
        }
    }

}
