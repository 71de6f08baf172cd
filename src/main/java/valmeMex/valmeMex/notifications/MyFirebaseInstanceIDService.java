/*
 * Keeps FCM topic subscriptions and the saved token in step with this service's lifecycle. On
 * creation it queues the default-topic subscription on a shared background thread, and that
 * subscription waits in FirebaseTokenContainer until a token exists. On token refresh it reads the
 * new token off the calling thread and stores it, which runs any subscriptions still waiting for a
 * token.
 */
package valmeMex.valmeMex.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import valmeMex.valmeMex.helpers.GenericBackgroundThread;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.util.RunnableEx;

/**
 * A service class for FCM instances.
 *
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Initializes the service and subscribes to the default topics in the background.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribing before a token is known is fine, because subscribeToTopics queues its work
        // in waitForToken rather than dropping it.
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() throws Exception {
                FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(MyFirebaseInstanceIDService.this);
                Logger.logDebug("starting instance id service");
            }
        });
    }

    /**
     * Ends the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug("destroying firebase instance id service");
    }

    /**
     * Stores the newly refreshed token.
     */
    @Override
    public void onTokenRefresh() {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() throws Exception {
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                Logger.logDebug("Refreshed firebase token: " + refreshedToken);
                // A null token is not stored, so the token already saved in preferences is kept.
                if(refreshedToken != null) {
                    FirebaseTokenContainer.getInstance(MyFirebaseInstanceIDService.this).updateToken(MyFirebaseInstanceIDService.this, refreshedToken);
                }
            }
        });
    }
}
