// Stand-in (stubs/): plain replacement for the Play services settings client, whose served
// client needs the Play services app. checkLocationSettings succeeds when the platform provider
// each request needs is enabled, else fails with a ResolvableApiException (the served
// play-services-base class) whose resolution opens the system location settings. The Task comes
// from the served play-services-tasks, so its listeners run on the main looper.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            String provider = locationRequest.platformProvider(manager);
            // The passive provider only passes on other apps' fixes: no setting is needed for it.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && !manager.isProviderEnabled(provider)) {
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
                PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, flags);
                Status status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                        "location provider " + provider + " is disabled", resolution);
                return Tasks.forException(new ResolvableApiException(status));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
