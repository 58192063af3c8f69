/*
 * Shows a splash page from app assets in a WebView, then opens MainActivity and closes itself.
 * onCreate forces light mode, draws edge-to-edge and schedules a fallback jump after 5250 ms;
 * createWebView builds the WebView a couple of frames later, and its first onPageFinished replaces
 * that fallback with a 3250 ms timer. Both timers share the openMain runnable and handler, and
 * onDestroy cancels it and tears down the WebView.
 */
package com.pridano.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;

public class SplashActivity extends AppCompatActivity {

    /**
     * Time the splash page stays visible after it finishes loading; the fallback adds 2000 ms to
     * it.
     */
    private static final long SPLASH_DURATION = 3250L;
    private static final int SPLASH_BLUE = 0xFF055CE5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the fallback and the page-loaded timer, so removeCallbacks on this one instance
     * cancels whichever is pending.
     */
    private final Runnable openMain = () -> {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    };

    private WebView webView;
    /**
     * Only the first onPageFinished restarts the timer, so repeated finish callbacks cannot keep
     * pushing MainActivity back.
     */
    private boolean pageStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Force light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        // When the app is relaunched from the launcher while its task already exists, this extra
        // splash closes at once rather than opening MainActivity a second time.
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }

        // let the app draw edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        FrameLayout root = new FrameLayout(this);
        setContentView(root);

        // Create the WebView two frames after the root view is posted
        root.post(() -> root.post(() -> createWebView(root)));

        // Fallback in case the page never finishes loading
        handler.postDelayed(openMain, SPLASH_DURATION + 2000L);
    }

    private void createWebView(FrameLayout root) {
        // The double post may run after the activity has begun closing, in which case no WebView
        // is created.
        if (isFinishing() || isDestroyed()) return;

        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setFocusable(false);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // File access lets the asset page load its local resources; caching is off so it is read
        // fresh each time.
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // start the splash duration once the page is actually loaded
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageStarted) {
                    pageStarted = true;
                    // Removes the 5250 ms fallback first so exactly one openMain is pending, now
                    // due 3250 ms after the page is shown.
                    handler.removeCallbacks(openMain);
                    handler.postDelayed(openMain, SPLASH_DURATION);
                }
            }
        });

        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // If the package lookup fails, v keeps its initial value and the page is still loaded.
        String v = "";
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        webView.loadUrl("file:///android_asset/splash.html#v=" + v);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending openMain so a destroyed splash cannot start MainActivity later;
        // destroying the WebView releases its resources.
        handler.removeCallbacks(openMain);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
