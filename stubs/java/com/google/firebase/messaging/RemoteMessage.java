// Stand-in (stubs/): plain replacement for the Firebase Cloud Messaging message, whose served
// client needs Google Play services and Google's servers; it carries the message id, the data
// and (when the message has one) the notification's title and body. Tests build one directly.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data the data payload (null for none)
     * @param notification null for a data-only message
     */
    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<>(data));
        this.notification = notification;
    }

    public String getMessageId() {
        return messageId;
    }

    /** The data payload; empty, never null, when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
