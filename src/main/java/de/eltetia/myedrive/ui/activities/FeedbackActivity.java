/*
 * Feedback form that sends a category, a message and device details to the server.
 * createAndAddContent wires up the fields and hides the e-mail field when a login token is stored.
 * On send, attemptSendMessage validates the input, swaps the form for a spinner and builds one
 * text block. That block holds the category, an optional sender address, the message, and
 * diagnostic lines about the calling screen, the build and the device. SendFeedbackTask posts it
 * as JSON in the background, then either finishes the activity or restores the form and shows a
 * Snackbar.
 */
package de.eltetia.myedrive.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import de.eltetia.myedrive.BuildConfig;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.ui.AnimationHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    // UI references.
    private EditText mMailEdit;
    private Spinner mCategoryView;
    private TextView mMessageView;
    private View mContentView;
    private ProgressBar mProgressView;

    /**
     * Intent extras set by BaseActivity with the simple class names of the calling activity and
     * its visible fragment.
     */
    public static final String EXTRA_ACTIVITY_NAME = "activity_name";
    public static final String EXTRA_FRAGMENT_NAME = "fragment_name";

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public View createAndAddContent(ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_feedback, parent);

        // Set up the feedback form.
        mContentView = view.findViewById(R.id.feedback_form);
        mProgressView = view.findViewById(R.id.progress);
        mMailEdit = view.findViewById(R.id.email);
        mMessageView = view.findViewById(R.id.message);
        // An empty default means there is no token. Any non-empty token is treated as logged in,
        // so no address is asked for.
        String token = Helper.getSharedPreferences(this)
                .getString("login_token", "");
        // Logged in users don't need to enter their e-mail address
        if (!token.isEmpty())
            mMailEdit.setVisibility(View.GONE);

        // The order of these labels sets the spinner positions. The selected label text itself
        // goes into the message.
        String[] categories = {getString(R.string.feedback_anregung), getString(R.string.feedback_fehler), getString(R.string.feedback_frage)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_list_item, categories);
        mCategoryView = view.findViewById(R.id.category);
        mCategoryView.setAdapter(adapter);

        Button btn = view.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSendMessage();
            }
        });

        return view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing, so the toolbar carries none of the feedback or help entries on this
        // screen.
        return true;
    }

    private void attemptSendMessage() {
        // Check if valid E-Mail is available
        if (mMailEdit.getVisibility() == View.VISIBLE && !isValidEmail(mMailEdit.getText().toString())){
            mMailEdit.setError(getString(R.string.feedback_Mail_eingeben));
            return;
        }
        // Messages shorter than 3 characters are rejected: "ok" fails and "bug" passes.
        if (mMessageView.getText().length() < 3) {
            mMessageView.setError(getString(R.string.feedback_Nachricht_eingeben));
            return;
        }

        // Show a progress spinner, and kick off a background task to
        // send the feedback.
        showProgress(true);

        String activityName = getIntent().getStringExtra(EXTRA_ACTIVITY_NAME);
        String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
        // A missing fragment name appears as "---" in the report. A missing activity name is
        // concatenated as null.
        if (fragmentName == null)
            fragmentName = "---";

        String message = mMessageView.getText().toString();
        // Diagnostic lines are appended after the user's text so the report shows where and on
        // what device it was written.
        message = message +
                "\n\nActivity: " + activityName +
                "\nFragment: " + fragmentName +
                "\nVersion: " + BuildConfig.VERSION_NAME +
                "\nType: " + BuildConfig.BUILD_TYPE +
                "\n" + getString(R.string.feedback_hersteller) + android.os.Build.MANUFACTURER +
                "\n" + getString(R.string.feedback_modell) + android.os.Build.MODEL +
                "\nOS: " + android.os.Build.VERSION.RELEASE +
                "\nGoogle Play: " + Helper.getGooglePlayServicesVersion(this) +
                "\n";

        // The sender line is included only when the address field is visible, matching the
        // validation above.
        String email = (mMailEdit.getVisibility() == View.VISIBLE ?
                getString(R.string.feedback_von) + mMailEdit.getText().toString() + "\n" : "");

        // Final layout: the type line, the optional sender line, then the text label followed by
        // the message and diagnostics.
        message = getString(R.string.feedback_typ) + mCategoryView.getSelectedItem() + "\n" +
                email +
                getString(R.string.feedback_text) + message;

        Log.d(TAG, "Feedback: " + message);

        // The network work runs off the main thread, and the result comes back to onPostExecute on
        // the main thread.
        new SendFeedbackTask(message).execute();
    }

    private boolean isValidEmail(String email) {
        // Returns false for null. Otherwise it uses Android's built-in e-mail address pattern.
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the progress UI and hides the feedback form.
     */
    private void showProgress(final boolean show) {
        AnimationHelper.showProgress(this, show, mProgressView, mContentView);
    }

    public class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {

        private final String mMessage;

        SendFeedbackTask(String message) {
            mMessage = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject feedback = new JSONObject();
                // The whole composed text goes into a single text field.
                feedback.put("text", mMessage);
                return postMessage(feedback);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Could not send feedback", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Success closes the screen. Failure brings the form back with the text still in place
            // so the user can retry.
            if (success)
                finish();
            else {
                showProgress(false);
                Snackbar.make(mContentView, R.string.feedback_überprüf_internet_verb, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation restores the form without any message.
            showProgress(false);
        }

        // Write feedback
        private boolean postMessage(JSONObject jFeedback) throws IOException {
            // The token is empty when the user is not logged in, and it is sent as it is with the
            // request.
            String loginToken = Helper.getSharedPreferences(getBaseContext())
                    .getString("login_token", "");

            try {
                // Any exception from the post counts as a failed send. The response is not
                // inspected here.
                Network.postWithChecks(Urls.feedback(), loginToken, jFeedback.toString(),
                        "empty");
            } catch (Exception e) {
                Log.w(TAG, "Issue while posting feedback: ", e);
                return false;
            }

            return true;
        }
    }
}
