// Stand-in (stubs/): plain replacement for the Crashlytics crash-report kit, which is not served;
// it only records what it is given (keys, user id, log lines, exceptions) and sends nothing.
// Like the real kit, its static calls throw IllegalStateException until Fabric.with started it.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {

    private final Map<String, String> keys = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private String userIdentifier;

    public Crashlytics() {}

    private static Crashlytics started() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit == null) {
            throw new IllegalStateException("Crashlytics must be started with Fabric.with(context, new Crashlytics()) first");
        }
        return kit;
    }

    public static void setString(String key, String value) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.keys.put(key, value);
        }
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.userIdentifier = identifier;
        }
    }

    public static void log(String message) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.logLines.add(message);
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = started();
        synchronized (kit) {
            kit.exceptions.add(throwable);
        }
    }
}
