/*
 * Runs the home screen of a TV-oriented player app: it wires four menu cards and a navigation
 * drawer, loads and orders the channel list, checks for app updates, and allows Live TV only after
 * a subscription check. Channels flow from ChannelViewModel into channelList, which is passed as
 * an extra to PlayerActivity. The subscription path goes checkAndLaunchLiveTV, then the phone
 * dialog, then key verification or self-registration, then BkashPaymentActivity (request 100),
 * then registerSubscription, and finally checkAndLaunchLiveTV again. Updates go from getAllApps to
 * considerRelease to maybePromptUpdate. State is shared through the SharedPreferences files
 * "SubscriptionPref" (user_phone, user_name) and "UpdatePref" (notified_version, notified_url).
 */
package com.pridano.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.pridano.R;
import com.pridano.model.Channel;
import com.pridano.utils.AppConfig;
import com.pridano.utils.AppNotifications;
import com.pridano.utils.Config;
import com.pridano.utils.GitHubUpdateChecker;
import com.pridano.utils.PushTopic;
import com.pridano.viewmodel.AppsViewModel;
import com.pridano.viewmodel.ChannelViewModel;
import com.pridano.viewmodel.SubscriptionViewModel;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private ChannelViewModel channelViewModel;
    private AppsViewModel appsViewModel;
    private SubscriptionViewModel subscriptionViewModel;
    private CardView playerCardView;
    private CardView settingsCardView;
    private CardView amaderFTPCardView;
    private CardView requestChannelCardView;

    private ImageView headingImageView;

    /**
     * A single list instance that getAllList clears and refills in place. Intents built later read
     * its current contents, so a tap before the first channel emission passes an empty list.
     */
    private List<Channel> channelList = new ArrayList<>();
    /**
     * Newest release seen so far from either update source; only considerRelease writes these
     * three fields.
     */
    private String latestApkUrl;
    private String latestVersion;
    private String latestUpdatedAt;
    private UpdateTray updateTray;
    /**
     * Limits the automatic tray opening and update notification to at most one per activity
     * instance.
     */
    private boolean updatePromptShown = false;
    /**
     * Registration inputs are kept in fields because onActivityResult, which runs after the
     * payment screen returns, has no access to the submit lambda's locals. In the declaration
     * below only inputPaymentNumber starts as an empty string; the others start as null.
     */
    private int selectedPackageId = 0;
    private String inputName, inputPhone, deviceId, packageKey, inputPaymentNumber = "";
    /**
     * Shown just before the payment activity starts. onActivityResult dismisses it on a failed
     * result or after the registration response arrives.
     */
    private ProgressDialog activationProgressDialog;
    private View navProfileBox;
    private TextView navProfileName;
    private TextView navProfilePhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Because ViewModelProvider(this) scopes the view models to this activity, the same
        // instances survive configuration changes.
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        headingImageView = findViewById(R.id.headingImageId);
        Glide.with(this).load(R.drawable.shape_heading).into(headingImageView);
        channelViewModel = new ViewModelProvider(this).get(ChannelViewModel.class);
        appsViewModel = new ViewModelProvider(this).get(AppsViewModel.class);
        playerCardView = findViewById(R.id.liveTVCardViewId);
        settingsCardView = findViewById(R.id.settingsTVCardViewId);
        amaderFTPCardView = findViewById(R.id.amaderFTPCardViewId);
        requestChannelCardView = findViewById(R.id.requestChannelCardViewId);
        // Hands the tray the views it drives, plus a reference to getAllApps, so the update check
        // can also be started from outside onCreate.
        updateTray = new UpdateTray(this,
                findViewById(R.id.downloadLLId),
                findViewById(R.id.txtUpdateLabel),
                findViewById(R.id.updateAvailableId),
                findViewById(R.id.updateRing),
                findViewById(R.id.downLoadImageViewId),
                this::getAllApps);

        // setUpMenu must run before anything calls refreshNavProfile, because it assigns the
        // drawer header fields that refreshNavProfile needs.
        playerCardView.requestFocus();
        setupFocusForTV();
        setUpMenu();
        // Shows a non-cancelable progress dialog that stays until the first channel emission.
        getAllList();
        AppConfig.load(this, null);
        getAllApps();

        // Entry points of the home screen; only Live TV checks the subscription.
        View.OnClickListener click = view -> {
            // Tells the shared listener's cards apart by view id. Each of the four ids leads to a
            // different screen.
            if (view.getId() == R.id.liveTVCardViewId) {
                checkAndLaunchLiveTV();
            } else if (view.getId() == R.id.amaderFTPCardViewId) {
                startActivity(new Intent(this, ServerListActivity.class));
            } else if (view.getId() == R.id.requestChannelCardViewId) {
                Intent intent = new Intent(this, WebViewActivity.class);
                // The request-channel card opens the configured pay-bill URL, passed to
                // WebViewActivity as the "url" extra.
                intent.putExtra("url", AppConfig.get(AppConfig.PAY_BILL_URL));
                startActivity(intent);
            } else if (view.getId() == R.id.settingsTVCardViewId) {
                startActivity(new Intent(this, CallCenterActivity.class));
            }
        };
        playerCardView.setOnClickListener(click);
        amaderFTPCardView.setOnClickListener(click);
        requestChannelCardView.setOnClickListener(click);
        settingsCardView.setOnClickListener(click);

        // Keep the 4 cards out of D-pad focus on devices without LEANBACK (phones/tablets).
        // On a TV box leave the flag as declared so the cards stay focusable.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            // This runs after setupFocusForTV. On a device that reports television UI mode but
            // lacks LEANBACK, these calls therefore override the focusable flags set there for the
            // player and settings cards.
            playerCardView.setFocusable(false);
            amaderFTPCardView.setFocusable(false);
            requestChannelCardView.setFocusable(false);
            settingsCardView.setFocusable(false);
        }

        // Notification channels, and the notification permission on Android 13+
        AppNotifications.ensureChannels(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Request code 201
        // just labels this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !AppNotifications.canPost(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 201);
        }

        // Global broadcast topic
        PushTopic.subscribe();

        // Start an update download requested by a notification's Update button
        handleUpdateIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateTray is assigned in onCreate, which runs before either lifecycle callback. The
        // tray's own onResume/onPause follow the activity's.
        if (updateTray != null) updateTray.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateTray != null) updateTray.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when the existing activity instance receives a new intent, so a notification tapped
        // while the app is open is handled here rather than in onCreate.
        super.onNewIntent(intent);
        // App was already open when the Update button was tapped
        handleUpdateIntent(intent);
    }

    /**
     * Starts a tray download only when the intent's URL equals the URL saved in maybePromptUpdate.
     * Example: a notification carries URL A, but a later release overwrote notified_url with B;
     * tapping the old notification returns at the equality check and downloads nothing.
     */
    private void handleUpdateIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(AppNotifications.EXTRA_UPDATE_URL);
        if (url == null || url.isEmpty()) return;
        // Only honour notification extras while they still match the release
        // saved as the last notified one.
        String notifiedUrl = getSharedPreferences("UpdatePref", MODE_PRIVATE)
                .getString("notified_url", null);
        if (!url.equals(notifiedUrl)) return;
        // Removing the extra stops the same intent from starting a second download if it is
        // handled again.
        intent.removeExtra(AppNotifications.EXTRA_UPDATE_URL);
        String version = getSharedPreferences("UpdatePref", MODE_PRIVATE)
                .getString("notified_version", null);
        updateTray.startDownload(url, version);
    }

    /**
     * Called when the viewer taps Live TV.
     * Confirms the subscription against the panel; the activation dialog shows
     * only when no phone is saved or the subscription is not active.
     */
    private void checkAndLaunchLiveTV() {
        // A saved user_phone means a subscription was confirmed or registered on this device
        // before.
        SharedPreferences pref = getSharedPreferences("SubscriptionPref", MODE_PRIVATE);
        String savedPhone = pref.getString("user_phone", null);

        // Stored in the field because onActivityResult later sends it to registerSubscription. If
        // ANDROID_ID is missing or blank, the model name is used with each run of whitespace
        // turned into an underscore; for example, model "Box Pro 4" gives "TV_Box_Pro_4".
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.trim().isEmpty()) {
            deviceId = "TV_" + Build.MODEL.replaceAll("\\s+", "_");
        }

        // With no saved phone, the app goes straight to the dialog without making a network
        // request.
        if (savedPhone == null) {
            showPhoneVerificationDialog(deviceId);
            return;
        }

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Checking Subscription Status...");
        dialog.setCancelable(false);
        dialog.show();

        // Each tap registers a new observer tied to this activity's lifecycle. The progress dialog
        // is dismissed before the response is handled, whatever the outcome.
        subscriptionViewModel.verifySubscription(savedPhone, deviceId).observe(this, response -> {
            dialog.dismiss();
            if (response != null && "active".equalsIgnoreCase(response.getStatus())) {
                Intent intent = new Intent(this, PlayerActivity.class);
                // The field is always an ArrayList, so the cast to Serializable holds. The player
                // is started at index 0.
                intent.putExtra("channelList", (Serializable) channelList);
                intent.putExtra("startIndex", 0);
                startActivity(intent);
            } else {
                String msg = (response != null) ? response.getMessage() : "Connection Error!";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // A null response (shown as "Connection Error!") or any non-active status re-opens
                // the phone dialog so the viewer can verify again.
                showPhoneVerificationDialog(deviceId);
            }
        });
    }

    private void showPhoneVerificationDialog(String deviceId) {
        // গ্লোবাল স্টাইল অনুযায়ী AlertDialog তৈরি
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        // A null parent is passed because the dialog supplies the window. The layout holds a phone
        // field and an activation-key field; submit behaves differently depending on whether the
        // key field is showing.
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_for_enter_mobile_number, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextInputLayout keyInputLayout = view.findViewById(R.id.keyInputLayout);
        TextInputEditText etPhone = view.findViewById(R.id.etPhoneNumber);
        TextInputEditText etKey = view.findViewById(R.id.etActivationCode);
        MaterialButton btnSubmit = view.findViewById(R.id.btnSubmit);
        MaterialButton btnCancel = view.findViewById(R.id.btnCancel);

        // Submit runs in two steps. The first press, with the key layout hidden, checks the phone.
        // If the panel answers require_key, checkSubscriptionStatus reveals the key layout, so the
        // next press in the same dialog sends phone plus key.
        btnSubmit.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String key = etKey.getText().toString().trim();

            if (phone.isEmpty()) {
                etPhone.setError("Please enter phone number");
                return;
            }

            // The key layout's visibility is the only state that decides which step runs.
            if (keyInputLayout.getVisibility() == View.VISIBLE) {
                if (key.isEmpty()) { etKey.setError("Please enter Activation Key"); return; }
                verifyWithActivationKey(phone, deviceId, key, dialog);
            } else {
                checkSubscriptionStatus(phone, deviceId, keyInputLayout, dialog);
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // ফোন নম্বর চেক করার মেথড
    private void checkSubscriptionStatus(String phone, String deviceId, TextInputLayout keyInputLayout, AlertDialog dialog) {
        // Outcomes by status: "active" saves the user and opens the player; "require_key" reveals
        // the key field and leaves the dialog open; "device_mismatch" shows a toast and leaves the
        // dialog open. Any other status, or a null response, closes the dialog and opens
        // self-registration with the phone pre-filled.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking Subscription...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // An empty string is sent as the key for the phone-only check.
        subscriptionViewModel.verifySubscription(phone, deviceId, "").observe(this, response -> {
            progressDialog.dismiss();
            if (response != null && "active".equalsIgnoreCase(response.getStatus())) {
                saveUserAndOpenPlayer(phone, response.getUserName(), dialog);
            } else if (response != null && "require_key".equalsIgnoreCase(response.getStatus())) {
                keyInputLayout.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Admin Created Account! Enter Activation Key.", Toast.LENGTH_LONG).show();
            } else if (response != null && "device_mismatch".equalsIgnoreCase(response.getStatus())) {
                Toast.makeText(this, "Account is already active on another device!", Toast.LENGTH_LONG).show();
            } else {
                // The phone dialog is closed before self-registration so the two dialogs never
                // show together.
                dialog.dismiss();
                openSelfRegistrationFlow(phone, deviceId);
            }
        });
    }

    // Verifies the phone, device ID and activation key against the panel.
    private void verifyWithActivationKey(String phone, String deviceId, String key, AlertDialog dialog) {
        // On "active" it confirms and saves the user exactly as the phone-only path does. On
        // "invalid_key" it leaves the dialog open for another try; on anything else it shows the
        // server message, or "Verification Failed!" when there is no response.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying Activation Key...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        subscriptionViewModel.verifySubscription(phone, deviceId, key)
                .observe(this, response -> {
                    progressDialog.dismiss();
                    if (response != null && "active".equalsIgnoreCase(response.getStatus())) {
                        Toast.makeText(this, "Device Linked Successfully!", Toast.LENGTH_SHORT).show();
                        saveUserAndOpenPlayer(phone, response.getUserName(), dialog);
                    } else if (response != null && "invalid_key".equalsIgnoreCase(response.getStatus())) {
                        Toast.makeText(this, "Incorrect Activation Key!", Toast.LENGTH_LONG).show();
                    } else {
                        String msg = (response != null) ? response.getMessage() : "Verification Failed!";
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    // নতুন ইউজারের জন্য রেজিস্ট্রেশন ডায়ালগ ওপেন করার মেথড
    private void openSelfRegistrationFlow(String phone, String deviceId) {
        // Builds the registration dialog from the packages in AppConfig. Submit validates the
        // fields, saves the chosen package and inputs into fields, shows the activation progress
        // dialog, and starts the payment activity with the price as text. The name is read from
        // the field with id etActivationCode.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_for_self_registration, null);

        TextInputEditText etPhoneNumber = dialogView.findViewById(R.id.etPhoneNumber);
        TextInputEditText etActivationCode = dialogView.findViewById(R.id.etActivationCode);
        TextInputEditText etBkashNumber = dialogView.findViewById(R.id.etBkashNumber);
        AutoCompleteTextView spinnerPackage = dialogView.findViewById(R.id.spinnerPackage);
        TextInputEditText etPrice = dialogView.findViewById(R.id.etPrice);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancel);
        MaterialButton btnSubmit = dialogView.findViewById(R.id.btnSubmit);

        if (phone != null && !phone.isEmpty()) {
            etPhoneNumber.setText(phone);
        }

        // Package names/prices come from the app config.
        List<AppConfig.AppPackage> appPackages = AppConfig.getPackages();
        // When there are no packages, the method returns before creating the dialog, so nothing is
        // shown except the toast.
        if (appPackages.isEmpty()) {
            Toast.makeText(this, "No package available right now. Please contact Customer Care.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // labels keeps the same order as appPackages, so a dropdown position indexes straight into
        // appPackages.
        List<String> labels = new ArrayList<>();
        for (AppConfig.AppPackage p : appPackages) labels.add(p.label());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, labels);
        spinnerPackage.setAdapter(adapter);
        // The one-element array is a mutable holder that the lambdas can change; a plain local int
        // would have to be effectively final to be captured.
        final int[] selectedIndex = {0};
        // Passing false sets the text without filtering, so the dropdown still lists every package
        // instead of only the one matching this label. Index 0 matches this initial text and
        // price.
        spinnerPackage.setText(labels.get(0), false);
        etPrice.setText(appPackages.get(0).priceText());
        spinnerPackage.setOnItemClickListener((parent, view, position, id) -> {
            selectedIndex[0] = position;
            etPrice.setText(appPackages.get(position).priceText());
        });

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSubmit.setOnClickListener(v -> {
            inputPhone = (etPhoneNumber.getText() != null) ? etPhoneNumber.getText().toString().trim() : "";
            inputName = (etActivationCode.getText() != null) ? etActivationCode.getText().toString().trim() : "";
            String inputBkash = (etBkashNumber.getText() != null) ? etBkashNumber.getText().toString().trim() : "";
            String inputPrice = (etPrice.getText() != null) ? etPrice.getText().toString().trim() : "";

            // ভ্যালিডেশন চেক করবে
            if (inputPhone.isEmpty()) {
                etPhoneNumber.setError("Enter phone number");
                return;
            }
            if (inputName.isEmpty()) {
                etActivationCode.setError("Enter name");
                return;
            }
            if (inputBkash.isEmpty()) {
                etBkashNumber.setError("Enter bKash number");
                return;
            }

            // The package comes from the last dropdown click, or index 0 if the viewer never
            // changed it.
            AppConfig.AppPackage chosen = appPackages.get(selectedIndex[0]);
            selectedPackageId = chosen.id;
            packageKey = chosen.name;
            inputPaymentNumber = inputBkash;
            // Whole prices lose the decimal part: 500.0 becomes "500", while 499.5 stays "499.5".
            String packagePrice = chosen.price == Math.floor(chosen.price)
                    ? String.valueOf((long) chosen.price) : String.valueOf(chosen.price);

            if (inputName.isEmpty()) {
                Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
                return;
            }

            // প্রোগ্রেস ডায়ালগ শো করবে
            activationProgressDialog = new ProgressDialog(this);
            activationProgressDialog.setMessage("Activating Package...");
            activationProgressDialog.setCancelable(false);
            activationProgressDialog.show();

            // বিকাশ পেমেন্ট একটিভিটি কল করবে (রেজাল্ট কোড ১০০)
            Intent intent = new Intent(this, BkashPaymentActivity.class);
            intent.putExtra("bkashNumber", inputBkash);
            intent.putExtra("price", packagePrice);
            // Request code 100 is the value onActivityResult checks for. The field values set
            // above must stay unchanged until that result arrives.
            startActivityForResult(intent, 100);

            // Only this dialog closes here; activationProgressDialog stays up until the payment
            // result comes back.
            dialog.dismiss(); // পেমেন্টের জন্য যাওয়ার আগে ডায়ালগ ক্লোজ
        });

        dialog.show();
    }

    // ইউজারকে সেভ করার এবং প্লেয়ার ওপেন করার হেল্পার মেথড
    private void saveUserAndOpenPlayer(String phone, String userName, AlertDialog dialog) {
        // user_phone is always written. user_name is written only when the server returned a
        // non-empty name, so a name already cached is not blanked.
        SharedPreferences.Editor editor = getSharedPreferences("SubscriptionPref", MODE_PRIVATE)
                .edit().putString("user_phone", phone);
        // store the name immediately so the navigation drawer can show it
        if (userName != null && !userName.isEmpty()) {
            editor.putString("user_name", userName);
        }
        editor.apply();
        // apply() updates the in-memory preferences at once, so refreshNavProfile already reads
        // the new phone and name.
        refreshNavProfile();

        // The dialog parameter may be null; it is dismissed only when provided.
        if (dialog != null) dialog.dismiss();

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("channelList", (Serializable) channelList);
        intent.putExtra("startIndex", 0);
        startActivity(intent);
    }

    // বিকাশ পেমেন্ট একটিভিটি থেকে আসা রেজাল্ট হ্যান্ডেল করার অংশ
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request code 100 (the payment screen) is handled. A non-OK result just closes the
        // activation progress dialog.
        super.onActivityResult(requestCode, resultCode, data);

        // পেমেন্ট ফেইল করলে বা ক্যানসেল করলে ডায়ালগ বন্ধ করবে
        if (requestCode == 100 && resultCode != RESULT_OK) {
            if (activationProgressDialog != null) activationProgressDialog.dismiss();
        }

        // পেমেন্ট সফল হলে সার্ভারে সেন্ড করবে
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The payment screen returns its transaction id in the "txnId" extra.
            String txnID = data.getStringExtra("txnId");

            // Registration combines the payment transaction id with the fields saved on submit;
            // "AUTO" and "Active" are fixed argument values.
            subscriptionViewModel.registerSubscription(inputName, inputPhone, txnID, deviceId, "AUTO", packageKey, "Active", selectedPackageId, inputPaymentNumber)
                    .observe(this, response -> {
                        activationProgressDialog.dismiss();
                        if (response != null && "success".equalsIgnoreCase(response.getStatus())) {
                            getSharedPreferences("SubscriptionPref", MODE_PRIVATE).edit()
                                    .putString("user_phone", inputPhone)
                                    .putString("user_name", inputName).apply();
                            refreshNavProfile();
                            Toast.makeText(this, "Success: " + response.getMessage(), Toast.LENGTH_LONG).show();
                            // After a successful registration it does not open the player
                            // directly. checkAndLaunchLiveTV re-verifies the newly saved phone and
                            // this device first.
                            checkAndLaunchLiveTV();
                        } else {
                            String errMsg = (response != null) ? response.getMessage() : "Failed to Subscribe!";
                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    // Update check: the latest GitHub release first, then the web panel.
    // Only a newer version replaces the one already known.
    private void getAllApps() {
        // The GitHub release is considered first, so when both sources report the same version,
        // the GitHub entry with its notes and APK size is kept. If GitHub fails, only the web
        // panel is checked.
        GitHubUpdateChecker.fetchLatest(new GitHubUpdateChecker.Callback() {
            @Override
            public void onRelease(String versionName, String apkUrl, String publishedAt) {
                // Notes and size are read from static fields of GitHubUpdateChecker that hold the
                // last fetched release.
                considerRelease(versionName, apkUrl, publishedAt,
                        GitHubUpdateChecker.lastNotes, GitHubUpdateChecker.lastApkSize);
                maybePromptUpdate();
                checkWebUpdate();
            }

            @Override
            public void onFailed() {
                // GitHub unreachable -> fall back to the web panel alone
                checkWebUpdate();
            }
        });
    }

    /**
     * Set on the first call; later runs of getAllApps skip registering another observer. The one
     * observer already registered keeps reacting to new emissions.
     */
    private boolean webUpdateObserved = false;

    private void checkWebUpdate() {
        if (webUpdateObserved) return;   // observe the panel list only once
        webUpdateObserved = true;
        // Only the first entry of the panel's app list is used.
        appsViewModel.getAppsList().observe(this, appList -> {
            if (appList != null && !appList.isEmpty()) {
                // The update date is only known when the panel's APK info
                // describes the same version.
                String serverVersionName = appList.get(0).getVersionName();
                AppConfig.ApkInfo info = AppConfig.getLatestApk();
                // Example: panel version "2.1.0" and ApkInfo version "2.1.0" give ApkInfo's
                // updatedAt. If ApkInfo is "2.0.0", updatedAt is null.
                String updatedAt = (info != null && serverVersionName != null
                        && serverVersionName.equals(info.versionName))
                        ? info.updatedAt : null;
                // The panel supplies no release notes or size, so an empty string and 0 are
                // passed.
                considerRelease(serverVersionName, appList.get(0).getFileLocation(),
                        updatedAt, "", 0L);
                maybePromptUpdate();
            }
        });
    }

    /** Keeps the newest of everything observed (GitHub release or web panel). */
    private void considerRelease(String versionName, String apkUrl, String updatedAt,
                                 String notes, long apkSize) {
        // Entries without a version or URL are dropped. The first valid one is accepted, and later
        // ones replace it only if strictly newer. Example: known "1.5.0", then "1.4.9" is ignored,
        // "1.5.0" is ignored as equal, and "1.5.1" replaces it.
        if (versionName == null || versionName.isEmpty()
                || apkUrl == null || apkUrl.isEmpty()) return;
        if (latestVersion == null || isUpdateAvailable(latestVersion, versionName)) {
            latestVersion = versionName;
            latestApkUrl = apkUrl;
            latestUpdatedAt = updatedAt;
            updateTray.setRelease(versionName, apkUrl, notes, apkSize);
        }
    }

    private boolean hasUpdate() {
        // Compares against the installed version. If that version cannot be read, it is null and
        // isUpdateAvailable returns false, so no update is reported.
        return latestVersion != null
                && isUpdateAvailable(getPresentVersionName(), latestVersion);
    }

    /** Opens the update tray and fires one notification per new version. */
    private void maybePromptUpdate() {
        // The isFinishing and isDestroyed checks cover callbacks that arrive after the activity
        // has started closing. Because the flag is set here, a newer release found later in the
        // same instance still reaches the tray through setRelease but does not reopen it or raise
        // a notification.
        if (updatePromptShown || !hasUpdate() || isFinishing() || isDestroyed()) return;
        updatePromptShown = true;
        updateTray.open();
        SharedPreferences updPref = getSharedPreferences("UpdatePref", MODE_PRIVATE);
        // Never notify twice for the same version. The URL is stored as well so
        // a notification tap targets the APK which was announced.
        if (!latestVersion.equals(updPref.getString("notified_version", null))) {
            AppNotifications.showUpdate(this, latestVersion, latestApkUrl);
            updPref.edit()
                    .putString("notified_version", latestVersion)
                    .putString("notified_url", latestApkUrl)
                    .apply();
        }
    }

    private String getPresentVersionName() {
        try {
            // Reads this app's own installed versionName. Null is returned only when the lookup
            // throws NameNotFoundException.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Formats the leading "yyyy-MM-dd" of a date string as "dd MMM yyyy" (null if unparseable). */
    private String formatDate(String raw) {
        // Only the first ten characters are parsed, so a timestamp with a time part is cut down to
        // its date. Input shorter than ten characters or that fails to parse returns null, which
        // addProfileRow shows as a dash.
        if (raw == null || raw.length() < 10) return null;
        try {
            java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(raw.substring(0, 10));
            return new java.text.SimpleDateFormat("dd MMM yyyy", Locale.US).format(d);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares two dotted version strings.
     *
     * @param currentVersion Installed app version. Example: "1.2.0".
     * @param remoteVersion Latest available version. Example: "1.5.1".
     * @return true if remoteVersion is newer than currentVersion.
     */
    public boolean isUpdateAvailable(String currentVersion, String remoteVersion) {
        // If either value is missing, update availability cannot be trusted.
        if (currentVersion == null || remoteVersion == null) {
            return false;
        }

        // Split versions into major/minor/patch parts.
        // "1.5.2-beta" -> ["1", "5", "2-beta"]
        String[] currentV = currentVersion.split("\\.");
        // Parts are compared as numbers, not as text: "1.10" against "1.9" compares 10 with 9 at
        // the second part and returns true.
        String[] remoteV = remoteVersion.split("\\.");

        // Compare both versions from left to right: major -> minor -> patch.
        int maxLength = Math.max(currentV.length, remoteV.length);

        // The first part that differs decides the result. Example: "1.2" against "1.2.0" pads the
        // missing third part with 0, every part is equal, and the method returns false.
        for (int i = 0; i < maxLength; i++) {

            // Missing parts are treated as 0.
            // Example: "1.2" compares like "1.2.0".
            int currentPart = (i < currentV.length) ? toInt(currentV[i]) : 0;
            int remotePart = (i < remoteV.length) ? toInt(remoteV[i]) : 0;

            // Remote part is newer, so update is available.
            if (remotePart > currentPart) {
                return true;
            }

            // Current part is newer, so remote version is not an update.
            if (remotePart < currentPart) {
                return false;
            }
        }

        // Every compared part is equal, so there is no new update.
        return false;
    }

    /**
     * Converts a version part to integer.
     *
     * @param part Version part. Example: "5" from "5-beta".
     * @return Integer value of all digits in the part. Returns 0 if no number found.
     */
    private int toInt(String part) {
        // Example:
        // "2-beta" -> "2"
        // "beta" -> ""
        String digits = part.replaceAll("[^0-9]", "");

        // Treat missing/non-numeric suffix such as "beta" as version part 0.
        if (digits.isEmpty()) {
            // All digits in the part are joined: "1rc2" becomes "12". A part with no digits, such
            // as "beta", counts as 0.
            return 0;
        }

        try {
            // Digit strings too large for an int throw NumberFormatException and also count as 0.
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Orders active channels by the category sequence in Config.categoryOrder, then appends the
     * remaining active channels in the order the source gave them. Inactive channels are dropped.
     */
    private void getAllList() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait...");
        progressDialog.setMessage("Getting all channels");
        progressDialog.setCancelable(false);
        progressDialog.show();
        channelViewModel.getChannels().observe(this, channels -> {
            // Each emission builds the list from scratch, so a repeated update does not
            // duplicate channels.
            List<Channel> sortedList = new ArrayList<>();
            // Categories are matched case-insensitively. Channels with a null category never match
            // here and can only be added by the loop that follows.
            for (String cat : Config.categoryOrder) {
                for (Channel ch : channels) {
                    if (ch.getChannelCategory() != null &&
                            ch.getChannelCategory().equalsIgnoreCase(cat) &&
                            ch.isChannelActive()) {
                        sortedList.add(ch);
                    }
                }
            }
            for (Channel ch : channels) {
                // contains uses Channel's equals to skip channels already placed. The cost grows
                // with the square of the channel count.
                if (ch.isChannelActive() && !sortedList.contains(ch)) {
                    sortedList.add(ch);
                }
            }
            // The list is refilled in place rather than replaced, so the same reference is kept.
            channelList.clear();
            channelList.addAll(sortedList);
            // The progress dialog is dismissed on every emission; after the first one the calls
            // have no visible effect.
            progressDialog.dismiss();
        });
    }

    private void setUpMenu() {
        ImageView imageView = findViewById(R.id.imageViewId);
        DrawerLayout drawerLayout = findViewById(R.id.main);
        NavigationView navigationView = findViewById(R.id.navigationView);

        imageView.setOnClickListener(view -> drawerLayout.openDrawer(GravityCompat.START));
        navigationView.setItemIconTintList(null);
        // The header views are looked up once and kept in fields. Until this runs,
        // refreshNavProfile returns immediately.
        View navHeader = navigationView.getHeaderView(0);
        navProfileBox = navHeader.findViewById(R.id.navProfileBox);
        navProfileName = navHeader.findViewById(R.id.navProfileName);
        navProfilePhone = navHeader.findViewById(R.id.navProfilePhone);
        navProfileBox.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            showProfileDialog();
        });
        refreshNavProfile();
        // Returning false leaves no drawer item shown as selected. The drawer is closed after any
        // item, including exit.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.exitId) {
                showExitDialog();
            } else if (id == R.id.websiteId) {
                openUrl(AppConfig.get(AppConfig.WEBSITE_URL));
            } else if (id == R.id.profileId) {
                showProfileDialog();
            } else if (id == R.id.communityId) {
                openUrl(AppConfig.get(AppConfig.WHATSAPP_GROUP_LINK));
            } else if (id == R.id.appUpdateId) {
                // Just open the update panel; the tray shows the current update state.
                updateTray.open();
            } else if (id == R.id.aboutUsId) {
                showInfoDialog(R.drawable.ic_menu_circle_info, getString(R.string.about_title), getText(R.string.about_body));
            } else if (id == R.id.privacyPolicyId) {
                showInfoDialog(R.drawable.ic_menu_shield_halved, getString(R.string.privacy_policy), getText(R.string.privacy_body));
            } else if (id == R.id.shareId) {
                shareApp();
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return false;
        });

        // Back never finishes the activity directly: it closes an open drawer, or otherwise asks
        // for confirmation in the exit dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    showExitDialog();
                }
            }
        });
    }

    /** Small in-app information dialog (About / Privacy Policy). */
    private void showInfoDialog(int icon, String title, CharSequence body) {
        // Inflated with a null parent because the dialog window supplies the layout.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
        ((ImageView) view.findViewById(R.id.infoIcon)).setImageResource(icon);
        ((TextView) view.findViewById(R.id.infoTitle)).setText(title);
        ((TextView) view.findViewById(R.id.infoBody)).setText(body);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.infoClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();

        // Width is the smaller of 360dp and 90% of the screen width. Example: density 2 at 1920px
        // gives min(720, 1728) = 720px; a 720px-wide phone at density 3 gives min(1080, 648) =
        // 648px.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // fixed width, capped to the screen so it fits any TV
            int width = Math.round(Math.min(360 * dm.density, dm.widthPixels * 0.9f));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // fixed height once measured: caps at 75% of screen (longer pages
            // scroll) but never stretches a short page up to 75%
            final int maxH = Math.round(dm.heightPixels * 0.75f);
            // post waits until the view has been laid out, so getHeight returns the measured
            // height. The window is only shrunk, never grown, when content is taller than 75% of
            // the screen height.
            view.post(() -> {
                if (view.getHeight() > maxH && dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(width, maxH);
                }
            });
        }
        // Starting focus on the close button lets a remote dismiss the dialog at once.
        view.findViewById(R.id.infoClose).requestFocus(); // D-pad friendly
    }

    /** Opens the native Android share sheet with the configured share link. */
    private void shareApp() {
        // The configured share link is inserted into the share_text string resource.
        String link = AppConfig.get(AppConfig.SHARE_LINK);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "PLAYBOX");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, link));
        try {
            // Any exception while starting the chooser is caught and shown as a toast.
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            Toast.makeText(this, "No app found to share", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens a URL with whichever app handles it. */
    private void openUrl(String url) {
        // Any exception, including from a malformed or missing URL or from having no handling app,
        // turns into a toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the subscriber's name/phone in the drawer header. Detection uses the
     * saved phone; a missing name is fetched with the profile call and cached.
     */
    private void refreshNavProfile() {
        // Returns early until setUpMenu has assigned the header fields. With no saved phone the
        // profile box is hidden.
        if (navProfileBox == null) return;
        SharedPreferences pref = getSharedPreferences("SubscriptionPref", MODE_PRIVATE);
        String phone = pref.getString("user_phone", null);
        String name = pref.getString("user_name", null);
        if (phone == null) {
            navProfileBox.setVisibility(View.GONE);
            return;
        }
        // The my_profile string is the placeholder while no name is cached.
        navProfileName.setText(name != null && !name.isEmpty() ? name : getString(R.string.my_profile));
        navProfilePhone.setText(phone);
        navProfileBox.setVisibility(View.VISIBLE);
        if (name == null || name.isEmpty()) fetchNameForNav(phone);
    }

    /**
     * Once set, no further name request is made in this activity instance, even if the first
     * request failed or returned an empty name.
     */
    private boolean navNameRequested = false;

    /** One-shot background fetch of the viewer's name, then update the header. */
    private void fetchNameForNav(String phone) {
        if (navNameRequested) return; // fetch only once
        navNameRequested = true;
        // The fetch is asynchronous, so the callback checks that the activity is still alive
        // before touching views or preferences.
        AppConfig.fetchProfile(phone, getAndroidDeviceId(), (p, error) -> {
            if (p == null || isFinishing() || isDestroyed()) return;
            String fetched = p.optString("user_name");
            // An empty name is not cached, so the header keeps showing the placeholder.
            if (fetched.isEmpty()) return;
            getSharedPreferences("SubscriptionPref", MODE_PRIVATE).edit().putString("user_name", fetched).apply();
            refreshNavProfile();
        });
    }

    private String getAndroidDeviceId() {
        // Same fallback rule as in checkAndLaunchLiveTV, but the deviceId field is left unchanged.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.trim().isEmpty()) {
            deviceId = "TV_" + Build.MODEL.replaceAll("\\s+", "_");
        }
        return deviceId;
    }

    /** Shows the "My Profile" dialog: design first, then fetched account details. */
    private void showProfileDialog() {
        // Without a saved phone there is nothing to look up, so only a toast is shown.
        String phone = getSharedPreferences("SubscriptionPref", MODE_PRIVATE).getString("user_phone", null);
        if (phone == null) {
            // No subscription yet -> nothing meaningful to show.
            Toast.makeText(this, "No subscription yet — open Watch Live TV to activate.", Toast.LENGTH_LONG).show();
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_profile, null);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(view).create();

        TextView txtName = view.findViewById(R.id.txtProfileName);
        TextView txtInitial = view.findViewById(R.id.txtProfileInitial);
        TextView txtStatus = view.findViewById(R.id.txtProfileStatus);
        TextView txtError = view.findViewById(R.id.txtProfileError);
        View progress = view.findViewById(R.id.profileProgress);
        LinearLayout rows = view.findViewById(R.id.profileRows);
        View btnClose = view.findViewById(R.id.btnProfileClose);
        btnClose.setOnClickListener(v -> dialog.dismiss());

        String savedName = getSharedPreferences("SubscriptionPref", MODE_PRIVATE).getString("user_name", "");
        // The cached name fills the header at once; the fetched name replaces it when the response
        // arrives.
        setProfileHeader(txtName, txtInitial, savedName);

        // The window layout is set after show(); the width is a fixed 340dp with no screen cap.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            int width = Math.round(340 * getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        btnClose.requestFocus(); // D-pad / TV remote friendly

        AppConfig.fetchProfile(phone, getAndroidDeviceId(), (p, error) -> {
            // If the dialog was already closed, the response is ignored.
            if (!dialog.isShowing()) return; // user already closed it
            progress.setVisibility(View.GONE);
            if (p == null) {
                txtError.setText(error);
                txtError.setVisibility(View.VISIBLE);
                return;
            }
            String name = p.optString("user_name");
            setProfileHeader(txtName, txtInitial, name);
            // Unlike fetchNameForNav, this writes the fetched name even when it is empty.
            getSharedPreferences("SubscriptionPref", MODE_PRIVATE).edit().putString("user_name", name).apply();
            refreshNavProfile();

            String status = p.optString("account_status");
            txtStatus.setText(status.toUpperCase(Locale.US));
            // "Active" gets the active background, "Expired" or "Blocked" the expired one, and
            // every other status the neutral one. All comparisons ignore case.
            txtStatus.setBackgroundResource("Active".equalsIgnoreCase(status)
                    ? R.drawable.bg_status_active
                    : ("Expired".equalsIgnoreCase(status) || "Blocked".equalsIgnoreCase(status)
                    ? R.drawable.bg_status_expired : R.drawable.bg_status_other));
            txtStatus.setVisibility(View.VISIBLE);

            // An unlimited account shows "Unlimited" in place of the expiry date and package type.
            boolean unlimited = p.optBoolean("is_unlimited", false);
            addProfileRow(rows, "Profile Name", name);
            addProfileRow(rows, "Mobile Number", p.optString("phone_number"));
            addProfileRow(rows, "Payment Number", p.optString("payment_number"));
            addProfileRow(rows, "Package Name", p.optString("package_name"));
            addProfileRow(rows, "Purchase Date", formatDate(p.optString("purchase_date")));
            addProfileRow(rows, "Expiry Date", unlimited ? "Unlimited" : formatDate(p.optString("expiry_date")));
            addProfileRow(rows, "Package Type", unlimited ? "Unlimited" : p.optString("package_type"));
            // Shown as "used / max"; missing values leave just the separator.
            addProfileRow(rows, "Devices", p.optString("devices_used") + " / " + p.optString("max_devices"));
            addProfileRow(rows, "Status", status);
        });
    }

    private void setProfileHeader(TextView name, TextView initial, String value) {
        // A blank or null value falls back to the my_profile string and the initial "P". Otherwise
        // the trimmed text is used: "  tv user " shows "tv user" with initial "T".
        boolean hasName = value != null && !value.trim().isEmpty();
        name.setText(hasName ? value.trim() : getString(R.string.my_profile));
        initial.setText(hasName ? value.trim().substring(0, 1).toUpperCase(Locale.ROOT) : "P");
    }

    private void addProfileRow(LinearLayout rows, String label, String value) {
        // Inflated with rows as parent but not attached, so the row gets rows' layout params and
        // is then added by hand.
        View row = getLayoutInflater().inflate(R.layout.item_profile_row, rows, false);
        ((TextView) row.findViewById(R.id.txtRowLabel)).setText(label);
        ((TextView) row.findViewById(R.id.txtRowValue)).setText(value == null || value.isEmpty() ? "—" : value);
        // Rows are appended in call order; each profile dialog inflates a fresh layout, so rows
        // never pile up across dialogs.
        rows.addView(row);
    }

    private void showExitDialog() {
        // Glassmorphism exit dialog: translucent card over a blurred background.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
        // Confirm calls finishAffinity, which finishes this activity and those below it in the
        // task that share its affinity.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(view).create();

        view.findViewById(R.id.btnExitCancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnExitConfirm).setOnClickListener(v -> {
            dialog.dismiss();
            finishAffinity();
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            Window w = dialog.getWindow();
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // fixed width (never full-screen on Android TV)
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Width is the smaller of 360dp and the screen width minus 40dp. At density 2 on a
            // 1920px screen that is min(720, 1840) = 720px.
            int width = Math.round(Math.min(360 * dm.density, dm.widthPixels - 40 * dm.density));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // dim + background blur
            w.setDimAmount(0.75f);
            // Background blur exists from API 31 (S). setAttributes is called again so the blur
            // radius changed on the attributes object takes effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                w.getAttributes().setBlurBehindRadius(Math.round(8 * dm.density));
                w.setAttributes(w.getAttributes());
            }
        }

        // subtle entrance animation
        View card = view.findViewById(R.id.exitCard);
        // The card starts transparent, at 92% scale and 10dp lower, then eases back to its resting
        // state over 250 ms.
        card.setAlpha(0f);
        card.setScaleX(0.92f);
        card.setScaleY(0.92f);
        card.setTranslationY(10f * getResources().getDisplayMetrics().density);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setDuration(250).setInterpolator(new DecelerateInterpolator(2f)).start();

        // default focus = Cancel (safe button) — important for TV remote UX
        view.findViewById(R.id.btnExitCancel).requestFocus();
    }

    private void setupFocusForTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Only in television UI mode are the player and settings cards made focusable, including
        // in touch mode; the other two cards keep their layout settings.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            // Set focus on playerCardView and settingsCardView for TV
            playerCardView.setFocusable(true);
            playerCardView.setFocusableInTouchMode(true);
            settingsCardView.setFocusable(true);
            settingsCardView.setFocusableInTouchMode(true);
        }
    }
}
