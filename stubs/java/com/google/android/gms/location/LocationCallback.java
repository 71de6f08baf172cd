// Stand-in (stubs/): plain replacement for the Play services location callback, whose served
// client needs the Play services app; FusedLocationProviderClient calls it with each update.
package com.google.android.gms.location;

public abstract class LocationCallback {

    /** Called with each new LocationResult; does nothing by default. */
    public void onLocationResult(LocationResult result) {}
}
