/*
 * Collects tracks under either a track type or a date and computes aggregates over them. Distance
 * totals, averages and counts skip DELETED tracks, while the state-of-charge figures and getState
 * look at every track. getTracks hands out the internal list itself.
 */
package de.eltetia.myedrive.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackGroup implements Serializable {

    private final ArrayList<Track> mTracks = new ArrayList<>();
    private TrackType mType;
    private Date mDate;

    public TrackGroup(TrackType type) {
        mType = type;
    }

    public TrackGroup(Date date) {
        mDate = date;
    }

    public void add(Track track) {
        mTracks.add(track);
    }

    public int getDistance() {
        int distance = 0;
        for (Track track : mTracks)
            if (track.state != Track.State.DELETED)
                distance += track.getDistance();
        return distance;
    }

    public int getAverageDistance() {
        int distance = 0, trackCount = 0;
        for (Track track : mTracks) {
            if (track.state != Track.State.DELETED) {
                distance += track.getDistance();
                trackCount++;
            }
        }

        // Integer division truncates, so totals of 25 and 26 give 51 / 2 = 25. An empty or
        // all-deleted group gives 0.
        return trackCount == 0 ? 0 : distance / trackCount;
    }

    public int getTrackCount() {
        int count = 0;
        for (Track track : mTracks) {
            if (track.state != Track.State.DELETED) count++;
        }

        return count;
    }

    /*-1 for fail, 0-100 for success*/
    public float getSocEndSum() {
        // Starts at 100 and subtracts each track's used charge, 100 - socEnd. For example, tracks
        // ending at 80 and 70 give 100 - 20 - 30 = 50. A track with socEnd below 0 makes the
        // result -1, and a result below 0 is clamped to 0.
        float maximum = 100;
        for (Track track : mTracks) {
            if (track.socEnd < 0) {
                return -1;
            }
            maximum = maximum - (100 - track.socEnd);
        }
        if (maximum < 0)
            maximum = 0;
        return maximum;
    }

    /*-1 for fail, 0-100 for success*/
    public float getSocEndAvg() {
        // Subtracts the mean used charge from 100. For example, tracks ending at 80 and 60 use 20
        // and 40, with a mean of 30, which gives 70. An empty group, or any track with socEnd
        // below 0, gives -1.
        float maximum = 0;
        for (Track track : mTracks) {
            if (track.socEnd < 0) {
                return -1;
            }
            maximum = maximum + (100 - track.socEnd);
        }
        if (mTracks.isEmpty())
            return -1;
        maximum = 100 - maximum / mTracks.size();
        if (maximum < 0)
            maximum = 0;
        return maximum;
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    public TrackType getType() {
        return mType;
    }

    public Date getDate() {
        return mDate;
    }

    public Track.State getState() {
        // A single unsynced track makes the group FINISHED, and an empty group reports SYNCED.
        for (Track track : mTracks) {
            if (!track.state.equals(Track.State.SYNCED))
                return Track.State.FINISHED;
        }
        return Track.State.SYNCED;
    }
}
