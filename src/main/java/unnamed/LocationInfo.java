/*
 * Copies the latitude, longitude, accuracy and fix time of an Android Location into final fields,
 * and writes them as a JSON object with the keys lat, lng, accuracy and time.
 */
package unnamed;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A located position, sent to the server as JSON.
 */
public class LocationInfo {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final long time;

    public LocationInfo(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        // Location.getTime is the fix time in milliseconds since the epoch.
        this.time = location.getTime();
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", latitude);
            json.put("lng", longitude);
            json.put("accuracy", accuracy);
            json.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
