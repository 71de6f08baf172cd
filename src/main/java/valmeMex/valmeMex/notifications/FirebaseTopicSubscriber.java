package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

/**
 * Subscribes the phone to different FCM topics. This class is usually used to manage what notifications for a given app are received.
 *
 */

public class FirebaseTopicSubscriber {

    private static FirebaseTopicSubscriber instance;

    private List<String> defaultTopics;
    private List<String> specificTopics;

    // Private Constructor
    private FirebaseTopicSubscriber() {
        // Fixed-size list; adding to it throws.
        defaultTopics = Arrays.asList("all", "android");
        specificTopics = new ArrayList<>();
        specificTopics.add("whitelabel-test");
        // Placeholder GUID as written; it contains no dashes, so the topic is the same string.
        specificTopics.add(FirebaseTopicGenerator.convertAppGuidToTopic("YOUR_APP_GUID", NotificationType.UI));
    }

    // Static 'instance' method
    public static synchronized FirebaseTopicSubscriber getInstance() {
        if (instance == null) {
            instance = new FirebaseTopicSubscriber();
        }
        return instance;
    }

    /**
     * Subscribes to default notification topics such as "all" or "android".
     * @param context the context for the subscription.
     */
    public void subscribeToDefaultTopics(Context context) {
        subscribeToTopics(context, defaultTopics);
        subscribeToTopics(context, specificTopics);
    }

    /**
     * Subscribes to a set of Firebase notification topics.
     * @param context the context for the subscription action.
     * @param topics the collection of topics to subscribe to.
     */
    public void subscribeToTopics(Context context, final Collection<String> topics) {
        // Empty input returns without registering a token listener.
        if (topics.size() == 0) {
            return;
        }
        // Subscription is deferred until a token exists; without one the listener stays queued and
        // nothing is subscribed.
        FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for(String topic : topics) {
                    try {
                        // subscribeToTopic is asynchronous, so the debug message records the
                        // request rather than confirmed success; only synchronous throws are
                        // caught.
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        Logger.logDebug("subscribed to firebase topic: " + topic);
                    }catch(Exception ex) {
                        Logger.logDebugException("failed to subscribe to firebase topic: " + topic, ex);
                    }
                }
            }
        });
    }

    /**
     * Unsubscribes from a collection of Firebase notification topics.
     * @param context the context for the unsubscription method.
     * @param topics the collection of topics to unsubscribe from.
     */
    public void unsubscribeFromTopics(Context context, final Collection<String> topics) {
        // Same deferral as subscribing; empty input does nothing.
        if (topics.size() == 0) {
            return;
        }
        FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
            @Override
            public void withToken(String token) {
                for (String topic : topics) {
                    try {
                        // Asynchronous request; the log does not confirm the server removed the
                        // topic.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        Logger.logDebug("unsubscribed from firebase topic: " + topic);
                    } catch (Exception ex) {
                        Logger.logDebugException("failed to unsubscribe from firebase topic: " + topic, ex);
                    }
                }
            }
        });
    }
}
