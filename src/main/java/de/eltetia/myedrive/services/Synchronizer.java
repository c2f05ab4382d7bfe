/*
 * Brings the local track database and the server into line through a fixed sequence of steps run
 * by sync: check network and token, exchange user settings, delete tracks on the server, upload
 * finished tracks, download the track list, prune local tracks, exchange track types, then fetch
 * missing waypoints and end SoC values. The helpers share state through static fields that sync
 * fills at the start of each run, so they are only meaningful when called from inside sync. Each
 * network or JSON failure is wrapped in a SyncException, which skips all remaining steps. An
 * unauthorized failure posts an UnauthorizedEvent and any other failure is recorded with the
 * IssueManager. Once the preconditions pass, a NetworkSyncDoneEvent follows both a finished run
 * and one ended by a SyncException.
 */
package de.eltetia.myedrive.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.IssueManager;
import de.eltetia.myedrive.Network;
import de.eltetia.myedrive.R;
import de.eltetia.myedrive.UnauthorizedException;
import de.eltetia.myedrive.Urls;
import de.eltetia.myedrive.UserSettingsManager;
import de.eltetia.myedrive.db.DB;
import de.eltetia.myedrive.events.LoginProgressUpdateEvent;
import de.eltetia.myedrive.events.NetworkSyncDoneEvent;
import de.eltetia.myedrive.events.UnauthorizedEvent;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer {

    private static final String TAG = "Synchronizer";
    /**
     * These static fields are overwritten at the start of every sync call and read by the helper
     * methods, so their values belong to the most recent run.
     */
    private static Context mContext;
    private static IssueManager mIssues;
    private static DB mDb;
    private static String mToken;
    /**
     * Read from preferences only after the settings exchange in step 1 succeeds; it stays null
     * when no car is selected, and downloadSocEnds then does nothing.
     */
    private static String currentCarUUID;

    /**
     * Runs a full sync on an AsyncTask background thread without progress events; the caller gets
     * no result or completion signal beyond the events sync posts.
     */
    public static void startFromSyncThread(Context context) {
        class Starter extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                sync(context, false);
                return null;
            }
        }
        new Starter().execute();
    }

    /**
     * Because the method is static synchronized, concurrent callers wait for each other, so two
     * runs never interleave their use of the shared static fields; it always returns null.
     */
    public static synchronized Void sync(Context context, boolean showProgress) {
        try {
            // Every run waits one second before starting; an interrupt only shortens the wait and
            // the run still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // do nothing
        }

        mContext = context.getApplicationContext();
        mDb = DB.getInstance(mContext);
        mIssues = IssueManager.getInstance(mContext);


        SharedPreferences prefs = Helper.getSharedPreferences(mContext);
        // The empty default makes preconditionsAreFine stop the run when no login token was ever
        // stored.
        mToken = prefs.getString("login_token", "");

        Log.d(TAG, "=== STEP 0 ===");
        // This early return happens before any event is posted, so listeners get no
        // NetworkSyncDoneEvent when the network or token check fails.
        if (!preconditionsAreFine()) {
            return null;
        }

        Log.d(TAG, "=== STEP 1 ===");
        try {
            // A settings failure ends the run before any track is touched, but it still posts the
            // done event below.
            downloadUserSettings();
        } catch (SyncException e) {
            if (e.isUnauthorized()) {
                Log.w(TAG, "Auth token seems to be invalid. Request login.");
                EventBus.getDefault().post(new UnauthorizedEvent());
            } else {
                mIssues.addIssue(TAG, "Sync Error occured", e);
            }
            EventBus.getDefault().post(new NetworkSyncDoneEvent());
            return null;
        }

        currentCarUUID = prefs.getString("selected_car", null);

        try {
            Log.d(TAG, "=== STEP 2 ===");
            if (showProgress) {
                // Progress events are posted only when showProgress is true. The
                // background starter passes false.
                EventBus.getDefault().post(new LoginProgressUpdateEvent(R.string.sync_str_1, 5, false));
            }

            // Server-side deletion runs before the track list is downloaded in step 4; each track
            // is removed locally only after the server answers 200.
            List<Track> locallyDeletedTracks = mDb.findTracksByState(Track.State.DELETED, mContext);
            deleteTracksFromTheServer(locallyDeletedTracks);

            Log.d(TAG, "=== STEP 3 ===");
            if (showProgress) {
                EventBus.getDefault().post(new LoginProgressUpdateEvent(R.string.sync_str_2, 5, false));
            }
            uploadNewTrackDataWithType();

            Log.d(TAG, "=== STEP 4 ===");
            if (showProgress) {
                EventBus.getDefault().post(new LoginProgressUpdateEvent(R.string.sync_str_3, 5, false));
            }
            // The local type's state takes priority: when the matching local type is CHANGED or
            // DELETED, the server's type is dropped from the track so that saving it does not
            // overwrite the pending local edit. The match uses TrackType equality through indexOf.
            List<Track> allTracks = downloadAllTrackDataWithType();
            List<TrackType> types = mDb.findTrackTypes(false);
            for (Track track : allTracks) {
                int index = types.indexOf(track.type);
                if (index >= 0) {
                    TrackType type = types.get(index);
                    if (type.state == TrackType.State.CHANGED || type.state == TrackType.State.DELETED) {
                        track.type = null; // sync will be done in step 6, just don't override with servers data
                    }
                }
            }
            mDb.saveTracksWithTypeAndWithoutWaypointsAndSOC(allTracks);

            Log.d(TAG, "=== STEP 5 ===");
            // Takes the list from findTracksByState(RECORDING, true, ...) and deletes every entry
            // that Track equality does not find in the server list. For example, local A, B and C
            // with server A and C deletes B.
            deleteLocalTracksIfNotOnServer(allTracks);

            Log.d(TAG, "=== STEP 6 ===");
            if (showProgress) {
                EventBus.getDefault().post(new LoginProgressUpdateEvent(R.string.sync_str_4, 5, false));
            }
            // Every local type is sent with its inUse flag, and the list the server returns is
            // saved. After that, the local types in DELETED state are removed.
            List<TrackType> newTypes = uploadAndDownloadTrackTypes();
            mDb.saveTrackTypes(newTypes);
            mDb.deleteDeletedTrackTypes();

            Log.d(TAG, "=== STEP 7 ===");
            // Local types missing from the server's answer are passed to deleteTrackTypeIfEmpty
            // instead of being removed outright.
            deleteLocalTrackTypesIfNotOnServer(newTypes);

            // This snapshot is taken before step 8 and already includes the tracks marked SYNCED
            // by the upload in step 3.
            List<Track> myTracks = mDb.findTracksByState(Track.State.SYNCED, mContext);

            Log.d(TAG, "=== STEP 8 ===");
            addMissingWaypointsToTracks(showProgress);

            Log.d(TAG, "=== STEP 9 ===");
            downloadSocEnds(myTracks, showProgress);

        } catch (SyncException e) {
            if (e.isUnauthorized()) {
                Log.w(TAG, "Auth token seems to be invalid. Request login.");
                EventBus.getDefault().post(new UnauthorizedEvent());
            } else {
                mIssues.addIssue(TAG, "Sync Error occured", e);
            }
        }
        EventBus.getDefault().post(new NetworkSyncDoneEvent());

        return null;
    }

    private static void downloadSocEnds(List<Track> myTracks, boolean showProgress) throws SyncException {
        if (currentCarUUID == null) {
            return;
        }

        List<Track> updatedTracks = new ArrayList<>();
        try {
            // A single event object is reused for every track; for 4 tracks the posted states are
            // 0, 0.25, 0.5 and 0.75, and 1 is never reached.
            LoginProgressUpdateEvent updateEvent = new LoginProgressUpdateEvent(R.string.sync_str_6, 1, true);

            for (int index = 0; index < myTracks.size(); index++) {
                Log.d(TAG, "Update consumption for track: " + index);

                if (showProgress) {
                    updateEvent.updateState((float) index / myTracks.size());
                    EventBus.getDefault().post(updateEvent);
                }

                Track track = myTracks.get(index);
                // The negated comparison is true for negative values and for NaN, so both count as
                // a missing end SoC.
                if (!(track.socEnd >= 0)) {
                    // The track's own car is preferred, and the currently selected car is used
                    // only when the track has none.
                    String uuidCar = track.carUUID != null ? track.carUUID : currentCarUUID;
                    String url = Urls.trackConsumptionForCar() + "?uuid=" + track.uuid + "&uuid_car=" + uuidCar + "&token=" + mToken;

                    String response = Network.getWithChecks(url, mToken);
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject consumptionJson = jsonObject.optJSONObject("consumption");
                    // A track whose response has no SoC_ENDE keeps its value and is requested
                    // again on the next sync.
                    if (consumptionJson != null && consumptionJson.has("SoC_ENDE")) {
                        track.socEnd = (float) consumptionJson.getDouble("SoC_ENDE");
                        Log.d(TAG, "New consumption is: " + track.socEnd);
                        updatedTracks.add(track);
                    }
                }

            }

            if (!updatedTracks.isEmpty()) {
                mDb.updateEndSOCs(updatedTracks);
            }

        } catch (IOException | UnauthorizedException | JSONException e) {
            // The values fetched before the failure are kept.
            mDb.updateEndSOCs(updatedTracks);
            // The list saved just above holds only the values fetched before the failure.
            throw new SyncException("Issue while getting the socEnd", e);
        }
    }

    private static void deleteTracksFromTheServer(List<Track> locallyDeletedTracks) throws SyncException {
        // Tracks are deleted one request at a time, and the loop stops at the first failure.
        OkHttpClient client = Network.getOkHttpClient();
        try {
            for (Track track : locallyDeletedTracks) {
                Request request = new Request.Builder()
                        .url(Urls.gpsTracks() + "?uuid=" + track.uuid + "&token=" + mToken).delete()
                        .build();
                Response response = client.newCall(request).execute();
                // The body is closed right away because only the status code is used.
                response.body().close();
                // Only 200 counts as success; any other code throws, and that track and the ones
                // after it keep DELETED state, so the next run tries them again.
                if (response.code() == 200) {
                    mDb.deleteTrack(track);
                } else {
                    throw new SyncException(response);
                }
            }
        } catch (IOException e) {
            throw new SyncException("Issue while deleting track from server", e);
        }
    }

    /**
     * Both checks are local, so the run stops before any request when either one fails.
     */
    private static boolean preconditionsAreFine() {
        if (!Network.connectedToRightNetwork(mContext)) {
            Log.d(TAG, "Not on the right network. Not running sync.");
            return false;
        }
        if (mToken.isEmpty()) {
            Log.d(TAG, "No valid login token found. Not running sync.");
            return false;
        }
        return true;
    }

    @NonNull
    private static List<TrackType> uploadAndDownloadTrackTypes() throws SyncException {
        // Uses the same findTrackTypes(false) query as step 4. inUse is refreshed from the
        // database for each type before it is serialized, so the server receives current usage.
        List<TrackType> types = mDb.findTrackTypes(false);
        JSONArray typesJson = new JSONArray();
        try {
            for (TrackType type : types) {
                type.inUse = mDb.findTrackTypeUsed(type);
                typesJson.put(JsonHelper.trackTypeToJson(type));
            }
        } catch (JSONException e) {
            throw new SyncException("Could not convert TrackType to JSON", e);
        }
        return postTrackTypes(typesJson);
    }

    @NonNull
    private static List<Track> downloadAllTrackDataWithType() throws SyncException {
        List<Track> myTracks = new ArrayList<>();
        // Waypoints are left out of this listing; step 8 fetches them separately for the tracks
        // that lack them.
        String url = Urls.gpsTracks() + "?omit_points=1";
        try {
            String response = Network.getWithChecks(url, mToken, "array");
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() == 0) {
                return myTracks;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonResp = jsonArray.getJSONObject(i);
                Track track = JsonHelper.trackFromJson(jsonResp);
                // A track whose end time is null or the epoch is dropped, so it is also absent
                // from the list that step 5 compares local tracks against.
                if (track.endTime == null || track.endTime.equals(new Date(0))) {
                    Log.d(TAG, "Not adding track, because endTime is 0. Track: " + track.uuid);
                } else {
                    myTracks.add(track);
                }
            }
        } catch (JSONException | IOException | UnauthorizedException e) {
            throw new SyncException("Issue while downloading tracks", e);
        }
        return myTracks;
    }

    private static void addMissingWaypointsToTracks(boolean showProgress) throws SyncException {
        // Only UUIDs come back here, and each one costs a separate request for the full track.
        List<String> tracksWithoutWaypoints = mDb.findTracksWithoutWaypoints();
        List<Track> tracksWithWaypoints = new ArrayList<>();

        LoginProgressUpdateEvent updateEvent = new LoginProgressUpdateEvent(R.string.sync_str_5, 1, true);

        for (int index = 0; index < tracksWithoutWaypoints.size(); index++) {
            if (showProgress) {
                updateEvent.updateState((float) index / tracksWithoutWaypoints.size());
                EventBus.getDefault().post(updateEvent);
            }

            String uuidOfWithout = tracksWithoutWaypoints.get(index);
            try {
                String response = Network.getWithChecks(Urls.gpsTracks() + "?uuid=" + uuidOfWithout, mToken);
                JSONObject jsonObject = new JSONObject(response);
                Track trackWithWaypoints = JsonHelper.trackFromJson(jsonObject);
                tracksWithWaypoints.add(trackWithWaypoints);
            } catch (JSONException | IOException | UnauthorizedException e) {
                // One failed track aborts the whole step, and nothing from this run is inserted,
                // because the insert only happens after the loop.
                throw new SyncException("Issue while dowloading waypoints for track " + uuidOfWithout, e);
            }
        }
        if (!tracksWithWaypoints.isEmpty()) {
            mDb.insertWayPoints(tracksWithWaypoints);
        }
    }

    private static void deleteLocalTracksIfNotOnServer(List<Track> allTracks) {
        if (allTracks == null) {
            return;  // Only sync if we got positive answer from server
        }
        List<Track> localTracks = mDb.findTracksByState(Track.State.RECORDING, true, mContext);
        for (Track serverTrack : allTracks) {
            localTracks.remove(serverTrack);
        }
        for (Track localTrack : localTracks) {
            mDb.deleteTrack(localTrack);
        }
    }

    private static void deleteLocalTrackTypesIfNotOnServer(List<TrackType> newTypes) {
        if (newTypes == null) {
            return;  // Only sync if we got positive answer from server
        }

        List<TrackType> localTypes = mDb.findTrackTypes(true);

        for (TrackType type : newTypes) {
            localTypes.remove(type);
        }
        for (TrackType localType : localTypes) {
            mDb.deleteTrackTypeIfEmpty(localType);
        }
    }

    private static double postTrackAndReturnChargeDiff(JSONObject trackJson, String trackCarUuid, boolean waypointsUploaded) throws SyncException {
        SharedPreferences prefs = Helper.getSharedPreferences(mContext);
        // An empty car UUID is treated like a missing one and replaced by the selected car, or by
        // an empty string when no car is selected.
        String carUuid = trackCarUuid != null && !trackCarUuid.isEmpty() ? trackCarUuid : null;
        if (carUuid == null) {
            carUuid = prefs.getString("selected_car", "");
            Log.w(TAG, "Using current car for calculation because the track is missing the carUuid");
        }
        // The charge stored in preferences, default 1, is both sent as soc_start and used as the
        // base for the difference.
        float startSoc = prefs.getFloat("charge_soc", 1f);
        String urlParam = "?create_if_not_exists=true&token=" + mToken;
        // soc_start is sent only when none of the track's waypoints have been uploaded yet.
        if (!waypointsUploaded) {
            urlParam += "&soc_start=" + startSoc;
        }
        String url = Urls.appendGpsTrack() + urlParam;

        try {
            trackJson.put("uuid_car", carUuid);
            double chargeDiff = 0;

            // Two requests are made when points are present. The first appends the points and
            // returns the new charge, and the difference is startSoc minus that charge; for
            // example 0.8 − 0.65 gives 0.15. The points are then removed, so the second post
            // carries only the track metadata.
            if (trackJson.has("points")) {
                String response = Network.postWithChecks(url, mToken, trackJson.toString());
                double newCharge = new JSONObject(response).getDouble("charge");
                chargeDiff = startSoc - newCharge;
                trackJson.remove("points");
            }

            // The waypoint status is written locally before the metadata post, so it is already
            // set even if that post then fails.
            mDb.updateWaypointStatus(true, trackJson.getString("uuid"));
            Network.postWithChecks(Urls.gpsTracks(), mToken, trackJson.toString(), "empty");

            // A charge that rose, such as 0.8 to 0.85 giving −0.05, is clamped to 0, so it never
            // raises the stored charge.
            if (chargeDiff < 0) {
                Log.w(TAG, "ChargDiff is < 0, this should not happen. Corrected to 0");
                chargeDiff = 0.0d;
            }

            return chargeDiff;
        } catch (IOException | JSONException | UnauthorizedException e) {
            throw new SyncException(e);
        }
    }

    @NonNull
    private static List<TrackType> postTrackTypes(JSONArray typesJson) throws
            SyncException {
        List<TrackType> newTypes = new ArrayList<>();
        String url = Urls.drivingRoutes();
        SharedPreferences prefs = Helper.getSharedPreferences(mContext);
        // The token is read from preferences again here instead of using mToken.
        String token = prefs.getString("login_token", "");

        try {
            String response = Network.postWithChecks(url, token, typesJson.toString(), "array");
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TrackType trackType = JsonHelper.trackTypeFromJson(jsonObject);
                newTypes.add(trackType);
            }
        } catch (JSONException | IOException | UnauthorizedException e) {
            throw new SyncException("Issue while calling " + url, e);
        }
        return newTypes;
    }

    private static void uploadNewTrackDataWithType() throws SyncException {
        // Only tracks in FINISHED state are uploaded, and each one becomes SYNCED after a
        // successful upload.
        List<Track> finishedTracks = mDb.findTracksByState(Track.State.FINISHED, mContext);
        if (finishedTracks.size() > 0) {
            Log.d(TAG, "Tracks to upload: " + finishedTracks.size());
        } else {
            Log.d(TAG, "No tracks to upload");
            return;
        }

        double totalChargeDiff = 0;

        // A failure on one track stops the loop; tracks uploaded before it are already saved as
        // SYNCED, but their charge differences are never subtracted, because preferences are only
        // written after the loop.
        for (Track finishedTrack : finishedTracks) {
            try {
                JSONObject serializedTrack = JsonHelper.trackToJson(finishedTrack, mDb.findWayPoints(finishedTrack, true));
                addDeviceInformation(serializedTrack);
                Log.d(TAG, "JSON ready: " + serializedTrack);
                // The charge differences are summed and subtracted once after the loop; within a
                // run, each call reads the same stored charge as its start value.
                double chargeDiff = postTrackAndReturnChargeDiff(serializedTrack, finishedTrack.carUUID, mDb.isAnyWaypointUploaded(finishedTrack));
                Log.d(TAG, "Upload was good. Mark track as synced. ChargeDiff is: " + chargeDiff);
                totalChargeDiff += chargeDiff;
                finishedTrack.state = Track.State.SYNCED;
                mDb.saveTrack(finishedTrack);
            } catch (JSONException e) {
                throw new SyncException("Could not convert track to JSON", e);
            }
        }

        Log.w(TAG, "Total charge diff: " + totalChargeDiff);

        SharedPreferences prefs = Helper.getSharedPreferences(mContext);
        float oldCharge = prefs.getFloat("charge_soc", 1f);
        // The summed difference is subtracted and the result is floored at 0; for example 0.9 −
        // 0.15 − 0.1 gives 0.65, and 0.1 − 0.3 gives 0.
        oldCharge = (float) Math.max(oldCharge - totalChargeDiff, 0);
        // dirty_charge is cleared together with the new charge in a single asynchronous apply.
        prefs.edit().putFloat("charge_soc", oldCharge).putBoolean("dirty_charge", false).apply();

        if (totalChargeDiff > 0.1) {
            Log.w(TAG, "Charge has been changed by " + totalChargeDiff + " show notification!");
        }
    }

    private static void addDeviceInformation(JSONObject serializedTrack) throws SyncException {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        String googlePlay = Helper.getGooglePlayServicesVersion(mContext);

        try {
            JSONObject properties = new JSONObject();
            // An existing properties object is extended in place so that its keys are kept; a new
            // one is created only when the track has none.
            if (serializedTrack.has("properties")) {
                properties = serializedTrack.getJSONObject("properties");
            }
            properties.put("build_version", "2.3.0");
            properties.put("build_type", "release");
            properties.put("dev_manufacturer", manufacturer);
            properties.put("dev_model", model);
            properties.put("dev_os", androidVersion);
            properties.put("dev_google_play", googlePlay);
            serializedTrack.put("properties", properties);
        } catch (JSONException e) {
            throw new SyncException("Could not add device information", e);
        }
    }

    private static void downloadUserSettings() throws SyncException {
        UserSettingsManager settingsManager = UserSettingsManager.getInstance(mContext);
        try {
            // Only the local changes are sent, and the merged settings the server returns replace
            // the local data.
            String diff = settingsManager.getLocalDiff().toString();
            Log.d(TAG, "SENDING: " + diff);
            String merged = Network.postWithChecks(Urls.userSettings(), mToken, diff);
            Log.d(TAG, "RECEIVING: " + merged);
            settingsManager.updateLocalData(merged);
        } catch (IOException | UnauthorizedException | JSONException e) {
            throw new SyncException("Issue while uploading user settings", e);
        }
    }
}
