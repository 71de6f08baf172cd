package valmeMex.valmeMex.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.SyncRequiredManager;

/**
 * Consumes FCM Messages and displays them as notifications.
 *
 */
class FirebaseMessageHandler {

    /**
     * Channel id passed to every NotificationCompat.Builder below; changing it creates a new
     * channel and leaves the old one with its user settings.
     */
    private static final String DEFAULT_CHANNEL_ID = "channel";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_NAME = "Miscellaneous";
    private static final String DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION = "AppSheet notifications";

    private final Context context;

    /**
     * Creates a new instance of the notification handler.
     * @param context the context for the application.
     */
    FirebaseMessageHandler(Context context) {
        this.context = context;

        // Notification channels exist only from API 26; on older versions the priority, lights,
        // vibration and sound set on the builder apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Recreating a channel with an existing id is allowed, so this runs on every
                // construction; later changes to importance do not override what the user already
                // chose.
                NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_USER_VISIBLE_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(DEFAULT_CHANNEL_USER_VISIBLE_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.BLUE);
                // Pattern alternates off and on durations in milliseconds: wait 250, vibrate 250,
                // wait 250, vibrate 250.
                notificationChannel.setVibrationPattern(new long[]{250, 250, 250, 250});
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Tries handling Firebase Messages as an AppSheet notification with UI to be displayed in the NotificationCenter.
     * @param message the FCM message.
     */
    void handleDisplayPushNotification(RemoteMessage message) {
        try {
            // Silent sync messages are consumed here and never shown; everything else gets a fresh
            // id so it does not replace an earlier notification.
            if (!tryHandleSilentNotification(message)) {
                handleDisplayPushNotification(NotificationIdManager.getNextIntegerId(context), message);
            }
        } catch (Exception ex) {
            Logger.logDebugException("failed to process remote notification", ex);
        }
    }

    /**
     * Tries handling Firebase Messages as an AppSheet silent notification.
     * @param message the FCM message.
     */
    private boolean tryHandleSilentNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String name = data.get(ConvertedNotification.TYPE_KEY);
        // Matching is exact and case-sensitive; a missing name key yields null and falls through
        // to display.
        if ("APP_SYNC_REQUIRED".equals(name)) {
            handleAppSyncRequiredNotification(message);
            return true;
        }
        return false;
    }

    /**
     * Handles an AppSheet silent push notification that signifies a new sync is required for a given application.
     * @param message the FCM message.
     */
    private void handleAppSyncRequiredNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // appGuid may be null if the key is absent; it is passed on unchecked.
        String appGuid = data.get(ConvertedNotification.APP_GUID_KEY);
        SyncRequiredManager.getInstance().notifySyncRequired(appGuid);
    }

    /**
     * Displays a notification on the device Notification Center.
     * Tapping it opens the appsheet:// URI with the message data passed as intent extras.
     * @param notificationId the notification ID to display.
     * @param message the notification details.
     */
    private void handleDisplayPushNotification(int notificationId, RemoteMessage message) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every data key becomes a string extra on this view intent, so the receiving activity
        // reads the message fields from extras.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appsheet://"));

        for(String key : message.getData().keySet()) {
            intent.putExtra(key, message.getData().get(key));
        }

        // Request code from the current time keeps PendingIntents distinct so each carries its own
        // extras; the int cast truncates the millisecond value, and two messages in the same
        // millisecond share one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, 0);

        // getNotification() is null for data-only messages; the resulting exception is caught by
        // the public caller.
        Notification notification  = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ContextCompat.getColor(context, R.color.appsheetLogoColor))
                .setLights(Color.BLUE, 250, 250)
                .setVibrate(new long[]{250, 250, 250, 250})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();

        try {
            notificationManager.notify(notificationId, notification);
            Logger.logDebug("notifying notification with id: " + notificationId);
        } catch (Exception ex) {
            Logger.logDebugException("failed to show notification", ex);
        }
    }

    /**
     * Contains the keys of the AppSheet notification data values.
     */
    private static class ConvertedNotification {
        static final String TYPE_KEY = "name";
        static final String APP_GUID_KEY = "appGuid";
        static final String TITLE_KEY = "title";
        static final String MESSAGE_KEY = "message";
        static final String URI_KEY = "uri";
    }
}
