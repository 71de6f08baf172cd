package valmeMex.valmeMex.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;

/**
 * Firebase Service that enables devices to receive FCM messages.
 *
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    FirebaseMessageHandler handler;

    /**
     * Initializes the service and its message handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Handler built in onCreate creates the notification channel before any message arrives.
        handler = new FirebaseMessageHandler(this);
        Logger.logDebug("starting firebase messaging service");
    }


    /**
     * Ends the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug("destroying firebase messaging service");
    }

    /**
     * Handles a remote message using FirebaseMessageHandler and tracks its receipt.
     * @param remoteMessage the FCM notification payload to display as a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handler exceptions are swallowed inside it, so receipt is tracked even when display
        // fails.
        super.onMessageReceived(remoteMessage);
        Logger.logDebug("received message: " + remoteMessage.getMessageId());
        handler.handleDisplayPushNotification(remoteMessage);
        MixPanel.getInstance().trackNotificationReceive();
    }
}
