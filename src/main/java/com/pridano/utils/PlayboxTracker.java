package com.pridano.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * "Live ping" service — reports which channel is being watched and detects
 * blocked users.
 *
 * Pings the live-ping endpoint every 10s while a channel is being watched.
 * If the server answers HTTP 403 or its body says "banned":true, regular
 * pinging stops, the listener is told about the block, and a block check
 * runs every 5s until the block is lifted.
 *
 * Network and server errors are swallowed; they never reach the caller.
 */
public class PlayboxTracker {
    private static final String BASE = System.getProperty("pridano.portal_url", "https://tvportal.example/") + "live-ping.php";
    /** Site whose home page maps channel names to web ids. */
    private static final String WEB_CHANNELS = System.getProperty("pridano.portal_url", "https://tvportal.example/");
    private static final long   PING_INTERVAL = 10 * 1000;   // 10s
    private static final long   BLOCKED_CHECK = 5 * 1000;    // re-test for unblock
    private static final String SESSION_COOKIE = "PLAYBOX";

    /**
     * The PLAYBOX session cookie issued by the server. Held in a static so it is
     * shared by all PlayboxTracker instances in this process and sent back on
     * every request.
     */
    private static volatile String sessionCookie = null;

    /** normalized channel name -> web id (static cache, shared by all trackers). */
    private static final Map<String, String> webIdByName = new ConcurrentHashMap<>();
    /**
     * This is set only after a parse that found at least one channel, so a failed or empty load is
     * retried on the next startWatching.
     */
    private static volatile boolean webIdsLoaded = false;
    /**
     * This stops a second load from starting while one runs. It is cleared in finally, whether or
     * not the load succeeded.
     */
    private static volatile boolean webIdsLoading = false;

    private final Listener listener;
    private final String deviceId;     // device identifier
    private final String deviceName;   // human device label
    private final String platform;     // "tv" or "mobile"
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String channelId = "";     // raw channel id (used when no web id is known)
    private String channelName = "";   // channel display name (for web-id resolution)
    private boolean firstPingPending = false;
    private boolean blocked = false;
    private boolean running = false;
    /** Bumped on every (re)start so stale ping results from an old session/channel are discarded. */
    private int generation = 0;
    /**
     * This holds the msg and contacts of the last reported block. Because left is not part of it,
     * a change in time left alone does not re-notify.
     */
    private String lastBlockSignature = "";   // avoid re-reporting the same block every retry

    public interface Listener {
        /** User is blocked: server message, contact entries and time left. */
        void onBlocked(String msg, String[] contacts, long bannedLeft);
        /** Block lifted. */
        void onUnblocked();
    }

    public PlayboxTracker(Listener listener, String deviceId, String deviceName, boolean isTv) {
        this.listener = listener;
        this.deviceId = deviceId != null ? deviceId : "";
        this.deviceName = deviceName != null ? deviceName : "";
        this.platform = isTv ? "tv" : "mobile";
    }

    public boolean isBlocked() { return blocked; }

    /**
     * The extra argument is appended verbatim, so it must be empty or start with "&".
     */
    private String query(String chId, String extra) {
        try {
            return "?id=" + URLEncoder.encode(chId, "UTF-8")
                    + "&did=" + URLEncoder.encode(deviceId, "UTF-8")
                    + "&dname=" + URLEncoder.encode(deviceName, "UTF-8")
                    + "&plat=" + platform
                    + extra;
        } catch (Exception e) {
            return "?id=" + chId + extra;
        }
    }

    /** The id to ping with: the site's web id if known, else the raw channelId. */
    private String currentId() {
        // The lookup runs on every ping, so once the map finishes loading, later pings switch from
        // the raw id to the web id.
        String web = webIdByName.get(normalize(channelName));
        return web != null ? web : channelId;
    }

