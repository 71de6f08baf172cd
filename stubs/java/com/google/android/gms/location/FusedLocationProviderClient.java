// Stand-in (stubs/): plain replacement for the Play services fused location client, whose served
// client needs the Play services app. It registers each callback with the platform
// android.location.LocationManager (provider chosen by LocationRequest.platformProvider, minimum
// time = the request's interval) and hands every platform fix to the callback as a LocationResult
// on the given looper. Needs the location permission, like the real one (SecurityException).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates for the callback, replacing its earlier request if any.
     * @param looper where the callback runs; null for the calling thread's (main if it has none)
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            // Needed below API 30, where these have no default body.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        synchronized (listeners) {
            removeLocationUpdates(callback);
            manager.requestLocationUpdates(request.platformProvider(manager), request.getInterval(), 0f, listener, looper);
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (listeners) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                manager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }
}
