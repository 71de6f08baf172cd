// Stand-in (stubs/): plain replacement for the Play services location entry point, whose served
// client needs the Play services app; it hands out the stand-in clients, which work over the
// platform android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
