// Stand-in (stubs/): plain replacement for the Play services location settings response, whose
// served client needs the Play services app; SettingsClient gives one when the settings fit.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {}
}
