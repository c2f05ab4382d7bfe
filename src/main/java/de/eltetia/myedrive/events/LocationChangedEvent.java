/*
 * Immutable event pairing a float speed with an integer distance value.
 */
package de.eltetia.myedrive.events;

public class LocationChangedEvent {
    public final float speed;
    public final int distance;

    public LocationChangedEvent(float speed, int distance) {
        this.speed = speed;
        this.distance = distance;
    }
}
