// Stand-in (stubs/): plain replacement for the Crashlytics crash-report kit, which is not served.
// A crash-report service is not rebuilt here: it sends and keeps nothing (CrashlyticsHelper never
// calls it, as shouldTrack() is false).
package com.crashlytics.android;

public class Crashlytics {

    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
