package valmeMex.valmeMex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands out notification ids from a counter kept in SharedPreferences, so ids keep growing across
 * restarts and a new notification never replaces an earlier one.
 */
public final class NotificationIdManager {

    private static final String PREFERENCES_NAME = "notification_ids";
    private static final String LAST_ID_KEY = "last_notification_id";

    private NotificationIdManager() {
    }

    /**
     * Synchronized so two callers in this process never get the same id. apply writes to disk
     * later but updates the in-memory value at once.
     */
    public static synchronized int getNextIntegerId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The first id is 1. After Integer.MAX_VALUE the counter wraps to a negative number.
        int nextId = preferences.getInt(LAST_ID_KEY, 0) + 1;
        preferences.edit().putInt(LAST_ID_KEY, nextId).apply();
        return nextId;
    }
}
