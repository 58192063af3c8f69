package com.pridano.repository;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static com.pridano.TestServer.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;

import com.pridano.TestServer;
import com.pridano.model.AppModel;
import com.pridano.model.Channel;
import com.pridano.model.ServerModel;
import com.pridano.viewmodel.AppsViewModel;
import com.pridano.viewmodel.ChannelViewModel;
import com.pridano.viewmodel.ServerViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Each call reaches the test's server and its answer arrives in the LiveData. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /** The first value the LiveData receives, null included. */
    private static <T> T valueOf(LiveData<T> live) {
        Object[] box = {null, false};
        live.observeForever(v -> {
            box[0] = v;
            box[1] = true;
        });
        await(() -> (Boolean) box[1]);
        @SuppressWarnings("unchecked") T value = (T) box[0];
        return value;
    }

    @Test
    public void channelsParseWithTheirActiveFlagAndAFailureGivesAnEmptyList() {
        json("/panel/get_channels.php", "{\"success\":true,\"channels\":[{\"channel_id\":\"1\",\"channel_name\":\"A\","
                + "\"channel_link\":\"http://l/1.m3u8\",\"channel_category\":\"News\",\"is_active\":0},{\"channel_id\":\"2\"}]}");
        List<Channel> channels = valueOf(new ChannelViewModel().getChannels());
        assertEquals(2, channels.size());
        assertEquals("http://l/1.m3u8", channels.get(0).getChannelLink());
        assertFalse(channels.get(0).isChannelActive());
        assertTrue(channels.get(1).isChannelActive());

        json("/panel/get_channels.php", "{\"success\":false,\"channels\":[{\"channel_id\":\"1\"}]}");
        assertTrue(valueOf(new ChannelViewModel().getChannels()).isEmpty());
        TestServer.reply("/panel/get_channels.php", new MockResponse().setResponseCode(500));
        assertTrue(valueOf(new ChannelViewModel().getChannels()).isEmpty());
    }

    @Test
    public void uploadSendsTheFieldsAndTheImageAndDeletePostsTheId() throws Exception {
        File image = File.createTempFile("logo", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        json("/panel/add_channel.php", " {\"success\":true} ");
        String reply = valueOf(new ChannelRepository().uploadChannel(image, "Somoy TV", "http://l/s.m3u8", "News"));
        assertEquals("{\"success\":true}", reply);
        String body = take("/panel/add_channel.php").getBody().readUtf8();
        for (String part : new String[]{"name=\"channelId\"", "name=\"channelName\"", "Somoy TV", "http://l/s.m3u8",
                "name=\"channelCategory\"", "name=\"channelImage\"; filename=\"" + image.getName() + "\""}) {
            assertTrue(part, body.contains(part));
        }
        TestServer.reply("/panel/add_channel.php", new MockResponse().setResponseCode(400).setBody("bad image"));
        assertEquals("error: bad image", valueOf(new ChannelRepository().uploadChannel(image, "A", "B", "C")));

        json("/panel/delete_channel.php", "{\"success\":true}");
        assertTrue(valueOf(new ChannelRepository().deleteChannel("42")));
        assertEquals("channelId=42", take("/panel/delete_channel.php").getBody().readUtf8());
        json("/panel/delete_channel.php", "{\"success\":false}");
        assertFalse(valueOf(new ChannelRepository().deleteChannel("42")));
    }

    @Test
    public void registerWithoutAPackageLeavesItsIdOut() throws Exception {
        json("/panel/api.php?action=register_subscription", "{\"status\":\"error\",\"message\":\"Not verified\"}");
        assertEquals("Not verified", valueOf(new SubscriptionRepository()
                .registerSubscription("N", "017", "TX1", "dev", "AUTO", "Monthly", "Active")).getMessage());
        String body = take("/panel/api.php?action=register_subscription").getBody().readUtf8();
        assertTrue(body, body.contains("\"txn_id\":\"TX1\"") && body.contains("\"device_id\":\"dev\""));
        assertFalse(body, body.contains("package_id"));
        TestServer.reply("/panel/api.php?action=verify_status", new MockResponse().setResponseCode(500));
        assertNull(valueOf(new SubscriptionRepository().checkSubscription("017", "dev", "")));
    }

    @Test
    public void serverAndAppListsFillFromTheReplyAndAFailurePostsNull() {
        json("/panel/get_server.php", "{\"success\":true,\"servers\":[{\"server_name\":\"FTP\",\"server_url\":\"http://f\"}]}");
        json("/panel/get_apps.php", "{\"success\":true,\"apps\":[{\"version_name\":\"1.4\",\"file_location\":\"http://a\"}]}");
        List<ServerModel> servers = valueOf(new ServerViewModel().getServers());
        assertEquals("http://f", servers.get(0).getServer_url());
        List<AppModel> apps = valueOf(new AppsViewModel().getAppsList());
        assertEquals("1.4", apps.get(0).getVersionName());

        TestServer.reply("/panel/get_server.php", new MockResponse().setResponseCode(500));
        json("/panel/get_apps.php", "{\"success\":false}");
        assertNull(valueOf(new ServerViewModel().getServers()));
        assertNull(valueOf(new AppsViewModel().getAppsList()));
    }
}
