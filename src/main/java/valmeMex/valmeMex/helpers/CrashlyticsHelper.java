/*
 * Wraps Crashlytics setup, custom keys, user id, logging and exception reporting, with every call
 * gated by shouldTrack. Because shouldTrack returns false, none of these methods reaches
 * Crashlytics, and Fabric is never started.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Helper class for setting up and interacting with the Crashlytics library.
 */
public class CrashlyticsHelper {

    /**
     * Custom key names under which setAppGuid and setAppName store their values.
     */
    private static final String CRASHLYTICS_APP_GUID_KEY = "App guid";
    private static final String CRASHLYTICS_APP_NAME_KEY = "App name";

    public static void startIfNotDebugAndNotWhitelabel(Context context) {
        if (shouldTrack()) {
            Fabric.with(context, new Crashlytics());
        }
    }

    public static void setAppName(String appName) {
        if (shouldTrack()) {
            Crashlytics.setString(CRASHLYTICS_APP_NAME_KEY, appName);
        }
    }

    public static void setAppGuid(String appGuid) {
        if (shouldTrack()) {
            Crashlytics.setString(CRASHLYTICS_APP_GUID_KEY, appGuid);
        }
    }

    public static void logException(Throwable t) {
        if (shouldTrack()) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Sets the current user id.
     */
    public static void setUserId(String userId) {
        if (shouldTrack()) {
            Crashlytics.setUserIdentifier(userId);
        }
    }

    public static void log(String s) {
        if (shouldTrack()) {
            try {
                // A failing log call is caught here so that logging never interrupts the caller.
                Crashlytics.log(s);
            } catch (IllegalStateException e) {
                // a failed log call is only printed, not rethrown
                e.printStackTrace();
            }
        }
    }

    /**
     * Single switch for every method above; returning false turns all of them into no-ops.
     */
    private static boolean shouldTrack() {
        return false;
    }
}
