/*
 * Turns location settings given in seconds and a small priority code into millisecond intervals
 * and a Play services LocationRequest priority constant. The results are exposed as public fields
 * for the caller to apply.
 */
package valmeMex.valmeMex.data;

import com.google.android.gms.location.LocationRequest;

import valmeMex.valmeMex.helpers.Logger;

//interval and fastestInterval in seconds
public class LocationConfigurationParams {

    private static final long SECOND_IN_MILLIS = 1000;

    public long interval;
    public long fastestInterval;
    public int priorityMode;

    public LocationConfigurationParams(long interval, long fastestInterval, int priority) {

        // Inputs are seconds, so 30 becomes 30000 ms.
        this.interval = interval * SECOND_IN_MILLIS;
        this.fastestInterval = fastestInterval * SECOND_IN_MILLIS;

        // Codes 3 down to 0 go from high accuracy to no power. Any other code, e.g. 5, falls back
        // to balanced and is logged.
        switch(priority) {
            case 3:
                priorityMode = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 2:
                priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 1:
                priorityMode = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 0:
                priorityMode = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                priorityMode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                Logger.logDebug("LocationConfigurationParams: got unexpected priority mode: " + priority + " using balanced mode");
                break;
        }
    }
}
