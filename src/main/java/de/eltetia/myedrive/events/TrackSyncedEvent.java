/*
 * Immutable event carrying the uuid of a track that has been synced.
 */
package de.eltetia.myedrive.events;

public class TrackSyncedEvent {
    public final String uuid;

    public TrackSyncedEvent(String uuid) {
        this.uuid = uuid;
    }
}
