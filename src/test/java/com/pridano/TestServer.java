package com.pridano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The tests' own server on the port that surefire's settings point the app at. Each test sets the
 * replies it needs by path ("/panel/get_channels.php", or with its query).
 */
public final class TestServer {

    private static MockWebServer server;
    private static final Map<String, MockResponse> routes = new ConcurrentHashMap<>();

    private TestServer() {
    }

    public static final String CONFIG = "{\"success\":true,"
            + "\"settings\":{\"pay_bill_url\":\"http://bill.test/pay\",\"website_url\":\"http://site.test/\","
            + "\"whatsapp_group_link\":\"http://chat.test/group\",\"share_link\":\"http://share.test/app.apk\"},"
            + "\"care_numbers\":[{\"title\":\"Call Center\",\"phone\":\"+8801700000001\",\"type\":\"call\"},"
            + "{\"title\":\"WhatsApp\",\"phone\":\"01700-000002\",\"type\":\"whatsapp\"},"
            + "{\"title\":\"bKash\",\"phone\":\"01700000003\",\"type\":\"payment\"}],"
            + "\"packages\":[{\"id\":1,\"name\":\"Monthly\",\"price\":150},{\"id\":2,\"name\":\"Yearly\",\"price\":1500.5}]}";

    /** The server's root URL, which the panel's base_url setting lies under. */
    public static final String ROOT = System.getProperty("pridano.base_url").replace("/panel/", "");

    /** Starts the server once, and clears the replies and requests of the test before. */
    public static MockWebServer start() throws Exception {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    MockResponse reply = routes.get(path);
                    if (reply == null) reply = routes.get(path.split("\\?")[0]);
                    return reply != null ? reply : new MockResponse().setResponseCode(404);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"),
                    URI.create(System.getProperty("pridano.base_url")).getPort());
        }
        routes.clear();
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
            // drop requests of earlier tests
        }
        return server;
    }

    public static void reply(String path, MockResponse response) {
        routes.put(path, response);
    }

    public static void json(String path, String body) {
        reply(path, new MockResponse().setHeader("Content-Type", "application/json").setBody(body));
    }

    /** The next request to a path starting with prefix, skipping others. */
    public static RecordedRequest take(String prefix) throws Exception {
        for (RecordedRequest r; (r = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().startsWith(prefix)) return r;
        }
        throw new AssertionError("no request to " + prefix);
    }

    /** Runs the main looper until the condition holds, while background threads answer. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
