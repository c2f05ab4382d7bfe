/*
 * Checks email, password and its repetition on the main thread, then RegisterTask posts email and
 * password as JSON in the background and returns "" on success or an error text. On success
 * onPostExecute shows a toast and pops the back stack; on failure it brings the form back with the
 * message. Unlike the login it stores nothing, posts no events and needs no host listener.
 */
package de.eltetia.myedrive.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.ui.AnimationHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. LoginActivity puts it on the back stack above the login page; on success it
 * pops back there and tells the user to log in.
 */
public class RegisterFragment extends Fragment {

    /**
     * Runtime class name, used as the log tag by RegisterTask.
     */
    private final String TAG = getClass().getSimpleName();

    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private EditText mPasswordRepeatEdit;
    private TextView mMessageView;
    private View mFormView;
    private ProgressBar mProgressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        mEmailEdit = v.findViewById(R.id.email);
        mPasswordEdit = v.findViewById(R.id.password);
        mPasswordRepeatEdit = v.findViewById(R.id.password_repeat);
        mMessageView = v.findViewById(R.id.message);
        mFormView = v.findViewById(R.id.register_form);
        mProgressView = v.findViewById(R.id.progress);

        v.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        return v;
    }

    /**
     * Fields are checked in order, stopping at the first failure: email, password, then the
     * repeat. The repeat must match exactly, untrimmed, so "abc" and "abc " count as different.
     */
    private void attemptRegister() {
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
        if (!password.equals(mPasswordRepeatEdit.getText().toString())) {
            mPasswordRepeatEdit.setError(getString(R.string.registerFrag_passwoerter_ungleich));
            return;
        }

        // Hides the message of an earlier attempt before the new one starts.
        mMessageView.setVisibility(View.GONE);
        AnimationHelper.showProgress(getContext(), true, mProgressView, mFormView);
        // The task gets the application context, from which it reads strings and the network state
        // in the background.
        new RegisterTask(getContext().getApplicationContext(), email, password).execute();
    }

    /**
     * Posts the new account. Returns an error message, or "" on success.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {

        private final Context mContext;
        private final String mEmail;
        private final String mPassword;

        RegisterTask(Context context, String email, String password) {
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
                JSONObject register = new JSONObject();
                register.put("login_email", mEmail);
                register.put("login_password", mPassword);
                // No token, as no one is logged in yet; the answer body is not used, so returning
                // without exception means success.
                Network.postWithChecks(Urls.register(), null, register.toString(), "empty");
                return "";
            } catch (IOException | UnauthorizedException e) {
                // The server refuses with success false, which arrives as an IOException too.
                Log.w(TAG, "Registration failed", e);
                return mContext.getString(R.string.registerFrag_abgelehnt);
            } catch (JSONException e) {
                // Only building the request JSON can throw here.
                return mContext.getString(R.string.base_fehler_intern);
            }
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            // The task may outlive the fragment; then nothing in the UI is touched.
            if (!isAdded())
                return;

            if (errorMsg.isEmpty()) {
                Toast.makeText(mContext, R.string.registerFrag_erfolg, Toast.LENGTH_LONG).show();
                // Returns to the previous back stack entry, the login page.
                getFragmentManager().popBackStack();
            } else {
                // Brings the form back from the progress state set in attemptRegister before
                // showing the error.
                AnimationHelper.showProgress(getContext(), false, mProgressView, mFormView);
                mMessageView.setText(errorMsg);
                mMessageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
