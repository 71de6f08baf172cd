// Stand-in (stubs/): plain replacement for Fabric, the crash-report service's starter, which is
// not served; it only records the context and kits it was started with (nothing is sent).
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Crashlytics> kits;

    private Fabric(Context context, List<Crashlytics> kits) {
        this.context = context;
        this.kits = kits;
    }

    /** Starts Fabric once; later calls return the first instance, as the real one does. */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
        }
        return singleton;
    }

    /** The started kit of the given class, or null. */
    public static synchronized <T> T getKit(Class<T> kitClass) {
        if (singleton != null) {
            for (Crashlytics kit : singleton.kits) {
                if (kitClass.isInstance(kit)) {
                    return kitClass.cast(kit);
                }
            }
        }
        return null;
    }
}
