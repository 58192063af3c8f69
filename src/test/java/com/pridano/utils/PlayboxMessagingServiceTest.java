/*
 * Tests under Robolectric that push messages become notifications on the news channel, that an
 * image URL in the data is downloaded for a big-picture style, and that the update notification
 * opens the home screen with the APK URL. setUp grants the notification permission and creates the
 * service before each test. posted() reads every notification the shadow NotificationManager
 * holds, so one helper sees what both the service and AppNotifications.showUpdate post. The last
 * test revokes the permission and checks that neither path posts anything.
 */
package com.pridano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.pridano.TestServer;
import com.pridano.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PlayboxMessagingServiceTest {

    /**
     * The Robolectric test application; its shadow controls the permission seen by code running in
     * it, and its NotificationManager is the one posted() inspects.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayboxMessagingService service;

    @Before
    public void setUp() {
        // Granted before the service is created, so every test starts with posting allowed; only
        // the update test takes it away again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(PlayboxMessagingService.class);
    }

    /**
     * Returns everything posted so far in the current test, in the shadow's own order; the first
     * test does not rely on that order and picks notifications by their text.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification n) {
        // Throws NullPointerException when the notification has no title extra, which fails the
        // test rather than returning null.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void notificationAndDataMessagesBecomeNewsAndEmptyOnesAreDropped() {
        // RemoteMessage.Builder can only add data, so a message with a notification part is built
        // from the raw payload keys that RemoteMessage parses.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.notification.title", "Match tonight");
        payload.putString("gcm.notification.body", "Live at 8 PM");
        service.onMessageReceived(new RemoteMessage(payload));
        // Each message's notification id comes from the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("body", "Data only").build());
        // Has neither a title nor a body, so nothing is posted for it: three messages in, two
        // notifications out.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("other", "1").build());

        List<Notification> news = posted();
        assertEquals(2, news.size());
        // Chooses the notification whose body is the one from the notification payload, so the
        // checks below hold whichever way the shadow orders them.
        Notification first = news.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Live at 8 PM")
                ? news.get(0) : news.get(1);
        Notification second = first == news.get(0) ? news.get(1) : news.get(0);
        assertEquals("Match tonight", title(first));
        assertEquals(AppNotifications.CHANNEL_NEWS, first.getChannelId());
        // A data message with no title falls back to "PLAYBOX" as its title.
        assertEquals("PLAYBOX", title(second));
        assertEquals("Data only", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anImageUrlIsFetchedForTheBigPicture() throws Exception {
        // Starts the mock server whose ROOT prefixes the image URL sent in the message data.
        TestServer.start();
        // Flag 0 is Base64.DEFAULT; the decoded bytes are served unchanged as the image response
        // body.
        byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
        TestServer.reply("/img/news.png", new MockResponse().setBody(new Buffer().write(png)));
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("title", "New channel")
                .addData("body", "Now live").addData("image", TestServer.ROOT + "/img/news.png").build());
        // Takes the server's record of the image request before reading the notification, so the
        // download has happened by the time the style is checked.
        TestServer.take("/img/news.png");
        Notification n = posted().get(0);
        // EXTRA_TEMPLATE holds the class name of the style the builder used, so this shows the
        // fetched image was attached as a big picture.
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void theUpdateNotificationOpensHomeWithTheApkUrlOnlyWhenAllowed() {
        // Calls AppNotifications directly rather than through the service; the version goes into
        // the text and the URL into the tap intent.
        AppNotifications.showUpdate(app, "1.2.0", "http://apk.test/a.apk");
        Notification n = posted().get(0);
        // getSavedIntent gives the Intent wrapped by the notification's PendingIntent, i.e. what a
        // tap would start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://apk.test/a.apk", open.getStringExtra(AppNotifications.EXTRA_UPDATE_URL));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1.2.0"));

        // Clears the first notification so the final count only sees what is posted after the
        // permission is denied.
        app.getSystemService(NotificationManager.class).cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppNotifications.showUpdate(app, "1.3.0", "http://apk.test/b.apk");
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("title", "Hidden").build());
        // Neither the update notification nor a data message with a title is posted without the
        // permission.
        assertEquals(0, posted().size());
    }
}
