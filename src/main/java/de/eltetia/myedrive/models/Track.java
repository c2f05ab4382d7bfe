/*
 * Recorded trip that starts in RECORDING state with a random uuid. Distance accumulates as a float
 * through incrementDistance and is reported rounded by getDistance. Two tracks are equal when
 * their uuids match, whatever their other fields.
 */
package de.eltetia.myedrive.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Track implements Serializable {
    //region Fields
    public List<WayPoint> wayPoints;
    public String uuid, carUUID;
    public Date startTime, endTime;
    public TrackType type;
    public State state;
    public TrackRoute route = new TrackRoute();
    public float socEnd = -1f;
    /**
     * Kept as a float so that small per-step increments are not lost to rounding; rounding happens
     * only on read.
     */
    private float mDistance;
    //endregion

    //region Constructors
    public Track() {
        this.uuid = UUID.randomUUID().toString();
        this.state = State.RECORDING;
    }
    //endregion

    //region Helper
    public int getDistance() {
        return Math.round(mDistance);
    }

    public void setDistance(int distance) {
        mDistance = distance;
    }

    public void incrementDistance(float distance) {
        mDistance += distance;
    }

    public String toString() {
        return uuid + " " + startTime + " " + state + " " + mDistance;
    }

    public float getAverageSpeed() {
        // Converts metres and milliseconds to km/h. For example, 15000 m over 1,800,000 ms is 15
        // km in 0.5 h, which gives 30. Both times must be set; equal times give Infinity, or NaN
        // when the distance is 0.
        return mDistance / 1000f / ((endTime.getTime() - startTime.getTime()) / (1000f * 60 * 60));
    }
    //endregion

    //region Overrides
    public boolean equals(Object o) {
        if (o instanceof Track) {
            Track other = (Track) o;
            return this.uuid.equals(other.uuid);
        }
        return false;
    }
    //endregion

    //region Enums
    public enum State {
        //region Definition
        RECORDING, FINISHED, SYNCED, DELETED
        //endregion Definition
    }
    //endregion
}
