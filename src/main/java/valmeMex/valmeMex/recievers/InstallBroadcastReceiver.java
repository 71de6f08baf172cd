package valmeMex.valmeMex.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

/**
 * A broadcast receiver that handles the install referrer.
 *
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {

    private static final String REFERRER_EXTRA_KEY = "referrer";

    /**
     * Creates a homescreen shortcut for the app GUID given as referrer and opens the app.
     * @param context the receiver's context.
     * @param intent the received intent carrying the referrer extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The referrer must be exactly a GUID; any other referrer content is logged and ignored.
        String appGuid = intent.getStringExtra(REFERRER_EXTRA_KEY);
        if (!Util.isNullOrEmpty(appGuid)) {
            if (Util.isGuid(appGuid)) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(context, appGuid);
                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                mainActivityIntent.putExtra("appid", appGuid);
                // NEW_TASK is needed because a receiver context is not an activity.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivityIntent);
            } else {
                Logger.logDebug("referrer extra is not a guid, but: " + appGuid);
            }
        } else {
            Logger.logDebug("referrer extra is null or empty - not automatically creating a shortcut");
        }
    }
}
