package valmeMex.valmeMex.data;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A location fix under the names of the web Geolocation API. heading is the bearing in degrees and
 * timestamp the fix time in milliseconds since the epoch.
 */
public class LocationModel {

    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float heading;
    private float speed;
    private long timestamp;

    public LocationModel(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        // Location gives 0 for missing bearing, speed, altitude or accuracy, so the page cannot
        // tell 0 from missing.
        this.heading = location.getBearing();
        this.speed = location.getSpeed();
        // UTC milliseconds since the epoch.
        this.timestamp = location.getTime();
    }

    /**
     * Gson serializes every field by its name, so the field names are the JSON keys the page reads.
     */
    public String toJSON() {
        Gson gson = new GsonBuilder()
                .create();
        return gson.toJson(this);
    }
}
