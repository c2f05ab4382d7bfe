/*
 * Queues non-fatal error reports and uploads them as one JSON text message to the feedback
 * endpoint, using the stored login token. Both a timer set up in the constructor and every
 * addIssue call trigger uploadIssues. The mUploadInProgress flag, set there and cleared in the
 * HTTP callbacks, stops overlapping uploads. Issues leave the queue only after a confirmed success
 * or when their body cannot be built, and the queue keeps at most ten entries.
 */
package de.eltetia.myedrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueManager {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Comes from the shared Network client, so uploads reuse its configuration.
     */
    private final OkHttpClient mClient = Network.getOkHttpClient();

    private static IssueManager mInstance;
    private Context mContext;
    /**
     * A concurrent queue, because issues are added from caller threads while the timer and HTTP
     * callback threads read and remove them.
     */
    private ConcurrentLinkedQueue<Issue> mIssues = new ConcurrentLinkedQueue<>();
    private Timer mUploadTimer;
    private boolean mUploadInProgress;

    /**
     * The timer runs uploadIssues on its own thread after the initial delay and then at the
     * interval set in Constants, retrying any issues that have not been sent.
     */
    private IssueManager(Context ctx) {
        mContext = ctx;

        mUploadTimer = new Timer("IssueUploadTimer");
        mUploadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uploadIssues();
            }
        }, Constants.TIMER_ISSUES_UPLOAD_INITIAL, Constants.TIMER_ISSUES_UPLOAD_INTERVALL);
    }

    /**
     * The first call creates the singleton with the application context, so no activity is
     * retained by it.
     */
    public static IssueManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new IssueManager(ctx.getApplicationContext());
        }

        return mInstance;
    }

    public void addIssue(String message) {
        addIssue(new Issue(message));
    }

    public void addIssue(Issue issue) {
        // With ten issues already queued, the entry with the earliest date is dropped before the
        // new one is added. The eleventh report therefore replaces the oldest and the queue stays
        // at ten.
        if (mIssues.size() > 9) {
            Issue oldest = null;
            for (Issue i : mIssues) {
                if (oldest == null || i.date.before(oldest.date)) {
                    oldest = i;
                }
            }
            mIssues.remove(oldest);
        }

        mIssues.add(issue);
        uploadIssues();
    }

    /**
     * Renders the full stack trace into a string through a StringWriter.
     */
    private String getStackTrace(Exception e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Logs the exception and then stores "tag / message", the exception message and the stack
     * trace, each on its own line.
     */
    public void addIssue(String tag, String message, Exception e) {
        Log.e(tag, message, e);
        message = tag + " / " + message + "\n" + e.getMessage() + "\n" + getStackTrace(e);
        addIssue(new Issue(message));
    }

    public void addIssue(String tag, String message) {
        Log.e(tag, message);

        message = tag + " / " + message;
        addIssue(new Issue(message));
    }

    /**
     * Synchronized so that the empty and in-progress checks and setting the flag cannot interleave
     * between the timer thread and callers.
     */
    private synchronized void uploadIssues() {
        if (mIssues.size() == 0) {
            Log.d(TAG, "Not uploading issues, because we have none");
            return;
        }

        if (mUploadInProgress) {
            Log.i(TAG, "Upload already in progress. Not starting again.");
            return;
        }

        mUploadInProgress = true;
        // A snapshot is taken so that only the issues actually posted are removed later; issues
        // added during the request stay queued.
        final ArrayList<Issue> issuesToPost = new ArrayList<>(mIssues);
        JSONObject body;
        try {
            body = buildBody(issuesToPost);
        } catch (JSONException e) {
            Log.e(TAG, "Could not process our issues. Removing from queue.", e);
            mIssues.removeAll(issuesToPost);
            return;
        }

        SharedPreferences prefs = Helper.getSharedPreferences(mContext);
        // Falls back to an empty token when no login token is stored.
        String authToken = prefs.getString("login_token", "");
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String bodyStr = body.toString();
        if (bodyStr.isEmpty() || bodyStr.length() < 5) {
            return;
        }

        RequestBody postBody = RequestBody.create(mediaType, bodyStr);
        Request request = new Request.Builder()
                .url(Urls.feedback() + "?token=" + authToken)
                .post(postBody)
                .build();

        // The request runs asynchronously, and the callbacks clear mUploadInProgress on OkHttp's
        // thread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Could not send issues via feedback API", e);
                mUploadInProgress = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int statusCode = response.code();
                String responseStr;
                try {
                    responseStr = response.body().string();
                } catch (IOException e) {
                    // A connection lost while reading ends this upload like onFailure does.
                    mUploadInProgress = false;
                    throw e;
                }
                Log.d(TAG, "HTTP Status: " + statusCode + " Response: " + responseStr);

                boolean success = false;
                // Success requires HTTP 200 and a JSON body with "success" true. Otherwise the
                // issues stay queued for the next timer run.
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(responseStr);
                        success = json.has("success") && json.getBoolean("success");
                    } catch (JSONException je) {
                        Log.w(TAG, "Could not parse JSON response: ", je);
                    }
                }

                if (success) {
                    mIssues.removeAll(issuesToPost);
                }

                mUploadInProgress = false;
            }
        });
    }

    /**
     * Builds a header with app version, build type, device maker, model, OS release and Play
     * services version. One dated block per issue follows, all wrapped as {"text": message}.
     */
    private JSONObject buildBody(ArrayList<Issue> issues) throws JSONException {
        String message = "Bericht über nicht-fatale Fehler\n\n" +
                "----------------------------------\n" +
                "Version: " + BuildConfig.VERSION_NAME + "\n" +
                "Type: " + BuildConfig.BUILD_TYPE + "\n" +
                "Hersteller: " + Build.MANUFACTURER + "\n" +
                "Modell: " + Build.MODEL + "\n" +
                "OS: " + Build.VERSION.RELEASE + "\n" +
                "Google Play: " + Helper.getGooglePlayServicesVersion(mContext) + "\n" +
                "----------------------------------\n\n";

        for (Issue issue : issues) {
            message += "----------------------------------\n" +
                    "Datum: " + issue.date.toString() + "\n" +
                    "Meldung:\n" + issue.message + "\n" +
                    "----------------------------------\n\n";
        }

        JSONObject body = new JSONObject();
        body.put("text", message);
        return body;
    }

}
