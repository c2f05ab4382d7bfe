/*
 * Charging station model built either from plain values or from a JSON object. getJsonObject
 * writes back the same keys (name, uuid, address, lat, lon and type), so its output can be read by
 * the JSON constructor. distanceTo gives the straight-line distance in metres from a device
 * location, using Android's Location math.
 */
package de.eltetia.myedrive.models;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargingStation {
    //region Definition
    public enum StationType {PUBLIC, PRIVATE, OWN}
    //endregion

    //region Fields
    private String name, uuid, address;
    private LatLng coord;
    private StationType type;
    //endregion

    //region Constructors
    public ChargingStation(String name, String uuid, String address, LatLng coord, StationType type) {
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.coord = coord;
        this.type = type;
    }

    public ChargingStation(JSONObject json) {
        try {
            name = json.getString("name");
            uuid = json.getString("uuid");
            address = json.getString("address");
            // lat is read with getDouble, which throws when the key is missing, but lon uses
            // optDouble, which gives NaN instead.
            coord = new LatLng(json.getDouble("lat"),
                    json.optDouble("lon"));
            // valueOf needs the exact constant name, such as PUBLIC. Unknown text throws
            // IllegalArgumentException, which the catch below does not handle.
            type = StationType.valueOf(json.getString("type"));
        } catch (JSONException e) {
            // Parsing stops at the first failing key, so the fields after it stay null. For
            // example, a missing address also leaves coord and type null.
            e.printStackTrace();
        }
    }
    //endregion

    //region Functions
    public String toString() {
        return "ChargingStation{" +
                "name='" + name + '\'' +
                ", uuid=" + uuid +
                ", address='" + address + '\'' +
                ", coord=" + coord +
                ", type=" + type +
                '}';
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("uuid", uuid);
        json.put("address", address);
        json.put("lat", coord.latitude);
        json.put("lon", coord.longitude);
        // The enum's toString gives its name, which is the form valueOf in the JSON constructor
        // expects.
        json.put("type", type.toString());
        return json;
    }

    public float distanceTo(Location currentLocation) {
        // A missing location or coordinate yields Float.MAX_VALUE, so such a station compares as
        // the farthest.
        if (currentLocation == null || coord == null)
            return Float.MAX_VALUE;
        // A temporary Location is built only to reach Location.distanceTo; the provider name does
        // not affect the distance.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(coord.latitude);
        location.setLongitude(coord.longitude);
        return currentLocation.distanceTo(location);
    }
    //endregion

    //region Getter
    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getCoord() {
        return coord;
    }

    public StationType getType() {
        return type;
    }
    //endregion
}
