/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage: a push message. It carries the data
 * map it was built with and, when it has one, its notification block.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * @return the notification block, or null for a data-only message
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;

        public Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
