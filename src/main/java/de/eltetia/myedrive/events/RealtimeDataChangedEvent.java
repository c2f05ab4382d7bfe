package de.eltetia.myedrive.events;

/**
 * Immutable event; units of charge and range are the sender's.
 */
public class RealtimeDataChangedEvent {
    public final int remainingCharge;
    public final int remainingRange;

    public RealtimeDataChangedEvent(int reamining_charge, int reamining_range) {
        this.remainingCharge = reamining_charge;
        this.remainingRange = reamining_range;
    }
}
