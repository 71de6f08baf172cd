/*
 * Wraps the fused location provider as a lazily created process-wide singleton that serves one
 * listener at a time. Registering stores the listener and asks the settings client whether the
 * device settings satisfy the request. On success, and with fine-location permission, it starts
 * updates delivered to one shared callback, which forwards each batch's last location to whichever
 * listener is current. Settings or permission problems reach the listener as a LocationError
 * instead. stopLocationUpdates clears the listener and removes the shared callback, and each new
 * registration calls it first to replace the previous listener.
 */
package valmeMex.valmeMex.helpers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;

public class LocationManager {

    public enum LocationError {
        NO_PERMISSION,
        LOCATION_SETTINGS,
        OTHER
    }


    /**
     * High-accuracy updates are requested every 5000 ms and accepted no more often than every 500
     * ms.
     */
    private static final long HIGH_ACCURACY_FASTEST_INTERVAL = 500L;
    private static final long HIGH_ACCURACY_INTERVAL = 5000L;
    private static final long SECOND_IN_MILLIS = 1000;

    private static volatile LocationManager INSTANCE = null;
    private static final Object singletonLocker = new Object();

    /**
     * Double-checked locking. INSTANCE is volatile, so no thread sees a partly built instance.
     */
    public static LocationManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationManager();
                }
            }
        }

        return INSTANCE;
    }

    private OnLocationUpdateListener mListener;
    /**
     * One callback instance is reused by every registration, so removeLocationUpdates with it
     * cancels whichever request is active; it reads mListener at delivery time, so results go to
     * the listener registered last.
     */
    private LocationCallback mLocationCallbacks = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location lastLocation = locationResult.getLastLocation();
            Logger.logDebug("LocationManager: got result! " + new LocationModel(lastLocation).toJSON());
            if (mListener != null) {
                mListener.onLocationUpdate(lastLocation);
            }
        }
    };
    private FusedLocationProviderClient mLocationClient;

    /**
     * Private, so instances come only from getInstance; the client is bound to the context
     * returned by AppSheetApplication.getContext().
     */
    private LocationManager() {
        mLocationClient = LocationServices.getFusedLocationProviderClient(
                AppSheetApplication.getContext());
    }

    /**
     * config must be non-null; it supplies interval and fastestInterval in milliseconds and a
     * priority constant that is passed straight to LocationRequest.
     */
    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams config) {
        registerLocationRequest(listener, getLocationRequest(
                config.interval, config.fastestInterval, config.priorityMode));
    }

    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
        registerLocationRequest(listener, getHighAccuracyLocationRequest());
    }

    private void registerLocationRequest(
            final OnLocationUpdateListener listener, final LocationRequest locationRequest) {
        // Replacing a listener removes the earlier updates first, so at most one request feeds the
        // shared callback.
        if (mListener != null) {
            stopLocationUpdates();
        }

        mListener = listener;

        // The settings check runs asynchronously; updates start only from its success listener,
        // never directly from this method.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(AppSheetApplication.getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // The listener may have been cleared by stopLocationUpdates before this
                // asynchronous result arrived; then no updates are requested.
                if (mListener == null) return;

                // Make sure we have location permissions before a request for location.
                if (ActivityCompat.checkSelfPermission(AppSheetApplication.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A null Looper makes the client deliver callbacks on the thread that makes
                    // this call, which is the thread running this success listener.
                    mLocationClient.requestLocationUpdates(
                            locationRequest,
                            mLocationCallbacks, null);
                    Logger.logDebug("LocationManager: location updates requested");
                } else {
                    Logger.logDebug("LocationManager: No permission for you!!");
                    // The permission failure is reported, but mListener stays set, so a later
                    // stopLocationUpdates or a new registration is still needed to clear it.
                    if (mListener != null) {
                        mListener.onLocationFailure(LocationError.NO_PERMISSION, new Exception("missing permission"));
                    }
                }

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.logDebug("LocationManager: task failed: " + e.getMessage());
                if (mListener != null) {
                    // A ResolvableApiException means the settings check failed in a way the user
                    // can fix through a system settings dialog, so it is reported apart from other
                    // errors, with the exception passed on so the caller can start that
                    // resolution.
                    if (e instanceof ResolvableApiException) {
                        mListener.onLocationFailure(LocationError.LOCATION_SETTINGS, e);
                    } else {
                        mListener.onLocationFailure(LocationError.OTHER, e);
                    }
                }
            }
        });
    }

    /**
     * Clearing mListener also makes a settings check that is still pending do nothing when it
     * completes.
     */
    public void stopLocationUpdates() {
        mLocationClient.removeLocationUpdates(mLocationCallbacks);
        mListener = null;
        Logger.logDebug("location updates stopped");
    }

    private LocationRequest getHighAccuracyLocationRequest() {
        return getLocationRequest(HIGH_ACCURACY_INTERVAL,
                HIGH_ACCURACY_FASTEST_INTERVAL,
                LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * All three values go into the LocationRequest setters unchecked.
     */
    private LocationRequest getLocationRequest(long interval, long fastestInterval, int priority) {
        return new LocationRequest()
                .setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priority);
    }

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationFailure(LocationError error, Exception e);
    }
}
