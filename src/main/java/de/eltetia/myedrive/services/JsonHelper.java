/*
 * Converts tracks and their route types to and from the JSON used for syncing, and back.
 * trackToJson builds a track object in one of two layouts depending on whether the route is
 * GPS-based: either a "points" array or start and destination entries under "properties".
 * trackFromJson reads either layout back into a Track marked SYNCED. It delegates way points to
 * wayPointsFromJson and getWayPoint, and the "DrivingRoute" object to trackTypeFromJson. Dates
 * pass through date2iso when written and dateFromIso when read; both fall back to the epoch rather
 * than failing.
 */
package de.eltetia.myedrive.services;

import android.location.Location;
import android.util.Log;

import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackRoute;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON from a {@link Track} with all of its {@link WayPoint}s and vice versa.
 *
 */
public class JsonHelper {
    private static final String TAG = "JsonHelper";

    /**
     * For a non-GPS route, the route writes its own fields into "properties" first, and start and
     * destination are added only when exactly two way points are given. For a GPS route with way
     * points, every point goes into "points" instead. A missing end time is omitted, and a missing
     * or empty type leaves out "DrivingRoute".
     */
    public static JSONObject trackToJson(Track track, List<WayPoint> wayPoints)
            throws JSONException {
        JSONObject json = new JSONObject();

        json.put("uuid", track.uuid);
        json.put("time_start", date2iso(track.startTime));

        if (track.endTime != null) {
            json.put("time_end", date2iso(track.endTime));
        }

        JSONObject properties = new JSONObject();
        properties.put("distance", track.getDistance());

        if (!track.route.isGPS()) {
            track.route.inputData(properties);
            if (wayPoints.size() == 2) {
                JSONObject wayPoint = new JSONObject();
                wayPoint.put("lat", wayPoints.get(0).latitude);
                wayPoint.put("lon", wayPoints.get(0).longitude);
                wayPoint.put("address", wayPoints.get(0).address);
                properties.put("location_start", wayPoint);

                wayPoint = new JSONObject();
                wayPoint.put("lat", wayPoints.get(1).latitude);
                wayPoint.put("lon", wayPoints.get(1).longitude);
                wayPoint.put("address", wayPoints.get(1).address);
                properties.put("location_dest", wayPoint);
            }
        }

        properties.put("car_uuid", track.carUUID);
        json.put("properties", properties);

        if (track.route.isGPS() && !wayPoints.isEmpty()) {
            JSONArray array = new JSONArray();

            for (WayPoint wayPoint : wayPoints) {
                JSONObject wayPointJson = new JSONObject();
                wayPointJson.put("lat", wayPoint.latitude);
                wayPointJson.put("lon", wayPoint.longitude);
                // Way point times are milliseconds but are sent as decimal seconds, e.g. 1500
                // becomes 1.5.
                wayPointJson.put("time", BigDecimal.valueOf(wayPoint.timeStamp / 1000.0));
                wayPointJson.put("alt", wayPoint.altitude);
                wayPointJson.put("v_car", wayPoint.speed);
                wayPointJson.put("accu", wayPoint.accuracy);

                array.put(wayPointJson);
            }

            json.put("points", array);
        }

        if (track.type != null && !track.type.isEmpty) {
            json.put("DrivingRoute", trackTypeToJson(track.type));
        }

        return json;
    }

    /**
     * The "points" array and the start and destination pair are both read when present, so way
     * points from both can end up in one list, points first. The route, car and distance are only
     * set when "properties" is an object.
     */
    public static Track trackFromJson(JSONObject json) throws JSONException {
        Track track = new Track();

        track.uuid = json.getString("uuid");
        track.startTime = dateFromIso(json.getString("time_start"));
        track.endTime = dateFromIso(json.getString("time_end"));
        track.state = Track.State.SYNCED;

        if (json.optJSONObject("DrivingRoute") != null) {
            track.type = trackTypeFromJson(json.getJSONObject("DrivingRoute"));
        }

        if (json.has("points")) {
            JSONArray jsonWayPoints = json.optJSONArray("points");

            if (jsonWayPoints != null) {
                track.wayPoints = wayPointsFromJson(jsonWayPoints, track);
            }
        }

        if (json.has("properties") && json.get("properties") instanceof JSONObject) {
            JSONObject properties = json.getJSONObject("properties");

            if (properties.has("car_uuid")) {
                track.carUUID = properties.getString("car_uuid");
            }

            track.route = new TrackRoute(properties);

            if (properties.has("location_start") && properties.has("location_dest")) {
                if (track.wayPoints == null) {
                    track.wayPoints = new ArrayList<>();
                }

                // Start is added before destination, which matches the two-element order
                // trackToJson expects.
                track.wayPoints.add(getWayPoint(properties.getJSONObject("location_start"), track));
                track.wayPoints.add(getWayPoint(properties.getJSONObject("location_dest"), track));
            }

            // A fractional distance is rounded to the nearest whole number, e.g. 12.6 becomes 13,
            // and a missing one becomes 0.
            track.setDistance((int) Math.round(properties.optDouble("distance", 0)));
        }

        return track;
    }