    private static String normalize(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Build the channel-name -> web-id map by parsing the site's home
     * page (`playChannel(this, 'ID')"...><img alt="NAME"` per channel). Runs in
     * the background; if it fails the tracker just keeps using the raw channelId.
     */
    private void loadWebIds() {
        // The flags are static, so a successful load of the home page serves every tracker in the
        // process.
        if (webIdsLoaded || webIdsLoading) return;
        webIdsLoading = true;
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(WEB_CHANNELS).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
                br.close();
                Matcher m = WEB_CHANNEL_PATTERN.matcher(sb);
                while (m.find()) {
                    String name = Html.fromHtml(m.group(2)).toString();
                    webIdByName.putIfAbsent(normalize(name), m.group(1));
                }
                webIdsLoaded = !webIdByName.isEmpty();
            } catch (Exception ignored) {
                // silent — keep using the raw channelId
            } finally {
                if (con != null) con.disconnect();
                webIdsLoading = false;
                // If watching started before the map was ready, ping now
                // instead of waiting for the delayed first ping.
                handler.post(() -> {
                    // The early ping happens only if the delayed first ping has not run yet.
                    // Removing the delayed one first avoids pinging twice.
                    if (running && firstPingPending) {
                        handler.removeCallbacks(pingTask);
                        handler.post(pingTask);
                    }
                });
            }
        }).start();
    }

    private static final Pattern WEB_CHANNEL_PATTERN = Pattern.compile(
            "playChannel\\(this,\\s*'(\\d+)'\\)\"[^>]*>\\s*<img[^>]*?alt=\"([^\"]*)\"");

    /** Start tracking when a channel's player session opens. */
    public void startWatching(String newChannelId, String newChannelName) {
        // A null or empty id is ignored and leaves any current session untouched.
        if (newChannelId == null || newChannelId.isEmpty()) return;
        this.channelId = newChannelId;
        this.channelName = newChannelName;
        // A new session starts unblocked. The removal below also drops a block check scheduled for
        // the previous channel.
        this.blocked = false;
        this.running = true;
        this.generation++;   // invalidate any in-flight ping/check from a previous channel/session
        handler.removeCallbacksAndMessages(null);
        if (webIdsLoaded) {
            handler.post(pingTask);
        } else {
            // Don't ping under the raw id right away — wait a moment for the
            // channel-name -> web-id map so we ping under the site's id.
            firstPingPending = true;
            // If the map is still not ready after 3s, this pings under whatever id is known then,
            // raw or web.
            handler.postDelayed(pingTask, 3000);
            loadWebIds();
        }
    }

    /** Stop tracking when the player session closes; sends a final "bye" ping. */
    public void stopWatching() {
        // Repeated calls send only one bye ping.
        if (!running) return;
        running = false;
        generation++;   // discard any still-in-flight ping result
        handler.removeCallbacksAndMessages(null);
        // The URL is built before the thread starts, using the id of the channel being left.
        final String url = BASE + query(currentId(), "&bye=1");
        new Thread(() -> httpGet(url)).start();
    }

    private final Runnable pingTask = new Runnable() {
        public void run() {
            if (!running) return;
            firstPingPending = false;     // a ping is happening now
            // This is captured before the request. If startWatching or stopWatching runs
            // meanwhile, the result is dropped and nothing is scheduled from it.
            final int gen = generation;   // only honour the result of THIS session
            final String url = BASE + query(currentId(), "");
            new Thread(() -> {
                Result r = httpGet(url);
                handler.post(() -> {
                    if (!running || gen != generation) return;
                    if (r.banned) {
                        // Keep checking so we notice when they unblock us.
                        handler.postDelayed(blockedCheckTask, BLOCKED_CHECK);
                        // This reports only the transition into the blocked state. Changes while
                        // blocked are reported by blockedCheckTask.
                        if (!blocked) {
                            blocked = true;
                            lastBlockSignature = blockSignature(r);
                            listener.onBlocked(r.msg, r.contacts, r.left);
                        }
                    } else {
                        handler.postDelayed(pingTask, PING_INTERVAL);
                    }
                });
            }).start();
        }
    };

    private final Runnable blockedCheckTask = new Runnable() {
        public void run() {
            if (!running) return;
            final int gen = generation;
            final String url = BASE + query(currentId(), "&chk=1");
            new Thread(() -> {
                Result r = httpGet(url);
                handler.post(() -> {
                    if (!running || gen != generation) return;
                    if (r.banned) {
                        handler.postDelayed(blockedCheckTask, BLOCKED_CHECK);
                        String sig = blockSignature(r);
                        if (!sig.equals(lastBlockSignature)) {
                            lastBlockSignature = sig;
                            listener.onBlocked(r.msg, r.contacts, r.left);
                        }
                    } else if (!r.reached) {
                        // Network blip / server unreachable: keep re-checking —
                        // never treat silence as "unblocked".
                        handler.postDelayed(blockedCheckTask, BLOCKED_CHECK);
                    } else {
                        // Server reached and NOT banned -> genuinely unblocked.
                        blocked = false;
                        // Regular pinging resumes one interval later, not immediately.
                        handler.postDelayed(pingTask, PING_INTERVAL);
                        listener.onUnblocked();
                    }
                });
            }).start();
        }
    };

    private static String blockSignature(Result r) {
        // For example, msg "Banned" with contacts "a" and "b" gives "Banned|a,b".
        return r.msg + "|" + TextUtils.join(",", r.contacts);
    }

    private static class Result {
        boolean reached = false;   // did we get a real HTTP response from the server?
        boolean banned = false;
        String msg = "";
        String[] contacts = new String[0];
        long left = 0;
    }

    /** Remember the PLAYBOX session id from a response so later requests reuse it. */
    private static void saveSessionCookie(HttpURLConnection con) {
        // Every Set-Cookie header is scanned, and the last PLAYBOX cookie found wins.
        for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
            if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String c : h.getValue()) {
                    if (c != null && c.startsWith(SESSION_COOKIE + "=")) {
                        int end = c.indexOf(';');
                        // This keeps only "PLAYBOX=value" and drops attributes after the first
                        // semicolon.
                        sessionCookie = end > 0 ? c.substring(0, end) : c;
                    }
                }
            }
        }
    }

    /** @return the result; {@code reached} stays false on any network failure. */
    private Result httpGet(String urlStr) {
        Result res = new Result();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if (sessionCookie != null) con.setRequestProperty("Cookie", sessionCookie); // reuse the server session
            int code = con.getResponseCode();
            // A 5xx status or a failed connection counts as not reached, so a blocked user keeps
            // being re-checked rather than treated as unblocked.
            res.reached = (code > 0 && code < 500);   // any real server status = reachable
            saveSessionCookie(con);
            // For error statuses the body is on the error stream, which may be null.
            InputStream is = (code >= 400) ? con.getErrorStream() : con.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) sb.append(line);
                rd.close();
            }
            String body = sb.toString();
            // banned = HTTP 403 OR the JSON body says so (cover both paths).
            if (code == 403 || body.contains("\"banned\":true")) {
                res.banned = true;
                try {
                    JSONObject j = new JSONObject(body);
                    res.msg = j.optString("msg", "");
                    res.left = j.optLong("left", 0);
                    String contact = j.optString("contact", "");
                    // The comma-separated contact string is split without trimming, so "a, b"
                    // gives "a" and " b".
                    if (!contact.isEmpty()) res.contacts = contact.split(",");
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
            // Network / parse error -> reached stays false; watchers keep retrying.
        } finally {
            if (con != null) con.disconnect();
        }
        return res;
    }
}
