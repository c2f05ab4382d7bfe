/*
 * A single recorded position fix tied to a track. It copies coordinates, altitude, accuracy and
 * speed from an Android Location, takes its timestamp through Helper.getTime, and starts not
 * uploaded.
 */
package de.eltetia.myedrive.models;

import android.location.Location;

import de.eltetia.myedrive.Helper;

public class WayPoint {

    //region Constructors
    public WayPoint() {
    }

    public WayPoint(Track track, Location location) {
        this.track = track;
        this.timeStamp = Helper.getTime(location);
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.uploaded = false;
    }
    //endregion

    //region Fields
    public Track track;
    public long timeStamp;
    public double latitude, longitude, altitude;
    public float accuracy, speed;
    public boolean uploaded;
    /**
     * Neither constructor sets the address, so it stays null until assigned.
     */
    public String address;
    //endregion

    public String toString() {
        return timeStamp + " " + latitude + " " + longitude;
    }
}
