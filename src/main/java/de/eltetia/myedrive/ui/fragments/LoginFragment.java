/*
 * Collects email and password, checks them locally, then runs LoginTask off the main thread, which
 * posts them as JSON, stores the returned token and the user in shared preferences and posts a
 * LoginChangedEvent. On success onPostExecute starts SyncTask, whose call to Synchronizer.sync
 * produces LoginProgressUpdateEvents that onEvent turns into check list lines; when the sync
 * returns, the host gets "action:finish". The reset link runs PasswordResetTask with the email
 * alone and shows its answer in the message view. The fragment is on the default EventBus from
 * onCreate to onDestroy, and its host must implement OnFragmentInteractionListener or onAttach
 * throws.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.events.LoginChangedEvent;
import de.eltetia.myedrive.events.LoginProgressUpdateEvent;
import de.eltetia.myedrive.services.Synchronizer;
import de.eltetia.myedrive.ui.AnimationHelper;
import de.eltetia.myedrive.ui.OnFragmentInteractionListener;
import de.eltetia.myedrive.ui.views.LoginCheckList;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form. After a successful login it stores token and user, runs the first sync and shows
 * each sync step as a LoginCheckList line, then asks the host to finish.
 */
public class LoginFragment extends Fragment {

    /**
     * Runtime class name, used as the log tag by the tasks' warnings.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; the click handlers use it without a check, while
     * SyncTask checks it because it may finish after detach.
     */
    private OnFragmentInteractionListener mListener;
    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private TextView mMessageView;
    private View mFormView;
    private ProgressBar mProgressView;
    private LinearLayout mCheckListContainer;

    /**
     * One line per sync step, keyed by the step's text id, so repeated events move the same line.
     */
    private final SparseArray<LoginCheckList> mCheckLists = new SparseArray<>();

    /**
     * Registration lives in onCreate, not onCreateView, so events can reach the fragment before
     * its view exists; onEvent drops them in that case.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebinds every view field on each call, so the tasks always work on the current view's
        // widgets.
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        mEmailEdit = v.findViewById(R.id.email);
        mPasswordEdit = v.findViewById(R.id.password);
        mMessageView = v.findViewById(R.id.message);
        mFormView = v.findViewById(R.id.login_form);
        mProgressView = v.findViewById(R.id.progress);
        mCheckListContainer = v.findViewById(R.id.check_list);
        // Lines of an earlier view are gone with it.
        mCheckLists.clear();

        v.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        v.findViewById(R.id.register_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentInteraction(Uri.parse("action:register"));
            }
        });

        v.findViewById(R.id.password_reset_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reset needs only the trimmed email; the password field is ignored here.
                String email = mEmailEdit.getText().toString().trim();
                if (email.isEmpty()) {
                    mEmailEdit.setError(getString(R.string.loginFrag_email_fehlt));
                    return;
                }
                showProgress(true);
                // The task gets the application context, from which it reads strings and the
                // network state on the background thread.
                new PasswordResetTask(getContext().getApplicationContext(), email).execute();
            }
        });

        return v;
    }

    /**
     * Checks the fields in order and stops at the first failure, which gets an inline error and
     * sends nothing. The email is trimmed but the password is taken as typed, so "  " as email
     * fails while "  " as password passes.
     */
    private void attemptLogin() {
        String email = mEmailEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        if (email.isEmpty()) {
            mEmailEdit.setError(getString(R.string.loginFrag_email_fehlt));
            return;
        }
        if (password.isEmpty()) {
            mPasswordEdit.setError(getString(R.string.loginFrag_passwort_fehlt));
            return;
        }

        // Hides the error of an earlier attempt before the new one starts.
        mMessageView.setVisibility(View.GONE);
        showProgress(true);
        new LoginTask(getContext().getApplicationContext(), email, password).execute();
    }

    private void showProgress(boolean show) {
        // AnimationHelper swaps the progress bar and the form: true shows progress, false brings
        // the form back.
        AnimationHelper.showProgress(getContext(), show, mProgressView, mFormView);
    }