    /**
     * Builds a way point from bare coordinates only. A missing address becomes an empty string,
     * and it is flagged as uploaded because it came from the server.
     */
    private static WayPoint getWayPoint(JSONObject json, Track track)
            throws JSONException {
        Location location = new Location("gps");
        location.setLatitude(json.getDouble("lat"));
        location.setLongitude(json.getDouble("lon"));

        WayPoint wayPoint = new WayPoint(track, location);

        wayPoint.address = json.optString("address");
        wayPoint.uploaded = true;

        return wayPoint;
    }

    public static JSONObject trackTypeToJson(TrackType type) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject frequency = new JSONObject();
        frequency.put("frequency_factor", type.frequencyFactor);
        frequency.put("frequency_multiplier", type.frequencyMultiplier.getValue());
        frequency.put("back_and_forth", type.backAndForth);

        json.put("uuid", type.uuid);
        json.put("name", type.name);
        json.put("frequency", frequency);
        json.put("sync_status", type.state.toString());
        json.put("in_use", type.inUse);
        json.put("edited_at", date2iso(type.lastEdited));

        return json;
    }

    /**
     * Out-of-range values are replaced rather than rejected, so the parse only fails when uuid,
     * name or the frequency object is absent.
     */
    public static TrackType trackTypeFromJson(JSONObject json) throws JSONException {
        String uuid = json.getString("uuid");
        String name = json.getString("name");

        JSONObject frequency = json.getJSONObject("frequency");

        // An unknown multiplier code makes fromInt return null, which is replaced by YEARLY. A
        // missing code defaults to 1.
        int multiplier = frequency.optInt("frequency_multiplier", 1);
        FrequencyMultiplier frequencyMultiplier = FrequencyMultiplier.fromInt(multiplier);

        if (frequencyMultiplier == null) {
            Log.w(TAG, "Invalid value for frequency_multiplier. Assuming YEARLY (1). WAS: " +
                    multiplier);
            frequencyMultiplier = FrequencyMultiplier.YEARLY;
        }

        int factor = frequency.optInt("frequency_factor", 1);
        // Only the upper bound is enforced, e.g. 75 becomes 59, while zero or negative factors
        // pass through unchanged.
        if (factor > 59) {
            Log.w(TAG, "Clamping frequency_factor to 59. Was: " + factor);
            factor = 59;
        }

        boolean backAndForth = frequency.optBoolean("back_and_forth", false);

        String editedAtText = json.optString("edited_at");
        // Without an "edited_at" value, the edit time defaults to the moment of parsing.
        Date editedAt = new Date();

        if (!editedAtText.isEmpty()) {
            editedAt = dateFromIso(editedAtText);
        }

        // The quality stays at -1 when "_track_quality" is absent, and becomes 0 when that object
        // exists but has no "Q".
        float quality = -1;

        JSONObject jsonQuality = json.optJSONObject("_track_quality");

        if (jsonQuality != null) {
            quality = (float) jsonQuality.optDouble("Q", 0);
        }

        return new TrackType(
                uuid, name, frequencyMultiplier, factor, backAndForth, TrackType.State.UNMODIFIED, editedAt,
                quality
        );
    }

    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than the array.
     * Missing numeric fields become NaN through optDouble.
     */
    private static List<WayPoint> wayPointsFromJson(JSONArray jsonWayPoints, Track track) {
        int length = jsonWayPoints.length();
        List<WayPoint> wayPoints = new ArrayList<>(length);

        for (int i = 0; i < length; ++i) {
            JSONObject jsonWayPoint = jsonWayPoints.optJSONObject(i);

            if (jsonWayPoint != null) {
                WayPoint wayPoint = new WayPoint();
                wayPoint.track = track;
                wayPoint.latitude = jsonWayPoint.optDouble("lat");
                wayPoint.longitude = jsonWayPoint.optDouble("lon");
                // Server times are seconds, converted to milliseconds, e.g. 2.25 becomes 2250.
                wayPoint.timeStamp = (long) (jsonWayPoint.optDouble("time") * 1000);
                wayPoint.altitude = jsonWayPoint.optDouble("alt");
                wayPoint.speed = (float) jsonWayPoint.optDouble("v_car");
                wayPoint.accuracy = (float) jsonWayPoint.optDouble("accu");
                wayPoint.uploaded = true;

                wayPoints.add(wayPoint);
            }
        }

        return wayPoints;
    }

    /**
     * A null date is written as the epoch. A fresh formatter per call means no SimpleDateFormat
     * instance is shared between callers.
     */
    private static String date2iso(Date date) {
        if (date == null) {
            date = new Date(0);
        }

        DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(date);
    }

    /**
     * Text that does not match the pattern yields the epoch instead of an exception.
     */
    private static Date dateFromIso(String dateIso) {
        DateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

        Date date;

        try {
            date = iso.parse(dateIso);
        } catch (ParseException e) {
            date = new Date(0);
        }

        return date;
    }
}
