// Stand-in (stubs/): plain replacement for the Firebase Cloud Messaging client, whose served
// client needs Google Play services and Google's servers; it keeps the set of topics this app
// is subscribed to (no server is told) and rejects topic names FCM does not allow.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    /** FCM topic names: 1 to 900 of letters, digits and - _ . ~ % */
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging instance;

    private final Set<String> subscribedTopics = new HashSet<>();

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        subscribedTopics.add(checkTopic(topic));
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        subscribedTopics.remove(checkTopic(topic));
    }

    private static String checkTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }
}
