package de.eltetia.myedrive.services;

import android.location.Location;

import de.eltetia.myedrive.Helper;
import de.eltetia.myedrive.models.Track;

/**
 * Calculating the distance.
 *
 */
public class DistanceHelper {
    /**
     * Update the distance of given track. Checks whether to increment the
     * distance at all and if so then it increments the distance by distance difference of provided
     * current gps location and last known gps location.
     *
     * @param track    Track to update the distance.
     * @param current  Current position and speed.
     * @param lastGood The last known position, which (probably) has been accurate enough or
     *                 applicated for depression of measurement failures.
     * @return {@code Location} that has been recognized accurate enough.
     */
    public static Location updateDistanceOld(
            Track track, Location current, Location lastGood
    ) {
        // Only add location if accuracy is sufficient and ...
        if (current.getAccuracy() > 30) {
            // Accuracy is a radius in metres. A fix worse than 30 m is dropped and lastGood stays
            // the reference point, so the imprecise fix never becomes the base for the next
            // distance.
            return lastGood;
        } else {
            // On the first accurate fix there is no reference yet, so nothing is added and current
            // becomes the reference.
            if (lastGood != null) {
                // ... distance is more than 1m
                // (otherwise the distance isn't relative and an accurate location)

                float distance = current.distanceTo(lastGood);
                // Under 1 m the old reference is kept, so slow movement still adds up once it
                // exceeds 1 m from that point.
                if (distance < 1) {
                    return lastGood;
                } else {
                    track.incrementDistance(distance);
                }
            }
        }

        return current;
    }

    /**
     * Calculates the latest distance bein traveled and updates the specified {@code track}.
     *
     * @param track    The {@code Track} to be updated.
     * @param current  The {@code Location} with current position and speed.
     * @param lastGood The previous {@code Location} stored as a {@code WayPoint}.
     */
    public static void updateDistanceNew(Track track, Location current, Location lastGood) {
        if (lastGood != null) {
            long timeMs = Helper.getTime(current) - Helper.getTime(lastGood);
            // Speed in m/s times elapsed seconds, e.g. 10 m/s over 1500 ms adds 15 m. Without
            // lastGood nothing is added.
            float distance = current.getSpeed() * (timeMs / 1000f);
            track.incrementDistance(distance);
        }
    }
}
