/*
 * Records a driving track as an Android service driven by start, stop, abort, pause and resume
 * intents, keeping the recording state in static flags that other code can read. Fused location
 * results are filtered in a callback, extend the track distance, are stored as waypoints and are
 * buffered in memory. A timer thread periodically posts that buffer as JSON to the server and
 * broadcasts the returned charge and range over EventBus. A second timer fetches charging stations
 * around the last accepted location and publishes them, with nearby home and work stations, in
 * static lists. The send timer starts only after the location request succeeds and stops when its
 * removal completes.
 */
package de.eltetia.myedrive.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import de.eltetia.myedrive.Constants;
import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.IssueManager;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.PrivateStationManager;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.LocationChangedEvent;
import de.eltetia.myedrive.events.RealtimeDataChangedEvent;
import de.eltetia.myedrive.events.UnauthorizedEvent;
import de.eltetia.myedrive.models.ChargingStation;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;
import de.eltetia.myedrive.ui.activities.RecordTrackActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingService extends Service {

    /**
     * Last accepted fix, read by the station check on another thread. It is reset to null on every
     * start or resume, so the first fix afterwards has no previous point.
     */
    public static Location mCurrentLocation;

    /**
     * Replaced as a whole by each station check rather than filled in place; only startRecording
     * clears it.
     */
    public static List<ChargingStation> mCurrentStations = new ArrayList<>();
    /**
     * UUIDs of every station seen since the track started, without duplicates; cleared only when a
     * new track starts.
     */
    public static List<String> mStationUUIDs = new ArrayList<>();
    private final String TAG = getClass().getSimpleName();
    private static final int NOTIFICATION_ID = 0;

    /**
     * Built once by getLocationRequest and shared by all instances.
     */
    private static LocationRequest locationRequest;

    private DB mDb;

    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mLocationClient;
    /**
     * Set true only after the location request succeeds and false only after its removal
     * completes.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * Number of coming location results to discard; set to 2 on each start of updates.
     */
    private int mLocationsToSkip;
    /**
     * False for a new track; after the first successful upload, soc_start is no longer sent.
     */
    private boolean mDataUploaded;
    /**
     * Accepted locations not yet uploaded. The main-thread callback and the timer thread both use
     * it through the synchronized helpers below.
     */
    private ArrayList<Location> mLocationsToSend = new ArrayList<>();

    public static boolean isRunning;
    public static boolean isPaused;

    private Track mTrack;

    /**
     * One timer thread for the whole service life; only its tasks are replaced, and the timer
     * itself is cancelled in onDestroy.
     */
    private Timer mSendLocationsTimer = new Timer("SendLocationsTimer");
    private TimerTask mSendLocationsTask = null;

    /**
     * A new Timer is made on each start because a cancelled Timer cannot schedule tasks again.
     */
    private Timer stationTimer;

    /**
     * Asks for high-accuracy fixes every 1000 ms; setting the fastest interval to the same value
     * keeps delivery to at most one result per second.
     */
    public static LocationRequest getLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return locationRequest;
    }

    public TrackingService() {
        Log.d(TAG, "Constructor");


    }

    @Override
    public void onCreate() {
        Log.d(TAG, "TrackingService onCreate");

        mRequestingLocationUpdates = false;

        mLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Runs on the looper given in startLocationUpdates and does the whole per-fix pipeline:
        // filter, distance, event, local save, upload buffer.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Results that arrive after a stop or abort, when no track exists, are ignored.
                if (mTrack == null) {

                    return;
                }

                if (mLocationsToSkip > 0) {
                    Log.d(TAG, "Skipping initial location change to increase accuracy");
                    mLocationsToSkip--;
                    return;
                }

                Location loc = locationResult.getLastLocation();
                // Fixes less accurate than 30 m are dropped without touching mCurrentLocation, so
                // the distance is measured from the last accepted point. For example, a 45 m fix
                // is skipped and a 12 m fix is used.
                if (loc.getAccuracy() > 30) {
                    return;
                }
                // Must run before mCurrentLocation is replaced, because it needs the previous
                // point.
                DistanceHelper.updateDistanceNew(mTrack, loc, mCurrentLocation);
                mCurrentLocation = loc;
                // Speed comes in m/s and is sent in km/h: 10 m/s times 3.6 gives 36 km/h.
                EventBus.getDefault().post(new LocationChangedEvent(3.6f * mCurrentLocation.getSpeed(), mTrack.getDistance()));

                WayPoint newWaypoint = new WayPoint(mTrack, mCurrentLocation);
                // Each accepted fix is stored locally, and also buffered for upload even when live
                // tracking is off.
                mDb.saveWayPoint(newWaypoint);
                addLocationToSend(mCurrentLocation);
            }
        };

        mDb = DB.getInstance(this);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Without fine-location permission nothing starts: no updates and no send timer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationsToSkip = 2;
            mCurrentLocation = null;
            // Looper.myLooper() delivers results on the calling thread; it is called from
            // onStartCommand, which runs on the main thread.
            mLocationClient.requestLocationUpdates(getLocationRequest(), mLocationCallback, Looper.myLooper()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    mRequestingLocationUpdates = true;
                    startSendLocationTimer();
                }
            });
        } else {
            Log.w(TAG, "No permission to get fine location");
        }
    }

    /**
     * Timers and the buffer are reset in the completion listener. Buffered points lost there stay
     * stored in the database.
     */
    private void stopLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        mLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                mRequestingLocationUpdates = false;
                stopSendLocationTimer();
                clearLocationsToSend();
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() called");

        // After a process death a sticky service is recreated with a null intent. The new instance
        // has no track, so only an issue is recorded.
        if (intent == null) {
            IssueManager.getInstance(this).addIssue("Re-started TrackingService without intent because the main process has been crashed (or exited) // flags: " + flags + " startId: " + startId + " Tracking isRunning: " + isRunning);
            return START_STICKY;
        }

        String action = intent.getStringExtra("action");
        TrackType trackType = (TrackType) intent.getSerializableExtra("track_type");
        // Only an existing track gets the type; on a first start mTrack is still null here, so the
        // type is not applied.
        if (trackType != null && mTrack != null) {
            mTrack.type = trackType;
        }
        switch (action) {
            case "start":
                startRecording();
                break;
            case "stop":
                stopRecording();
                break;
            case "abort":
                abortRecording();
                break;
            case "pause":
                pauseRecording();
                break;
            case "resume":
                resumeRecording();
                break;
        }

        // START_STICKY makes the system recreate the service after it is killed, which leads to
        // the null-intent case above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "TrackingService has been destroyed");

        // Location updates and both timers stop here. The track is neither finished nor deleted.
        stopLocationUpdates();
        stopUpdateChargingStations();
        mSendLocationsTimer.cancel();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task finishes the track the same way a stop action does.
        stopRecording();
    }

    private void startRecording() {
        isRunning = true;
        Log.i(TAG, "startRecording()");
        // The service enters the foreground before any other step; this also happens when the call
        // turns into a resume.
        startForeground(42, createNotification());
        isPaused = false;

        // A second start while a track exists acts as a resume and keeps the current track.
        if (mTrack != null) {
            Log.w(TAG, "Recording already in progress. Resuming.");
            resumeRecording();
            return;
        }

        mDataUploaded = false;

        mTrack = new Track();
        mTrack.startTime = new Date();
        mTrack.state = Track.State.RECORDING;
        SharedPreferences prefs = Helper.getSharedPreferences(this);
        // The car may be null if none is selected; uploads also read the car directly and skip
        // when it is empty.
        mTrack.carUUID = prefs.getString("selected_car", null);
        // The track is saved before updates start, so every waypoint refers to a stored track.
        mDb.saveTrack(mTrack);

        mStationUUIDs.clear();
        mCurrentStations.clear();
        startUpdateChargingStations();
        startLocationUpdates();
    }

    private void stopRecording() {
        isRunning = false;
        Log.i(TAG, "stopRecording()");

        // The removal is asynchronous, so the send timer and buffer are cleared only after it
        // completes.
        stopLocationUpdates();
        isPaused = false;

        if (mTrack != null) {
            mTrack.endTime = new Date();
            mTrack.state = Track.State.FINISHED;
            mDb.saveTrack(mTrack);

            // A track that received no waypoints is deleted, not kept as an empty finished track.
            if (mDb.findWayPointCount(mTrack) == 0) {
                mDb.deleteTrack(mTrack);
            }

            mTrack = null;
        }

        stopUpdateChargingStations();

        stopForeground(true);

    }

    private void abortRecording() {
        isRunning = false;
        Log.i(TAG, "abortRecording()");

        stopLocationUpdates();
        isPaused = false;

        // Unlike stop, the track is deleted whatever it holds.
        if (mTrack != null) {
            mDb.deleteTrack(mTrack);
            mTrack = null;
        }

        stopUpdateChargingStations();
        stopForeground(true);

    }

    /**
     * isRunning stays true so the UI still sees an active recording. The track is kept, and the
     * send timer stops through stopLocationUpdates.
     */
    private void pauseRecording() {
        isRunning = true;

        Log.i(TAG, "pauseRecording()");

        stopLocationUpdates();
        stopUpdateChargingStations();
        isPaused = true;
    }

    private void resumeRecording() {
        isRunning = true;

        Log.i(TAG, "resumeRecording");

        startLocationUpdates();
        startUpdateChargingStations();

        isPaused = false;

    }

    /**
     * Runs on mSendLocationsTimer's thread; a tick after a stop does nothing because isRunning is
     * false.
     */
    private class SendRealtimeDataTask extends TimerTask {
        @Override
        public void run() {
            if(isRunning)
            sendLocationsForRealtimeAnalysis();
        }
    }

    private void startSendLocationTimer() {
        Log.d(TAG, "try to start Server updates ");
        // The preference defaults to true, so live upload is on unless turned off.
        if (!Helper.getSharedPreferences(getBaseContext()).getBoolean("live_tracking", true))
            return;
        Log.d(TAG, "Start Server updates");
        // A second start or a resume while updates run replaces the task instead of adding one.
        stopSendLocationTimer();
        mSendLocationsTask = new SendRealtimeDataTask();
        mSendLocationsTimer.schedule(mSendLocationsTask, Constants.TIMER_REALTIME_TRACKING_INITIAL, Constants.TIMER_REALTIME_TRACKING_INTERVALL);
    }

    private void stopSendLocationTimer() {
        if (mSendLocationsTask != null) {
            mSendLocationsTask.cancel();
            mSendLocationsTask = null;
        }
        // purge drops cancelled tasks from the timer queue.
        mSendLocationsTimer.purge();
    }

    private synchronized void clearLocationsToSend() {
        mLocationsToSend.clear();
    }

    private synchronized void addLocationToSend(Location location) {
        mLocationsToSend.add(location);
    }

    /**
     * Wraps the buffered locations as waypoints of the current track.
     */
    private synchronized ArrayList<WayPoint> getWaypointsToSend() {
        ArrayList<WayPoint> pathToSend = new ArrayList<>(mLocationsToSend.size());
        for (Location loc : mLocationsToSend) {
            pathToSend.add(new WayPoint(mTrack, loc));
        }
        return pathToSend;
    }

    /**
     * Runs on the timer thread with blocking network calls. The buffer is only cleared after a
     * successful send, so after failures the next tick sends everything gathered since then.
     */
    private void sendLocationsForRealtimeAnalysis(){
        Log.d(TAG, "Send Server updates");
        if (mLocationsToSend.size() < 1)
            return;


        if (mTrack == null || mTrack.uuid == null || mDb == null)
            return;

        SharedPreferences prefs = Helper.getSharedPreferences(getBaseContext());

        String carUUID = prefs.getString("selected_car", "");

        // With no car selected nothing is sent, and the buffer keeps growing.
        if (carUUID.isEmpty()) {
            return;
        }
        // Pending charge data is synchronised before the track is sent.
        syncIfChargeDirty();
        ArrayList<WayPoint> pathToSend = getWaypointsToSend();
        try {
            JSONObject track = JsonHelper.trackToJson(mTrack, pathToSend);
            track.put("uuid_car", carUUID);
            Log.i(TAG, "Sending waypoints: " + pathToSend.size());
            boolean sendSucc = sendTrackToServer(track);
            if(sendSucc){
                // Marks the track's stored waypoints as uploaded, then empties the buffer.
                mDb.updateWaypointStatus(true, mTrack.uuid);
                clearLocationsToSend();
            }else
                EventBus.getDefault().post(new RealtimeDataChangedEvent(-1, -1));
        } catch (JSONException | NullPointerException exception) {
            // A JSON or null-pointer error is recorded as an issue and the buffer is kept for the
            // next tick.
            IssueManager.getInstance(this).addIssue(TAG, "Issue with real-time data", exception);
        }
    }

    private void syncIfChargeDirty() {
        boolean dirtyCharge = Helper.getSharedPreferences(this).getBoolean("dirty_charge", false);
        if(dirtyCharge)
              Synchronizer.sync(this, false);
    }

    /**
     * Returns true only if the POST succeeded and the response held both charge and range. A
     * JSONException from the response is passed on to the caller.
     */
    private boolean sendTrackToServer(JSONObject track) throws JSONException {
        if (!Network.connectedToRightNetwork(getBaseContext())) {
            Log.d(TAG, "Not connected to the right network. Doing nothing");
            return false;
        }
        Log.i(TAG, "Sending real time data to server.");
        SharedPreferences prefs = Helper.getSharedPreferences(getBaseContext());
        String token = prefs.getString("login_token", "");
        // Defaults to 1.0 when no charge has been stored yet.
        float startSoc = prefs.getFloat("charge_soc", 1.0f);
        String url = Urls.appendGpsTrack() + "?create_if_not_exists=true&token=" + token;
        // The start charge goes only with the first upload of a track.
        if (!mDataUploaded) {
            Log.i(TAG, "Setting current battery level (charge) on server");
            url += "&soc_start=" + startSoc;
        }
        try {
            String resp = Network.postWithChecks(url, token, track.toString());
            JSONObject json = new JSONObject(resp);
            // Set before the fields are read, so a response without charge or range still stops
            // soc_start from being sent again.
            mDataUploaded = true;

            double charge = json.getDouble("charge");
            // charge is a fraction: 0.734 becomes 73 percent.
            int chargePercent = (int) Math.round(charge * 100.0);
            // Integer division by 1000: 12345 becomes 12.
            int range = json.getInt("range") / 1000;
            EventBus.getDefault().post(new RealtimeDataChangedEvent(chargePercent, range));

            Log.i(TAG, "---------------------" + (startSoc - charge) + " SOC");

            // The returned charge replaces the stored value, so the next track's soc_start starts
            // from it.
            prefs.edit().putFloat("charge_soc", (float) charge)
                    .putLong("charge_last_update", Helper.getUnixTimestamp()).apply();
            return true;

        } catch (UnauthorizedException ex) {
            EventBus.getDefault().post(new UnauthorizedEvent());
        } catch (IOException ex) {
            Log.w(TAG, "Some issue while uploading real time data. Exception: " + ex.getMessage());
        }
        return false;
    }

    private void startUpdateChargingStations() {
        stopUpdateChargingStations();

        stationTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                new AsyncStationCheck().execute();
            }
        };
        // First check after 10 s, then every 120 s; each tick starts a new AsyncStationCheck.
        stationTimer.schedule(task, 10000, 120000);
    }

    private class AsyncStationCheck extends AsyncTask<Void, Void, Void> {
        /**
         * Filled here and published at the end, so readers on other threads never see it change.
         * After a failure only private stations in range remain. mStationUUIDs is not cleared and
         * keeps growing during the track.
         */
        private final List<ChargingStation> mStations = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // Read once, because a resume on the main thread may clear the field meanwhile.
            final Location location = mCurrentLocation;
            if (location == null) {
                return null;
            }

            final OkHttpClient client = Network.getOkHttpClient();
            final String latitude = String.valueOf(location.getLatitude());
            final String longitude = String.valueOf(location.getLongitude());

            // Uses the same 5000 radius as the private-station checks below.
            Request request = new Request.Builder()
                    .url(Urls.chargingStations() + "?lat=" + latitude + "&lon=" + longitude + "&radius=5000")
                    .build();

            try {
                Response response = client.newCall(request).execute();

                // On 200 the body is read through string(), which closes it; other codes close it
                // explicitly.
                if (response.code() == 200) {
                    JSONObject json = new JSONObject(response.body().string());

                    JSONArray stationsJson = json.optJSONArray("data");

                    if (stationsJson != null) {
                        // If a station fails to parse midway, the stations added so far are kept.
                        for (int i = 0, len = stationsJson.length(); i < len; i++) {
                            JSONObject stationJson = stationsJson.getJSONObject(i);
                            ChargingStation station = new ChargingStation(stationJson);
                            addStation(station);
                        }
                    }
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Home and work stations are added even after a failed server request, so these
            // private stations still appear.
            SharedPreferences prefs = Helper.getSharedPreferences(getBaseContext());

            // get home station
            ChargingStation homeStation = PrivateStationManager.getHomeStation(prefs);
            if (homeStation != null && homeStation.distanceTo(location) <= 5000) {
                addStation(homeStation);
            }

            // get work station
            ChargingStation workStation = PrivateStationManager.getWorkStation(prefs);
            if (workStation != null && workStation.distanceTo(location) <= 5000) {
                addStation(workStation);
            }

            mCurrentStations = mStations;
            return null;
        }

        /**
         * The station list may hold the same station twice, for example a home station also
         * returned by the server, but its UUID is recorded once.
         */
        private void addStation(ChargingStation station) {
            mStations.add(station);
            if (!mStationUUIDs.contains(station.getUuid())) {
                mStationUUIDs.add(station.getUuid());
            }
        }
    }

    /**
     * Cancel stops future ticks only; a check already running still finishes and publishes.
     */
    private void stopUpdateChargingStations() {
        if (stationTimer != null) {
            stationTimer.cancel();
            stationTimer.purge();
        }
    }

    private Notification createNotification() {
        final Intent recordIntent = new Intent(this, RecordTrackActivity.class);
        // SINGLE_TOP reuses an activity that is already on top instead of opening another.
        recordIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(RecordTrackActivity.class);
        stackBuilder.addNextIntent(recordIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_titel))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(pendingIntent)
                .setColor(getResources().getColor(R.color.systemColorPrimary))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large))
                .build();

        // Together these flags make the notification ongoing and not removable by clearing
        // notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }
}
