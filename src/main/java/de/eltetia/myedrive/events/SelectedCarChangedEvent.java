/*
 * Immutable event naming the uuid of the car that is now selected.
 */
package de.eltetia.myedrive.events;

public class SelectedCarChangedEvent {
    public final String uuid;

    public SelectedCarChangedEvent(String uuid) {
        this.uuid = uuid;
    }
}
