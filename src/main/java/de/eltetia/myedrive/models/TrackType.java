/*
 * Named recurring route with a frequency given as a multiplier and a factor, a back-and-forth
 * flag, an edit state, a last-edited time and a quality value. The Context constructor builds a
 * placeholder with a fixed uuid and a localized name. The other constructors either take a given
 * uuid and state or create a random uuid in NEW state stamped with the current time. State
 * converts to and from lowercase text through toString and fromString.
 */
package de.eltetia.myedrive.models;

import android.content.Context;

import androidx.annotation.NonNull;

import de.eltetia.myedrive.R;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Identity is the uuid alone: equals, hashCode and compareTo all use only it, so they agree.
 */
public class TrackType implements Serializable, Comparable<TrackType> {
    public final String uuid, name;
    public final FrequencyMultiplier frequencyMultiplier;
    public final int frequencyFactor;
    /**
     * isEmpty is true only for the placeholder from the Context constructor; every other
     * constructor sets it false.
     */
    public final boolean backAndForth, isEmpty;
    /**
     * Unlike the final fields, state, inUse and lastEdited can be updated in place after
     * construction.
     */
    public State state;
    public boolean inUse;
    public Date lastEdited;
    /**
     * quality stays -1 unless one of the two constructors taking a quality argument supplies it.
     */
    public final float quality;

    public TrackType(Context context) {
        this.isEmpty = true;
        // Every placeholder shares this uuid, so under uuid equality all placeholders are equal to
        // one another.
        this.uuid = "00000000-0000-0000-0000-000000000000";
        this.name = context.getString(R.string.trackType_keine_strecke);
        this.frequencyMultiplier = FrequencyMultiplier.DAILY;
        this.frequencyFactor = 0;
        this.backAndForth = false;
        this.quality = -1;

        this.state = State.NEW;
        this.lastEdited = new Date();
    }

    /**
     * Keeps the given uuid, state and edit date as they are, and leaves quality at -1.
     */
    public TrackType(String uuid, String name, FrequencyMultiplier frequencyMultiplier, int frequencyFactor, boolean backAndForth, State state, Date lastEdited) {
        this.isEmpty = false;
        this.uuid = uuid;
        this.name = name;
        this.frequencyMultiplier = frequencyMultiplier;
        this.frequencyFactor = frequencyFactor;
        this.backAndForth = backAndForth;
        this.state = state;
        this.lastEdited = lastEdited;
        this.quality = -1;
    }

    public TrackType(String name, FrequencyMultiplier frequencyMultiplier, int frequencyFactor, boolean backAndForth) {
        this.isEmpty = false;
        // A fresh random uuid makes each new entry distinct from all others under uuid equality.
        this.uuid = UUID.randomUUID().toString();
        this.name = name;
        this.frequencyMultiplier = frequencyMultiplier;
        this.frequencyFactor = frequencyFactor;
        this.backAndForth = backAndForth;

        this.state = State.NEW;
        this.lastEdited = new Date();
        this.quality = -1;
    }

    public TrackType(String uuid, String name, FrequencyMultiplier frequencyMultiplier, int frequencyFactor, boolean backAndForth, State state, Date lastEdited, float quality) {
        this.isEmpty = false;
        this.uuid = uuid;
        this.name = name;
        this.frequencyMultiplier = frequencyMultiplier;
        this.frequencyFactor = frequencyFactor;
        this.backAndForth = backAndForth;
        this.state = state;
        this.lastEdited = lastEdited;
        this.quality = quality;
    }

    public TrackType(String name, FrequencyMultiplier frequencyMultiplier, int frequencyFactor, boolean backAndForth, float quality) {
        this.isEmpty = false;
        this.uuid = UUID.randomUUID().toString();
        this.name = name;
        this.frequencyMultiplier = frequencyMultiplier;
        this.frequencyFactor = frequencyFactor;
        this.backAndForth = backAndForth;

        this.state = State.NEW;
        this.lastEdited = new Date();
        this.quality = quality;
    }

    public String toString() {
        return uuid + " " + name + " " + frequencyMultiplier + " " + frequencyFactor;
    }

    public boolean equals(Object o) {
        if (o instanceof TrackType) {
            TrackType other = (TrackType) o;
            return this.uuid.equals(other.uuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    public int compareTo(@NonNull TrackType other) {
        // Orders entries by the text of their uuids, not by name.
        return this.uuid.compareTo(other.uuid);
    }

    public enum State {
        //region Definition
        UNMODIFIED("unmodified"), CHANGED("changed"), DELETED("deleted"), NEW("new");
        //endregion

        //region Fields
        private final String mVal;
        //endregion

        //region Constructors
        State(String val) {
            mVal = val;
        }
        //endregion CONSTRUCTORS

        //region Translation
        public static State fromString(String text) {
            for (State val : State.values()) {
                // Matching is case-insensitive, so "Changed" gives CHANGED. Unknown text gives
                // null, and null text throws NullPointerException.
                if (text.equalsIgnoreCase(val.mVal)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Returns the lowercase form rather than the constant name, so fromString round-trips
            // it while State.valueOf(state.toString()) throws.
            return mVal;
        }
        //endregion
    }

}
