/*
 * Immutable event carrying a new battery level as a float.
 */
package de.eltetia.myedrive.events;

public class BatteryLevelChanged {
    public final float level;

    public BatteryLevelChanged(float level) {
        this.level = level;
    }
}
