package com.pridano.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pridano.R;
import com.pridano.utils.AppConfig;
import com.selvazo.bkashpgw.config.BkashConfig;
import com.selvazo.bkashpgw.viewmodel.BkashViewModel;

/**
 * Pays the "price" extra from the "bkashNumber" extra through the bKash module. A completed payment
 * returns RESULT_OK with its trxID as "txnId"; every other end returns RESULT_CANCELED.
 */
public class BkashPaymentActivity extends AppCompatActivity {

    private static final String BKASH_USERNAME = "YOUR_BKASH_USERNAME";
    private static final String BKASH_PASSWORD = "YOUR_BKASH_PASSWORD";
    private static final String BKASH_APP_KEY = "YOUR_BKASH_APP_KEY";
    private static final String BKASH_APP_SECRET = "YOUR_BKASH_APP_SECRET";
    private static final String CALLBACK_URL = AppConfig.BASE_URL + "bkash_callback";

    private BkashViewModel viewModel;
    private boolean ended = false;
    private boolean executing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkash_payment);
        WebView webView = findViewById(R.id.bkashWebView);
        View progress = findViewById(R.id.progressBar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onCallback(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (onCallback(Uri.parse(url))) view.stopLoading();
            }
        });

        viewModel = new ViewModelProvider(this).get(BkashViewModel.class);
        viewModel.getIsLoading().observe(this, loading ->
                progress.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE));
        viewModel.getPaymentSuccessResult().observe(this, result -> webView.loadUrl(result.getBkashUrl()));
        viewModel.getExecuteSuccessResult().observe(this, response -> {
            ended = true;
            setResult(RESULT_OK, new Intent().putExtra("txnId", response.getTrxID()));
            finish();
        });
        viewModel.getErrorMessage().observe(this, this::cancel);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancel("Payment cancelled");
            }
        });

        if (savedInstanceState == null) {
            BkashConfig config = new BkashConfig(BKASH_USERNAME, BKASH_PASSWORD, BKASH_APP_KEY, BKASH_APP_SECRET, true);
            viewModel.initiatePayment(config, getIntent().getStringExtra("price"),
                    "INV" + System.currentTimeMillis(), getIntent().getStringExtra("bkashNumber"), CALLBACK_URL);
        }
    }

    /** Reads the status and paymentID of the callback URL; returns false for any other page. */
    private boolean onCallback(Uri uri) {
        if (!uri.toString().startsWith(CALLBACK_URL)) return false;
        if (ended || executing) return true;
        String status = uri.getQueryParameter("status");
        if ("success".equalsIgnoreCase(status)) {
            executing = true;
            viewModel.executePaymentProcess(uri.getQueryParameter("paymentID"));
        } else {
            cancel("cancel".equalsIgnoreCase(status) ? "Payment cancelled" : "Payment failed");
        }
        return true;
    }

    private void cancel(String message) {
        if (ended) return;
        ended = true;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
