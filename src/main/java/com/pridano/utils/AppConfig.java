/*
 * Holds app-wide settings, support numbers, subscription packages and the latest APK entry in
 * static memory, fed from a JSON config fetched over HttpURLConnection. load first applies the
 * copy saved in SharedPreferences, then fetches the server copy on a new thread. Only a body that
 * parses with success true is applied and saved back. parse builds all new data before swapping it
 * in under the class lock, and the getters are synchronized and return list copies. fetchProfile
 * reuses the same HTTP helper for a single POST and answers on the main thread.
 */
package com.pridano.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote-controlled settings for the whole app, cached in SharedPreferences.
 * Starts with a cached copy, refreshes in the background, and notifies the
 * caller again once the fresh data is applied.
 */
public class AppConfig {

    /**
     * Keys into settings. The server may also send other keys, and get() returns those too.
     */
    public static final String WEBSITE_URL   = "website_url";
    public static final String SHARE_LINK    = "share_link";
    public static final String PAY_BILL_URL  = "pay_bill_url";
    public static final String WHATSAPP_GROUP_LINK = "whatsapp_group_link";

    /**
     * The system property pridano.base_url can override the base. Both endpoint URLs below are
     * fixed when the class loads, so setting the property later has no effect.
     */
    public static final String BASE_URL    = System.getProperty("pridano.base_url", "https://app.example/");
    private static final String CONFIG_URL = BASE_URL + "app_config.php";
    private static final String PROFILE_URL = BASE_URL + "api.php?action=profile";

    public interface ProfileCallback {
        void onResult(JSONObject profile, String message);
    }

    /**
     * One support contact. type defaults to call when the config leaves it out, and
     * getCareNumbers(type) filters on it.
     */
    public static class CareNumber {
        public final String title;
        public final String phone;
        public final String type;
        CareNumber(String title, String phone, String type) {
            this.title = title; this.phone = phone; this.type = type;
        }
    }

    /**
     * One package from the config. When fields are missing, parse uses price 0, 30 validity days,
     * a device limit of 1 and not unlimited.
     */
    public static class AppPackage {
        public final int id;
        public final String name;
        public final double price;
        public final int validityDays;
        public final int deviceLimit;
        public final boolean unlimited;

        AppPackage(int id, String name, double price, int validityDays, int deviceLimit, boolean unlimited) {
            this.id           = id;
            this.name         = name;
            this.price        = price;
            this.validityDays = validityDays;
            this.deviceLimit  = deviceLimit;
            this.unlimited    = unlimited;
        }

        /** Price string, e.g. "1000 BDT". */
        public String priceText() {
            // Whole prices drop the decimal part, so 500.0 gives "500 BDT", while 49.5 stays "49.5
            // BDT".
            return (price == Math.floor(price) ? String.valueOf((long) price) : String.valueOf(price)) + " BDT";
        }

        /** Package name as-is. */
        public String label() {
            return name;
        }
    }

    public static class ApkInfo {
        public final String versionName;
        public final String url;
        public final String updatedAt;

        public ApkInfo(String versionName, String url, String updatedAt) {
            this.versionName = versionName;
            this.url = url;
            this.updatedAt = updatedAt;
        }
    }

    private static final String PREFS = "AppConfigCache";
    private static final String KEY_JSON = "config_json";

    /**
     * Fallbacks for the four known keys. Every parse starts from a copy of this map, so if the
     * server omits or blanks a key, its default comes back rather than a stale value.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put(PAY_BILL_URL, "https://billing.example/BillPayment/Index");
        DEFAULTS.put(WEBSITE_URL, "https://site.example");
        DEFAULTS.put(WHATSAPP_GROUP_LINK, "https://chat.whatsapp.com/INVITE_CODE");
        DEFAULTS.put(SHARE_LINK, "https://share.example/App.apk");
    }

    /**
     * Starts as the defaults until the cache or the server config is parsed.
     */
    private static final Map<String, String> settings = new HashMap<>(DEFAULTS);
    private static final List<CareNumber> careNumbers = new ArrayList<>();
    private static final List<AppPackage> packages = new ArrayList<>();
    /**
     * Stays null until a config with a latest_apk object is applied, and goes back to null when a
     * later config has none.
     */
    private static ApkInfo latestApk = null;
    /**
     * Makes the SharedPreferences copy be read only once per process, so later load calls skip the
     * disk read and go straight to the refresh.
     */
    private static boolean cacheRead = false;

    /** Load the cache now and invoke onLoaded (on the main thread), then refresh
     *  from the server in the background and invoke onLoaded again once the fresh
     *  data is applied. */
    public static void load(Context context, Runnable onLoaded) {
        // The application context is kept instead of the caller's, because the background thread
        // can outlive this call and any activity that made it.
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());

