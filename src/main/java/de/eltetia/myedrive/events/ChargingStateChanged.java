/*
 * Immutable event telling whether charging is now on or off.
 */
package de.eltetia.myedrive.events;

public class ChargingStateChanged {
    public final boolean charging;

    public ChargingStateChanged(boolean charging) {
        this.charging = charging;
    }
}
