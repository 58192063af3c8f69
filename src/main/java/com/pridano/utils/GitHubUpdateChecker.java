/*
 * Fetches the latest release of the configured GitHub repository on a new background thread and
 * reports the result on the main thread through Callback. The JSON reply gives the version from
 * the tag, the publish time, the notes and the first asset whose name ends in ".apk". The notes
 * and that asset's size are written to the static volatile fields as side effects, so read them
 * after onRelease fires.
 */
package com.pridano.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the latest GitHub Release of this APK for a newer version.
 */
public class GitHubUpdateChecker {

    public interface Callback {
        void onRelease(String latestVersionName, String apkDownloadUrl, String publishedAt);
        void onFailed();
    }

    /** GitHub repo that holds the APK releases (owner/name). */
    public static final String GITHUB_REPO = "example-dev/playbox_apk";

    /**
     * The system property "pridano.github_api" can replace the API base; it must end in a slash
     * because "repos/" is appended directly.
     */
    private static final String LATEST_URL =
            System.getProperty("pridano.github_api", "https://api.github.com/") + "repos/" + GITHUB_REPO + "/releases/latest";

    /** Release notes (GitHub release "body") of the most recently checked release. */
    public static volatile String lastNotes = "";
    /** Size in bytes of that release's APK asset (0 if unknown). */
    public static volatile long lastApkSize = 0;

    /** Fetch the latest release in a background thread; callback runs on the main thread. */
    public static void fetchLatest(Callback callback) {
        // The Handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread calls fetchLatest.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String versionName = null;
            String apkUrl = null;
            String publishedAt = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(LATEST_URL).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setRequestProperty("Accept", "application/vnd.github+json");
                // Any other status, such as 404 for a repository without releases, skips parsing
                // and leaves versionName null, which ends in onFailed.
                if (con.getResponseCode() == 200) {
                    StringBuilder body = new StringBuilder();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) body.append(line);
                    br.close();
                    JSONObject json = new JSONObject(body.toString());
                    String tag = json.optString("tag_name", "");
                    // Strips one leading "v" or "V", so tag "v1.4.2" becomes "1.4.2"; a missing
                    // tag gives an empty string, which also ends in onFailed.
                    versionName = tag.replaceFirst("^[vV]", "").trim();
                    publishedAt = json.optString("published_at", null);
                    // Set before any APK asset is found, so lastNotes changes even when the check
                    // ends in onFailed.
                    lastNotes = json.optString("body", "");
                    JSONArray assets = json.optJSONArray("assets");
                    if (assets != null) {
                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject asset = assets.getJSONObject(i);
                            String name = asset.optString("name", "");
                            // The first asset whose name ends in ".apk", ignoring case, wins;
                            // lastApkSize is only written together with apkUrl.
                            if (name.toLowerCase().endsWith(".apk")) {
                                apkUrl = asset.optString("browser_download_url", null);
                                lastApkSize = asset.optLong("size", 0);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // network/parse error — fall through to onFailed
            } finally {
                if (con != null) con.disconnect();
            }
            // The lambda can only capture effectively final locals, so the results are copied
            // here.
            String v = versionName;
            String u = apkUrl;
            String p = publishedAt;
            main.post(() -> {
                // onRelease needs both a non-empty version and a non-empty APK URL; publishedAt
                // may still be null.
                if (v == null || v.isEmpty() || u == null || u.isEmpty()) {
                    callback.onFailed();
                } else {
                    callback.onRelease(v, u, p);
                }
            });
        }).start();
    }
}