        // 1) cached copy first (works offline / before first refresh)
        if (!cacheRead) {
            cacheRead = true;
            String cached = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null);
            if (cached != null) parse(cached);
        }
        // onLoaded is posted even when no cache exists, so the first callback may see only
        // defaults. It runs a second time only if the refresh succeeds.
        if (onLoaded != null) main.post(onLoaded);

        // 2) fresh copy in background, then notify again so screens re-render
        new Thread(() -> {
            String body = httpGet(CONFIG_URL);
            // A failed request, or a body that parse rejects, leaves memory and the cache
            // unchanged and skips the second callback.
            if (body == null || !parse(body)) return;
            // The raw body is saved only after parse accepted it, so the cache holds a config that
            // parsed with success true.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_JSON, body).apply();
            if (onLoaded != null) main.post(onLoaded);
        }).start();
    }

    /** Parse + apply a JSON body. Returns true if applied. */
    private static synchronized boolean parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A body without success true is rejected before any shared state is touched.
            if (!json.optBoolean("success", false)) return false;

            Map<String, String> newSettings = new HashMap<>(DEFAULTS);
            JSONObject s = json.optJSONObject("settings");
            if (s != null) {
                JSONArray names = s.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String k = names.getString(i);
                    // Values are trimmed and empty ones skipped, so a blank known key keeps its
                    // default. optString stores numbers and booleans in their string form.
                    String v = s.optString(k, "").trim();
                    if (!v.isEmpty()) newSettings.put(k, v);
                }
            }

            List<CareNumber> newCare = new ArrayList<>();
            JSONArray care = json.optJSONArray("care_numbers");
            // A missing array just gives an empty list. An entry that isn't an object makes
            // getJSONObject throw, and that rejects the whole body.
            for (int i = 0; care != null && i < care.length(); i++) {
                JSONObject c = care.getJSONObject(i);
                newCare.add(new CareNumber(c.optString("title"), c.optString("phone"), c.optString("type", "call")));
            }

            List<AppPackage> newPkgs = new ArrayList<>();
            JSONArray pk = json.optJSONArray("packages");
            for (int i = 0; pk != null && i < pk.length(); i++) {
                JSONObject p = pk.getJSONObject(i);
                newPkgs.add(new AppPackage(
                        p.optInt("id"),
                        p.optString("name"),
                        p.optDouble("price", 0),
                        p.optInt("validity_days", 30),
                        p.optInt("device_limit", 1),
                        p.optBoolean("is_unlimited", false)));
            }

            ApkInfo newApk = null;
            JSONObject apk = json.optJSONObject("latest_apk");
            if (apk != null) {
                newApk = new ApkInfo(
                        apk.optString("version_name"),
                        apk.optString("file_location"),
                        apk.optString("uploaded_at"));
            }

            // Every section is parsed into locals first. The shared fields are replaced only after
            // all sections succeeded, and all of this runs inside this synchronized method, so a
            // malformed body leaves the previous config in place.
            settings.clear();
            settings.putAll(newSettings);
            careNumbers.clear();
            careNumbers.addAll(newCare);
            packages.clear();
            packages.addAll(newPkgs);
            latestApk = newApk;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized String get(String key) {
        String v = settings.get(key);
        // Unknown keys fall back to DEFAULTS, which returns null for keys it doesn't hold either.
        return v != null ? v : DEFAULTS.get(key);
    }

    public static synchronized List<CareNumber> getCareNumbers() {
        // Returns a copy, so callers can iterate over it while a refresh replaces the list.
        return new ArrayList<>(careNumbers);
    }

    public static synchronized List<CareNumber> getCareNumbers(String type) {
        List<CareNumber> out = new ArrayList<>();
        for (CareNumber c : careNumbers) {
            // type must not be null, and matching ignores case, so "CALL" matches call.
            if (type.equalsIgnoreCase(c.type)) out.add(c);
        }
        return out;
    }

    public static synchronized List<AppPackage> getPackages() {
        return new ArrayList<>(packages);
    }

    /** Latest APK info from the config, or null if none. */
    public static synchronized ApkInfo getLatestApk() {
        return latestApk;
    }

    /** Calls api.php?action=profile in the background with the given phone number
     *  and device id. The callback runs on the main thread and gets the profile
     *  JSON (null on failure) plus the message to show. */
    public static void fetchProfile(String phone, String deviceId, ProfileCallback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject profile = null;
            // This default is kept when the request or the JSON parsing fails. Only the server's
            // message on a non-success status replaces it.
            String message = "Connection error! Please try again.";
            try {
                JSONObject req = new JSONObject();
                req.put("phone_number", phone);
                req.put("device_id", deviceId);
                String body = httpPost(PROFILE_URL, req.toString());
                if (body != null) {
                    JSONObject json = new JSONObject(body);
                    // On a success status the profile object is taken as it is, and the message
                    // stays at its default.
                    if ("success".equalsIgnoreCase(json.optString("status"))) {
                        profile = json.optJSONObject("profile");
                    } else {
                        message = json.optString("message", "Profile not found.");
                    }
                }
            } catch (Exception e) {
                // keep defaults
            }
            final JSONObject p = profile;
            final String m = message;
            // The results are copied into final locals so the lambda can capture them. cb runs on
            // the main thread and must not be null.
            main.post(() -> cb.onResult(p, m));
        }).start();
    }

    private static String httpGet(String urlStr) {
        return request(urlStr, null);
    }

    private static String httpPost(String urlStr, String jsonBody) {
        return request(urlStr, jsonBody);
    }

    /** tiny GET (jsonBody == null) or POST helper */
    private static String request(String urlStr, String jsonBody) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            // Eight-second connect and read limits stop the background thread from hanging on a
            // dead network.
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            if (jsonBody != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(jsonBody.getBytes("UTF-8"));
                }
            }
            // For status 400 and above the error stream is read, so the server's error text still
            // comes back to the caller. Null is returned only for an exception, such as a timeout,
            // or a missing stream.
            InputStream is = con.getResponseCode() >= 400
                    ? con.getErrorStream() : con.getInputStream();
            if (is == null) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