    private void showMessage(String message) {
        // Every error path goes through here, so the form always returns when a message is shown.
        showProgress(false);
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Sync steps arrive here while the first sync runs; each text id gets its own line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginProgressUpdateEvent event) {
        // Null only before the first onCreateView, since registration happens earlier in onCreate.
        if (mCheckListContainer == null)
            return;

        // Example: two events with the same textID; the first creates the line and adds it to the
        // container, the second finds it and only updates add and state.
        LoginCheckList checkList = mCheckLists.get(event.textID);
        if (checkList == null) {
            checkList = new LoginCheckList(getContext());
            checkList.setText(getString(event.textID));
            mCheckLists.put(event.textID, checkList);
            mCheckListContainer.addView(checkList);
        }
        checkList.setAdd(event.add);
        checkList.setState(event.state);
        // Forces a redraw so the new add and state values show at once.
        checkList.invalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host contract is enforced here; every later call through mListener relies on this
        // cast.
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
     * Posts the credentials and stores the answered token. Returns an error message, or "" on
     * success.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        private final Context mContext;
        private final String mEmail;
        private final String mPassword;

        LoginTask(Context context, String email, String password) {
            mContext = context;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without the expected network no request is made and the offline message is returned.
            if (!Network.connectedToRightNetwork(mContext))
                return mContext.getString(R.string.base_fehler_offline);

            try {
                JSONObject login = new JSONObject();
                login.put("login_email", mEmail);
                login.put("login_password", mPassword);

                // No token is passed, as none exists before login. The answer must hold a "token"
                // string, otherwise getString throws JSONException and the internal error message
                // is returned.
                JSONObject data = new JSONObject(Network.postWithChecks(Urls.login(), null, login.toString()));

                SharedPreferences prefs = Helper.getSharedPreferences(mContext);
                // commit, not apply: the sync started next reads the token at once.
                prefs.edit()
                        .putString("login_token", data.getString("token"))
                        .putString("login_user", mEmail)
                        .commit();
            } catch (UnauthorizedException e) {
                // The server refused the credentials; shown as a login-rejected message, not as
                // offline.
                return mContext.getString(R.string.loginFrag_login_abgelehnt);
            } catch (IOException e) {
                Log.w(TAG, "Login failed. Probably offline", e);
                return mContext.getString(R.string.base_fehler_offline);
            } catch (JSONException e) {
                Log.w(TAG, "Cannot read login answer", e);
                return mContext.getString(R.string.base_fehler_intern);
            }

            // Posted from the background thread, and only after the token and user are committed,
            // so subscribers can read them.
            EventBus.getDefault().post(new LoginChangedEvent(true, mEmail));
            return "";
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            // The task may finish after the fragment is gone; then no view is touched, though the
            // token is already stored and the event already posted.
            if (!isAdded())
                return;

            // "" marks success; any other text is an error shown under the form.
            if (!errorMsg.isEmpty()) {
                showMessage(errorMsg);
                return;
            }

            // The form stays hidden; the sync steps show up below it.
            mProgressView.setVisibility(View.GONE);
            mCheckListContainer.setVisibility(View.VISIBLE);
            // Started only here, after a committed login, so the first sync runs with the stored
            // token.
            new SyncTask(mContext).execute();
        }
    }

    /**
     * First sync with progress events; when it is done the host closes the login screen.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;

        SyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs the whole first sync on the background thread and passes on its Void result.
            return Synchronizer.sync(mContext, true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skipped when the fragment is detached, so the host is then not told to finish.
            if (mListener != null)
                mListener.onFragmentInteraction(Uri.parse("action:finish"));
        }
    }

    /**
     * Asks the server to mail a password reset link. Returns the message to show.
     */
    private class PasswordResetTask extends AsyncTask<Void, Void, String> {

        private final Context mContext;
        private final String mEmail;

        PasswordResetTask(Context context, String email) {
            mContext = context;
            mEmail = email;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Same network check as the login, with the same offline message.
            if (!Network.connectedToRightNetwork(mContext))
                return mContext.getString(R.string.base_fehler_offline);

            try {
                JSONObject request = new JSONObject();
                request.put("login_email", mEmail);
                // The answer body is not used; a call that returns without exception counts as
                // sent.
                Network.postWithChecks(Urls.requestPasswordReset(), null, request.toString(), "empty");
                return mContext.getString(R.string.loginFrag_reset_gesendet);
            } catch (IOException | UnauthorizedException e) {
                Log.w(TAG, "Password reset failed", e);
                return mContext.getString(R.string.base_fehler_offline);
            } catch (JSONException e) {
                // Only building the request JSON can throw here.
                return mContext.getString(R.string.base_fehler_intern);
            }
        }

        @Override
        protected void onPostExecute(String message) {
            // Shows the answer only while attached; showMessage also ends the progress state
            // started by the click.
            if (isAdded())
                showMessage(message);
        }
    }
}
