/*
 * Handles Firebase Cloud Messaging callbacks: a new token triggers a topic subscription through
 * PushTopic, and each message becomes a news notification whose title, body and image come from
 * the notification payload or from the data map.
 */
package com.pridano.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Receives push messages and shows them as a news notification.
 * Works for both data-only messages and ones carrying a `notification` payload,
 * so the title/body/image are parsed from either.
 */
public class PlayboxMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PushTopic.subscribe();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification n = message.getNotification();

        // Each field falls back separately, so a payload with only a title still takes its body
        // from data.
        String title = (n != null && n.getTitle() != null) ? n.getTitle() : data.get("title");
        String body  = (n != null && n.getBody() != null) ? n.getBody() : data.get("body");
        String image = null;
        if (n != null && n.getImageUrl() != null) {
            image = n.getImageUrl().toString();
        } else {
            image = data.get("image");
        }

        // A message with neither title nor body is dropped; if only one is missing, "PLAYBOX" or
        // "" fills the gap.
        if (title == null && body == null) return;

        // The modulo keeps the id non-negative and usually distinct, so new messages add
        // notifications instead of replacing earlier ones.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // The download happens synchronously here and can wait up to 8s to connect plus 8s to
        // read.
        Bitmap big = loadBitmap(image);   // fetch the news image for the big picture
        AppNotifications.showNews(this, id, title != null ? title : "PLAYBOX",
                body != null ? body : "", big);
    }

    private Bitmap loadBitmap(String url) {
        if (url == null || url.isEmpty()) return null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            try (InputStream in = con.getInputStream()) {
                // A decode failure or any exception yields null, and the notification is then
                // shown without a picture.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
