/*
 * Immutable event pairing a remaining charge with a remaining range, both integers fixed at
 * construction.
 */
package de.eltetia.myedrive.events;

public class RealtimeDataChangedEvent {
    public final int remainingCharge;
    public final int remainingRange;

    public RealtimeDataChangedEvent(int remainingCharge, int remainingRange) {
        this.remainingCharge = remainingCharge;
        this.remainingRange = remainingRange;
    }
}
