package com.pridano.utils;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscribes the installation to the topic shared by all clients,
 * so it receives broadcast notifications.
 */
public class PushTopic {
    public static final String TOPIC_ALL = "playbox_all";

    public static void subscribe() {
        try {
            // Only exceptions thrown by this call are caught. The outcome of the returned Task is
            // not observed.
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL);
        } catch (Exception ignored) {
            // Subscription failures are non-fatal.
        }
    }
}
