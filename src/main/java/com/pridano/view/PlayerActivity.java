/*
 * Full-screen live TV player. It reads a serialized channel list and a start index from the
 * launching Intent, then plays one channel at a time through an ExoPlayer whose network reads go
 * through OkHttp. Over the video it shows a category-filtered channel picker, a slide-up info
 * card, a numeric-jump OSD, a swipe-driven brightness/volume OSD and a block screen driven by the
 * tracker. Touch, D-pad, digit keys and list clicks all end in playChannel(), which starts
 * tracking and refreshes the info card. The picker, key navigation and the filtered list share
 * currentIndex, overlaySelectedPosition and currentCategoryIndex. Every delayed hide and tick is a
 * Runnable field posted on one main-thread Handler and re-armed by removing it and then posting it
 * again.
 */
package com.pridano.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridano.R;
import com.pridano.adapter.ChannelAdapter;
import com.pridano.model.Channel;
import com.pridano.utils.Config;
import com.pridano.utils.PlayboxTracker;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * Serves as both the channel adapter's click listener and the tracker's listener, so a row tap
 * arrives in onChannelClick() and block state arrives in onBlocked() or onUnblocked().
 */
public class PlayerActivity extends AppCompatActivity
        implements ChannelAdapter.OnChannelClickListener,
        PlayboxTracker.Listener {

    private static final String TAG = "PlayerActivity";

    /**
     * Milliseconds the info card stays up after a tune. showChannelInfo() restarts this timer on
     * every tune, so zapping quickly keeps the card visible.
     */
    private static final long CHANNEL_INFO_DURATION = 2000;
    // --- Brightness/Volume overlay auto-hide ---
    private static final int OVERLAY_HIDE_DELAY = 1000;

    // --- Channel picker overlay auto-hide (ms) ---
    private static final int AUTO_HIDE_DELAY = 5000;

    /**
     * Idle time in ms after the last digit before executeChannelJump() runs. It is also the length
     * of the shrinking timer bar, so the bar reaches zero just as the jump fires.
     */
    private static final long NUMBER_INPUT_DELAY = 2000;
    /**
     * When the buffer already holds this many digits, the next digit clears it and starts a new
     * number. For example, typing 1,2,3,4,5 leaves "5".
     */
    private static final int MAX_CHANNEL_DIGITS = 4;

    // --- Movement in pixels below which a touch counts as a tap ---
    private static final float MIN_SWIPE_DISTANCE = 50;

    // --- Block-screen default messages ---
    private static final String HUD_PERMANENT_MSG = "\u0986\u09aa\u09a8\u09be\u09b0 \u09b8\u0982\u09af\u09cb\u0997\u099f\u09bf \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964\n\u0986\u09aa\u09a8\u09be\u09b0 ISP \u098f\u09b0 \u09b8\u09be\u09a5\u09c7 \u09af\u09cb\u0997\u09be\u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8\u0964";
    /**
     * renderHudMessage() splits this text around the {TIME} placeholder with indexOf, so the
     * placeholder must stay in it or the substring calls fail.
     */
    private static final String HUD_TIMED_MSG = "\u0986\u09aa\u09a8\u09be\u09b0 \u09b8\u0982\u09af\u09cb\u0997\u099f\u09bf {TIME} \u098f\u09b0 \u099c\u09a8\u09cd\u09af \u09ac\u09cd\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964";

    private PlayerView playerView;
    private ExoPlayer player;

    private RecyclerView recyclerView;
    private FrameLayout channelOverlay;

    private ImageView btnLeft;

    private LinearLayout channelInfoCard;
    private TextView txtInfoNumber, txtInfoName,
            txtInfoCategory, txtInfoCategoryDot, txtInfoQuality;
    private ImageView imgInfoLogo;
    private View infoLiveDot;

    // --- Block-screen / HUD ---
    private FrameLayout blockedOverlay, hudCard;
    private TextView txtBlockedMessage;
    private LinearLayout blockedContactSection, blockedNumbers;
    private View hudStatusDot;

    private ImageView btnRight;

    /**
     * Full list from the Intent. Numeric jumps, the start index and the info card's channel number
     * all index into this list.
     */
    private ArrayList<Channel> channelList;
    /**
     * Channels of the selected category. loadChannelList() clears and refills it in place before
     * handing it to the adapter, so an empty category leaves it empty.
     */
    private ArrayList<Channel> filteredList = new ArrayList<>();

    private ChannelAdapter adapter;

    /**
     * Position of the playing channel. changeChannel() and the Enter handler read it against
     * filteredList, while onCreate() and executeChannelJump() set it from channelList positions.
     */
    private int currentIndex = 0;
    private int currentCategoryIndex = 0;
    /**
     * Row highlighted in the open picker. D-pad up/down move it, and only Enter or a click copies
     * it into currentIndex.
     */
    private int overlaySelectedPosition = 0;
    private boolean isOverlayVisible = false;

    private ProgressBar progressBar;
    private ImageView pictureInPictureImageView;
    private TextView txtCategory;

    private TextView txtChannelNumber;
    private View numberOsd, numberTimerBar;
    /**
     * Kept so that a new digit or a hide can cancel the running countdown before another one
     * starts.
     */
    private ObjectAnimator numberTimerAnim;
    // The two endless animations, cancelled in onDestroy().
    private ObjectAnimator hudBlinkAnim, liveDotPulseAnim;

    // --- Side overlay for brightness/volume: icon + vertical fill bar + %.
    // Brightness is swiped on the LEFT half of the screen, volume on the
    // RIGHT half; the overlay is shown on the opposite side. ---
    private LinearLayout overlayContainer;
    private ImageView overlayIcon;
    private FrameLayout verticalBarTrack;
    private View verticalBarFill;
    private TextView overlayText;

    // Large centered % shown while brightness/volume is being adjusted.
    private TextView txtCenterPercent;
    /**
     * Builds an OkHttp client with default settings. setupExoPlayer() uses it once as the player's
     * data source client.
     */
    private OkHttpClient buildOkHttpClient() {
        return new OkHttpClient.Builder()
                .build();
    }

    /**
     * One main-looper Handler for every delayed hide and tick in this activity. This lets
     * onDestroy() clear them all with a single removeCallbacksAndMessages(null).
     */
    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * The Runnables are kept in final fields because removeCallbacks() matches by instance. A
     * fresh lambda would not cancel an earlier post.
     */
    private final Runnable hideChannelOverlayRunnable = this::hideOverlay;

    private final Runnable hideChannelNumberRunnable = this::hideNumberOsd;
    /**
     * Hides only the side brightness/volume OSD. The large centre percentage has its own runnable
     * and timer.
     */
    private final Runnable hideStatusOverlayRunnable =
            () -> overlayContainer.setVisibility(View.GONE);
    private float initialX;       // touch-down X for tap/swipe detection
    private float initialY;       // touch-down Y

    private boolean isSwiping = false;   // true once a swipe has been handled
    /**
     * Holds the vertical movement, under one 20px step, that is left over between ACTION_MOVE
     * events, so a slow drag still adds up to whole steps. ACTION_DOWN resets it.
     */
    private float gestureDeltaAccumulator = 0;
    /**
     * Digits typed so far for a numeric jump. executeChannelJump() empties it, and so does a new
     * digit once it is full.
     */
    private StringBuilder channelInputBuffer = new StringBuilder();
    private final Runnable channelJumpRunnable = this::executeChannelJump;

    // Hides the big center % once the swipe ends (~1s linger). It gets
    // re-posted (removed + re-queued) on every swipe step so the % STAYS
    // visible for as long as you keep sliding, then disappears shortly after
    // you release/stop.
    private final Runnable hideCenterPercentRunnable =
            () -> txtCenterPercent.setVisibility(View.GONE);

    // --- Brightness: read once from system → single source of truth ---
    private float currentBrightness = 0.5f;
    /**
     * Defaults to automatic when the setting can't be read. onDestroy() writes this value back
     * after controlBrightnessStep() may have forced manual mode.
     */
    private int originalBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    private PlayboxTracker tracker;
    private Channel currentChannel;
    private String hudMessage = "";
    /**
     * Countdown shown on the block screen. onBlocked() clamps it to zero or more, and hudTicker
     * lowers it by one each second.
     */
    private long hudRemain = 0;          // seconds
    /**
     * Decrements first, then renders, and reposts only while time is left. With hudRemain at 1 it
     * drops to 0, renders the text without a chip and stops.
     */
    private final Runnable hudTicker = new Runnable() {
        @Override public void run() {
            if (hudRemain > 0) hudRemain--;
            renderHudMessage();
            if (hudRemain > 0) mainHandler.postDelayed(this, 1000);
        }
    };
    private final Runnable hideChannelInfoRunnable =
            this::hideChannelInfoNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The views must exist before the tracker is built, because the
        // tracker's callbacks update them. The adapter and player must exist before
        // updateCategoryUI() and playChannel() use them.
        super.onCreate(savedInstanceState);
        // The layout is forced to landscape, and the brightness/volume gestures split this
        // landscape width into halves.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_player);
        hideSystemUI();
        // Runs before any view lookup because it only touches window attributes and system
        // settings.
        initBrightness();
        initViews();
        initTracker();
        Intent intent = getIntent();

        // Unchecked cast of a Serializable extra. A missing extra gives null, which the emptiness
        // check below handles.
        channelList =
                (ArrayList<Channel>)
                        intent.getSerializableExtra("channelList");

        currentIndex =
                intent.getIntExtra("startIndex", 0);

        // With nothing to play, the activity shows a toast and closes before any adapter or player
        // is created.
        if (channelList == null ||
                channelList.isEmpty()) {

            Toast.makeText(
                    this,
                    "No channels found",
                    Toast.LENGTH_SHORT
            ).show();

            finish();
            return;
        }

        // An out-of-range start index falls back to the first channel instead of failing later in
        // get().
        if (currentIndex < 0 ||
                currentIndex >= channelList.size()) {

            currentIndex = 0;
        }

        // setupRecyclerView() creates the adapter that updateCategoryUI() later feeds with
        // filteredList. setupExoPlayer() must come before playChannel(), which returns early while
        // player is null.
        setupRecyclerView();
        setupExoPlayer();

        int startIndex = currentIndex;
        updateCategoryUI();
        // updateCategoryUI() resets currentIndex to 0, so the start index is put back after it.
        currentIndex = startIndex;
        // Highlights the start row in the picker so that opening it lands on the playing channel.
        adapter.setSelectedPosition(currentIndex);

        // Looks up the channel in the full list by the index from the Intent, then starts tracking
        // and shows the info card through playChannel().
        playChannel(
                channelList.get(currentIndex)
        );

        // Touch and button listeners are attached only after the player and adapter exist, so no
        // handler runs against uninitialised fields.
        setupListeners();
    }

    /** Position the brightness/volume OSD on the given side of the video. */
    private void setOverlaySide(boolean left) {
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) overlayContainer.getLayoutParams();
        // START/END are used instead of LEFT/RIGHT, so in a right-to-left layout direction the two
        // sides swap.
        lp.gravity = left
                ? (Gravity.CENTER_VERTICAL | Gravity.START)
                : (Gravity.CENTER_VERTICAL | Gravity.END);
        overlayContainer.setLayoutParams(lp);
    }

    // --- Initialize brightness from current system value (single source). ---
    private void initBrightness() {
        try {
            // The system value is on a 0..255 scale and window brightness uses 0..1. For example,
            // 128 gives about 0.502.
            int sysBrightness = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            currentBrightness = sysBrightness / 255f;
        } catch (Exception e) {
            // If the setting can't be read, brightness starts at the middle of the range.
            currentBrightness = 0.5f;
        }
        // Apply to window immediately
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Window brightness affects the screen only while this window is showing. It does not
        // change the system setting.
        layoutParams.screenBrightness = currentBrightness;
        getWindow().setAttributes(layoutParams);
        // Remember the user's brightness mode so onDestroy() can restore it.
        try {
            // Read once at start, before any swipe could switch the mode to manual.
            originalBrightnessMode = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            originalBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
    }

    private void hideSystemUI() {
        // Sticky immersive mode: an edge swipe shows the bars for a moment and they hide again by
        // themselves. This is applied once, in onCreate().
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Looks up every view once. Clipping to the outline lets the rounded backgrounds of the number
     * OSD and the info card clip their children. setupBlockHud() and startLiveDotPulse() run here
     * because they need the views just found.
     */
    private void initViews() {
        playerView = findViewById(R.id.playerView);
        recyclerView = findViewById(R.id.recyclerChannels);
        channelOverlay = findViewById(R.id.channelOverlay);
        progressBar = findViewById(R.id.progressBar);
        pictureInPictureImageView =
                findViewById(R.id.pictureInPictureImageViewId);
        btnLeft = findViewById(R.id.backId);
        btnRight = findViewById(R.id.forwardId);
        txtCategory =
                findViewById(R.id.channelCategoryTitleId);
        txtChannelNumber =
                findViewById(R.id.txtChannelNumber);
        numberOsd = findViewById(R.id.numberOsd);
        numberOsd.setClipToOutline(true);
        numberTimerBar = findViewById(R.id.numberTimerBar);
        overlayContainer = findViewById(R.id.overlayContainer);
        overlayIcon = findViewById(R.id.overlayIcon);
        verticalBarTrack = findViewById(R.id.verticalBarTrack);
        verticalBarFill = findViewById(R.id.verticalBarFill);
        overlayText = findViewById(R.id.overlayText);
        // Big center %
        txtCenterPercent = findViewById(R.id.txtCenterPercent);
        // Device block / ban badge
        blockedOverlay = findViewById(R.id.blockedOverlay);
        hudCard = findViewById(R.id.hudCard);
        txtBlockedMessage = findViewById(R.id.txtBlockedMessage);
        blockedContactSection = findViewById(R.id.blockedContactSection);
        blockedNumbers = findViewById(R.id.blockedNumbers);
        hudStatusDot = findViewById(R.id.hudStatusDot);
        setupBlockHud();
        channelInfoCard =
                findViewById(R.id.channelInfoCard);
        channelInfoCard.setClipToOutline(true);
        txtInfoNumber = findViewById(R.id.txtInfoNumber);
        txtInfoName = findViewById(R.id.txtInfoName);
        txtInfoCategory = findViewById(R.id.txtInfoCategory);
        imgInfoLogo = findViewById(R.id.imgInfoLogo);
        txtInfoQuality = findViewById(R.id.txtInfoQuality);
        txtInfoCategoryDot = findViewById(R.id.txtInfoCategoryDot);
        infoLiveDot = findViewById(R.id.infoLiveDot);
        startLiveDotPulse();
    }
    private void initTracker() {
        // The device is identified to the tracker by its Android ID, its manufacturer plus model
        // name, and a TV flag.
        String androidId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        String deviceName =
                Build.MANUFACTURER + " " +
                        Build.MODEL;

        android.app.UiModeManager uiModeManager =
                (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);

        // && binds tighter than ||, so the null check guards only the UI-mode test. The device
        // counts as TV if its UI mode is television or it has the leanback feature.
        boolean isTv =
                uiModeManager != null &&
                        uiModeManager.getCurrentModeType()
                                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                        || isAndroidTV();

        tracker = new PlayboxTracker(
                this,
                androidId,
                deviceName,
                isTv
        );
    }

    @Override
    public void onBlocked(String message, String[] contacts, long secondsLeft) {
        if (player != null) player.stop();     // kill any audio underneath
        progressBar.setVisibility(View.GONE);
        hideOverlay();

        // A null or blank message becomes empty, which makes renderHudMessage() use the built-in
        // templates.
        hudMessage = message == null ? "" : message.trim();
        // Negative seconds are treated as no countdown at all.
        hudRemain = Math.max(0, secondsLeft);
        renderHudMessage();

        // The rows are rebuilt from scratch so repeated calls don't stack them. Blank entries are
        // skipped, and the section is hidden when no rows remain.
        blockedNumbers.removeAllViews();
        if (contacts != null) {
            for (String c : contacts) {
                String n = c.trim();
                if (!n.isEmpty()) blockedNumbers.addView(makeHudNumber(n));
            }
        }
        blockedContactSection.setVisibility(
                blockedNumbers.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // Tick the countdown down every second.
        mainHandler.removeCallbacks(hudTicker);
        // The ticker is removed just above, so only one one-second chain runs even when
        // onBlocked() is called again.
        if (hudRemain > 0) mainHandler.postDelayed(hudTicker, 1000);

        // Smooth dissolve-in from whatever is on screen.
        blockedOverlay.animate().cancel();
        if (blockedOverlay.getVisibility() != View.VISIBLE) {
            blockedOverlay.setAlpha(0f);
            blockedOverlay.setVisibility(View.VISIBLE);
            blockedOverlay.animate().alpha(1f).setDuration(500).start();
        } else {
            // Already visible: an interrupted fade is snapped back to fully opaque.
            blockedOverlay.setAlpha(1f);
        }

        // Put the first number in focus so D-pad users land on it.
        if (blockedNumbers.getChildCount() > 0)
            blockedNumbers.getChildAt(0).requestFocus();
    }
    @Override
    public void onUnblocked() {
        hideBlockedScreen();
        playChannel(currentChannel);
    }
    private void hideBlockedScreen() {
        // Stops the countdown and fades out over 420ms. The overlay stays VISIBLE, with falling
        // alpha, until the end action sets it GONE.
        mainHandler.removeCallbacks(hudTicker);
        blockedOverlay.animate().cancel();
        blockedOverlay.animate().alpha(0f).setDuration(420)
                .withEndAction(() -> blockedOverlay.setVisibility(View.GONE)).start();
    }
    /**
     * The overlay counts as shown only while VISIBLE and above zero alpha. A fade-in still at
     * alpha 0 does not count yet, while a fade-out in progress still does.
     */
    private boolean isBlockedScreenVisible() {
        return blockedOverlay != null
                && blockedOverlay.getVisibility() == View.VISIBLE
                && blockedOverlay.getAlpha() > 0f;
    }
    private void renderHudMessage() {
        // Picks one of three layouts. With a message: the message, then a countdown chip on a new
        // line while time remains. With no message and time left: the timed template with the chip
        // in place of {TIME}. With neither: the permanent template. For example, an empty message
        // with 90s left gives the template prefix, a chip for 1 minute 30 seconds, then the
        // suffix.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!hudMessage.isEmpty()) {
            sb.append(hudMessage);
            if (hudRemain > 0) {
                sb.append("\n");
                appendHudChip(sb, banLeftText(hudRemain));
            }
        } else if (hudRemain > 0) {
            String tpl = HUD_TIMED_MSG;
            int i = tpl.indexOf("{TIME}");
            sb.append(tpl.substring(0, i));
            appendHudChip(sb, banLeftText(hudRemain));
            sb.append(tpl.substring(i + "{TIME}".length()));
        } else {
            sb.append(HUD_PERMANENT_MSG);
        }
        txtBlockedMessage.setText(sb);
    }

    private void appendHudChip(SpannableStringBuilder sb, String text) {
        // The span covers exactly the text just appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps later
        // appends, such as the template suffix, out of the chip.
        int s = sb.length();
        sb.append(text);
        sb.setSpan(new HudChipSpan(), s, sb.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    private static String banLeftText(long s) {
        // Shows only the two largest units. For example, 3725s gives h=1, m=2 and drops the
        // seconds, 125s gives 2 minutes 5 seconds, and 45s shows seconds only.
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;

        if (h > 0)
            return h + " ঘণ্টা " + m + " মিনিট";

        if (m > 0)
            return m + " মিনিট " + sec + " সেকেন্ড";

        return sec + " সেকেন্ড";
    }

    private TextView makeHudNumber(String number) {

        // Pixel sizes below are dp values multiplied by density, so the padding and glow look the
        // same on every screen.
        float d = getResources().getDisplayMetrics().density;

        TextView tv = new TextView(this);

        tv.setText(number);

        // Uses the same bold HUD font as the countdown chip.
        tv.setTypeface(hudTitleFont(700));

        tv.setTextSize(14.4f);

        tv.setTextColor(0xFF00F0FF);

        tv.setLetterSpacing(0.083f);

        // Zero offsets with a density-scaled radius give an even glow around the digits rather
        // than a drop shadow.
        tv.setShadowLayer(
                8f * d,
                0f,
                0f,
                0xB300F0FF
        );

        tv.setLineSpacing(0f, 1.6f);

        tv.setGravity(Gravity.CENTER);

        tv.setPadding(
                Math.round(8 * d),
                Math.round(2 * d),
                Math.round(8 * d),
                Math.round(2 * d)
        );

        tv.setBackgroundResource(
                R.drawable.bg_hud_number
        );

        // Focusable but not focusable in touch mode: D-pad users can land on a row, while a touch
        // clicks it straight away without first taking focus.
        tv.setFocusableInTouchMode(false);
        tv.setFocusable(true);
        tv.setClickable(true);

        tv.setOnClickListener(v -> {
            try {
                // Everything except digits and '+' is stripped from the number, e.g. "+1 (555)
                // 010" becomes "+1555010". ACTION_DIAL only opens the dialer with the number
                // filled in; it places no call.
                Intent dial = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse(
                                "tel:" +
                                        number.replaceAll(
                                                "[^0-9+]",
                                                ""
                                        )
                        )
                );

                // A missing dialer or any other failure is swallowed, so a tap simply does
                // nothing.
                startActivity(dial);

            } catch (Exception ignored) {}
        });

        return tv;
    }

    private Typeface hudTitleFont(int weight) {
        // Uses the bundled font, or the default bold face if getFont() returns null.
        Typeface base = androidx.core.content.res.ResourcesCompat
                .getFont(this, R.font.orbitron);
        if (base == null) base = Typeface.DEFAULT_BOLD;
        // From API 28 an exact numeric weight such as 700 can be applied. Older versions take only
        // the BOLD style, so the weight is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(base, weight, false);
        }
        return Typeface.create(base, Typeface.BOLD);
    }
    private void setupBlockHud() {

        // The cut-corner size and stroke widths below are in dp, scaled by density.
        float d =
                getResources()
                        .getDisplayMetrics()
                        .density;

        ShapeAppearanceModel shape =
                new ShapeAppearanceModel.Builder()
                        .setAllCorners(
                                CornerFamily.CUT,
                                16f * d
                        )
                        .build();

        // Each row is {stroke width in dp, alpha byte}. Row 0 has no stroke and carries the dark
        // fill; the later rows are transparent and stroked, stacking into a glow.
        int[][] glow = {
                {0, 0},
                {8, 0x12},
                {4, 0x22},
                {1, 0x66}
        };

        Drawable[] layers =
                new Drawable[glow.length];

        for (int i = 0;
             i < glow.length;
             i++) {

            MaterialShapeDrawable l =
                    new MaterialShapeDrawable(shape);

            // Only the bottom layer is filled. The upper layers must stay transparent or they
            // would cover the fill beneath them.
            l.setFillColor(
                    ColorStateList.valueOf(
                            i == 0
                                    ? 0xE60A0E17
                                    : 0x00000000
                    )
            );

            if (glow[i][0] > 0) {

                // Shifting the row's alpha into the top byte and OR-ing in the fixed RGB builds
                // the stroke colour, e.g. 0x66 gives 0x66FF003C.
                l.setStroke(
                        glow[i][0] * d,
                        (glow[i][1] << 24) |
                                0xFF003C
                );
            }

            layers[i] = l;
        }

        // LayerDrawable draws in array order, so the filled layer sits at the bottom and the
        // strokes are drawn over it.
        hudCard.setBackground(
                new LayerDrawable(layers)
        );

        // The outline shadow colour setters exist only from API 28. Older devices keep the default
        // shadow colour.
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.P) {

            hudStatusDot
                    .setOutlineAmbientShadowColor(
                            0xFFFF003C
                    );

            hudStatusDot
                    .setOutlineSpotShadowColor(
                            0xFFFF003C
                    );
        }

        // Fades the status dot between 20% and full alpha, back and forth without end. It runs
        // even while the block screen is hidden.
        ObjectAnimator blink =
                ObjectAnimator.ofFloat(
                        hudStatusDot,
                        View.ALPHA,
                        0.2f,
                        1f
                );

        blink.setDuration(800);
        blink.setRepeatMode(ValueAnimator.REVERSE);
        blink.setRepeatCount(
                ValueAnimator.INFINITE
        );

        blink.start();
        // Kept so that onDestroy() can cancel the endless animation.
        hudBlinkAnim = blink;

        // The card width is capped at the screen width minus 56dp. Only a fixed width can exceed
        // this, because MATCH_PARENT and WRAP_CONTENT are negative constants.
        int maxW =
                Math.round(
                        getResources()
                                .getDisplayMetrics()
                                .widthPixels
                                - 56 * d
                );

        if (hudCard.getLayoutParams().width > maxW) {

            hudCard.getLayoutParams().width =
                    maxW;
        }
    }
    private void setupListeners() {
        // --- Full-screen touch listener for swipe/tap ---
        playerView.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {

                // DOWN must be consumed, or the view would not receive the later MOVE and UP
                // events of this touch.
                case MotionEvent.ACTION_DOWN:
                    initialX = event.getX();
                    initialY = event.getY();
                    isSwiping = false;
                    gestureDeltaAccumulator = 0f;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Once any step has been applied, the whole touch counts as a swipe, so its UP
                    // will not toggle the picker.
                    if (handleGesture(event)){
                        isSwiping = true;
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    // A tap must never have produced a step and must end within MIN_SWIPE_DISTANCE
                    // of its start on both axes.
                    if (!isSwiping && isTap(event)) {
                        // performClick() keeps accessibility click handling working for the custom
                        // touch handling.
                        v.performClick();
                        toggleOverlay();
                    }
                    isSwiping = false;
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled touch ends without toggling anything.
                    isSwiping = false;
                    return true;
            }

            return false;
        });
        // --- Category navigation ---
        btnLeft.setOnClickListener(v -> handleLeft());
        // These arrows change the category only. They do not change the playing channel.
        btnRight.setOnClickListener(v -> handleRight());

        // --- PiP button ---
        pictureInPictureImageView.setOnClickListener(v -> {
            // With the PiP app-op allowed the activity enters PiP at once. Otherwise, from API 26,
            // the system PiP settings page for this app is opened.
            if (hasPipPermission()) {
                enterPipModeAndClose();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requestPipPermission();
                } else {
                    Toast.makeText(this, "PiP not supported",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void setupExoPlayer() {
        // Every media request carries this fixed desktop-browser User-Agent, set through the
        // OkHttp data source factory.
        String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

        OkHttpClient okHttpClient = buildOkHttpClient();

        DataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(userAgent);

        // The media source factory chooses the source type from the MIME type that playChannel()
        // sets on each MediaItem.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        playerView.setPlayer(player);

        // This listener only drives the loading spinner. Errors are logged and the spinner is
        // hidden, with no retry.
        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e(TAG, "ErrorCode: " + error.errorCode + " | " + error.getMessage(), error);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_IDLE leaves the spinner as it is. Only buffering shows it, and ready or
                // ended hides it.
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void playChannel(Channel channel) {
        // Does nothing for a null channel, an empty link or before the player exists.
        // currentChannel and tracking are set before loading, so onUnblocked() and onRestart() can
        // replay it. currentIndex is not touched here; each caller sets it.
        if (channel == null) return;
        String url = channel.getChannelLink();
        if (url == null || url.isEmpty() || player == null) return;
        currentChannel = channel;
        tracker.startWatching(channel.getChannelId(), channel.getChannelName());
        progressBar.setVisibility(View.VISIBLE);

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(Uri.parse(url));

        // The stream type is guessed from a substring anywhere in the URL, query included, and
        // .m3u8 is checked before .mpd. A link with neither gets no MIME type, and the factory
        // infers one.
        if (url.contains(".m3u8")) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (url.contains(".mpd")) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
        }

        // setMediaItem() replaces whatever was loaded, so each tune starts a fresh stream.
        player.setMediaItem(mediaItemBuilder.build());
        player.prepare();
        player.play();

        // Reset UI
        if (isOverlayVisible) hideOverlay();

        // Hide the number-input OSD
        mainHandler.removeCallbacks(hideChannelNumberRunnable);
        // A tune by any route clears the number-input OSD, including a successful numeric jump.
        hideNumberOsd();

        // The info card is refreshed on every tune and stays for CHANNEL_INFO_DURATION.
        showChannelInfo(channel);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with the full channelList. updateCategoryUI() then swaps in
        // filteredList for the current category.
        adapter = new ChannelAdapter(
                channelList,
                this,
                this
        );

        recyclerView.setAdapter(adapter);
        adapter.setSelectedPosition(currentIndex);

        // While the list is dragged or settling, the picker's auto-hide is cancelled. It is
        // re-armed once scrolling stops, so the 5s count starts from the last scroll.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    cancelAutoHide();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scheduleAutoHide();
                }
            }
        });
    }

    private void updateCategoryUI() {
        // Refreshes the arrows, the title and the filtered list for currentCategoryIndex. The list
        // reload resets the selection and currentIndex to 0 when the category has channels.
        setArrowImage();

        txtCategory.setText(
                Config.category[currentCategoryIndex]
        );

        loadChannelList(  Config.category[currentCategoryIndex]);
    }
    private void loadChannelList(String selectedCategory) {

        filteredList.clear();
        if (channelList == null || channelList.isEmpty()) return;

        // "All Channel" is matched without regard to case and copies the whole list. Every other
        // name keeps the channels whose category is non-null and equal to it, ignoring case.
        if (selectedCategory.equalsIgnoreCase("All Channel")) {
            filteredList.addAll(channelList);
        } else {
            for (Channel ch : channelList) {
                if (ch.getChannelCategory() != null &&
                        ch.getChannelCategory().equalsIgnoreCase(selectedCategory)) {
                    filteredList.add(ch);
                }
            }
        }

        // The adapter receives the same filteredList instance each time, refilled in place.
        adapter.updateList(filteredList);

        // An empty category leaves currentIndex and overlaySelectedPosition unchanged, so they
        // keep their values from the previous category.
        if (!filteredList.isEmpty()) {
            // On a category change, highlight and bind to the first
            // channel of the new list.
            overlaySelectedPosition = 0;
            currentIndex = 0;

            adapter.setSelectedPosition(overlaySelectedPosition);
            recyclerView.scrollToPosition(0);
        }
    }

    private void handleLeft() {
        // Bounded at both ends, with no wrap-around. At the first or last category the button does
        // nothing.
        if (currentCategoryIndex > 0) {
            currentCategoryIndex--;
            updateCategoryUI();
        }
    }

    private void handleRight() {
        if (currentCategoryIndex < Config.category.length - 1) {
            currentCategoryIndex++;
            updateCategoryUI();
        }
    }

    private void setArrowImage(){
        // Each arrow switches to its _lite drawable when no further category lies in that
        // direction.
        btnLeft.setImageDrawable(
                getResources().getDrawable(
                        currentCategoryIndex == 0 ?
                                R.drawable.arrow_back_ios_24px_lite :
                                R.drawable.arrow_back_ios_24px
                )
        );

        btnRight.setImageDrawable(
                getResources().getDrawable(
                        currentCategoryIndex ==
                                Config.category.length - 1 ?
                                R.drawable.arrow_forward_ios_24px_lite :
                                R.drawable.arrow_forward_ios_24px
                )
        );
    }
    // --- TAP / SWIPE DETECTION ---
    private boolean isTap(MotionEvent event) {
        // Compares the UP position with the last recorded point. initialX is the DOWN point, but
        // handleGesture() moves initialY on every MOVE, so the vertical test measures from the
        // last MOVE.
        float deltaX = Math.abs(event.getX() - initialX);
        float deltaY = Math.abs(event.getY() - initialY);
        return deltaX < MIN_SWIPE_DISTANCE && deltaY < MIN_SWIPE_DISTANCE;
    }

    // --- HANDLE GESTURE (vertical swipe only) ---
    // The half of the screen where the touch started decides the control:
    //   LEFT half  -> brightness (OSD on the RIGHT side)
    //   RIGHT half -> volume     (OSD on the LEFT side)
    private boolean handleGesture(MotionEvent event) {
        // Sign convention: screen Y grows downward, so a finger moving up gives a positive deltaY.
        float currentY = event.getY();
        float deltaY = initialY - currentY;   // >0 = swipe up, <0 = swipe down
        // Moving initialY with the finger makes each MOVE measure only its own increment. initialX
        // stays at the DOWN point, so the chosen side cannot change mid-swipe.
        initialY = currentY;

        // Measured against the full display width, which matches the full-screen player view in
        // landscape.
        float halfScreen = getResources().getDisplayMetrics().widthPixels / 2f;
        boolean isLeftSide = initialX < halfScreen;

        // How many whole 20px steps the finger has moved so far.
        gestureDeltaAccumulator += deltaY;
        // The int cast truncates toward zero, so up and down drags behave the same. For example,
        // 47 gives 2 steps with 7 left over, and -47 gives -2 with -7 left over.
        int steps = (int) (gestureDeltaAccumulator / 20);
        // Under one whole step nothing changes, and false leaves isSwiping as it was.
        if (steps == 0) return false;
        gestureDeltaAccumulator -= steps * 20;

        // Show the OSD on the side opposite the touch.
        setOverlaySide(!isLeftSide);

        if (isLeftSide) {
            controlBrightnessStep(steps);
        } else {
            controlVolumeStep(steps);
        }
        return true;
    }

    // --- VOLUME CONTROL (vertical swipe) ---
    // Uses the system stream max so the % is correct on every device.
    private void controlVolumeStep(int steps) {
        try {
            // Each step is one volume index of the music stream. For example, with max 15 and
            // current 7, 2 steps give 9, shown as round(900/15) = 60%.
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Apply change, clamped to the stream's range
            int newVol = currentVol + steps;
            int clampedVol = Math.max(0, Math.min(maxVol, newVol));
            // Flags of 0 change the volume without showing the system volume panel or playing a
            // sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, clampedVol, 0);

            int percent = Math.round((clampedVol * 100f) / maxVol);
            showStatusOverlay(R.drawable.ic_volume, percent, 100, percent + "%");

        } catch (Exception e) {
            Log.e(TAG, "Volume Control Error", e);
        }
    }

    private void controlBrightnessStep(int steps) {
        // Each step is 5% of window brightness. For example, 0.50 with 3 steps up becomes 0.65,
        // shown as 65%. The value is clamped to 0.01..1.
        try {
            // Without WRITE_SETTINGS nothing is changed, and the system settings screen for this
            // app is opened instead.
            if (!Settings.System.canWrite(this)) {
                requestWriteSettingsPermission();
                return;
            }
            // Force manual mode so setting brightness actually takes effect
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, 0) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // This changes the system-wide mode. onDestroy() restores originalBrightnessMode
                // if the permission is still granted.
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            // Update brightness from swipe steps → write back immediately
            float delta = steps * 0.05f;

            currentBrightness = Math.max(
                    0.01f,
                    Math.min(
                            1f,
                            currentBrightness + delta
                    )
            );

            // Only the window's brightness changes here. The system SCREEN_BRIGHTNESS value is not
            // written.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = currentBrightness;
            getWindow().setAttributes(layoutParams);

            // Display percentage based on currentBrightness variable directly
            int percent = Math.round(currentBrightness * 100f);
            showStatusOverlay(R.drawable.ic_brightness, percent, 100, percent + "%");

        } catch (Exception e) {
            Log.e(TAG, "Brightness Control Error", e);
        }
    }

    // --- Show OSD for volume / brightness ---
    private void showStatusOverlay(int iconResId, int progress, int max, String text) {
        // 1. Update contents
        overlayIcon.setImageResource(iconResId);
        // The same text appears both in the side OSD and in the large centre label.
        overlayText.setText(text);

        // 2. Show the (side) overlay
        overlayContainer.setVisibility(View.VISIBLE);

        // 3. Fill the vertical bar - defer until track is laid out
        final float fillRatio = max <= 0 ? 0f : (float) progress / max;
        // post() runs after pending layout, so the track has a real height the first time it is
        // shown. If the height is still zero, this step skips the fill.
        verticalBarTrack.post(() -> {
            int trackH = verticalBarTrack.getHeight();
            if (trackH <= 0) return;
            ViewGroup.LayoutParams lp = verticalBarFill.getLayoutParams();
            lp.height = Math.round(trackH * fillRatio);
            verticalBarFill.setLayoutParams(lp);
        });

        // 4. Big center % : update text and show it. Reset the hide timer so
        // it stays up while the swipe continues.
        txtCenterPercent.setText(text);
        txtCenterPercent.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(hideStatusOverlayRunnable);
        // Both hide timers share OVERLAY_HIDE_DELAY and are re-armed on every step, so the side
        // OSD and the centre % stay up while the drag continues and vanish 1s after the last step.
        mainHandler.postDelayed(hideStatusOverlayRunnable, OVERLAY_HIDE_DELAY);
        // Re-arm the % hider: it only fires after the swipe stops,
        // so touching + sliding keeps the % continuously visible.
        mainHandler.removeCallbacks(hideCenterPercentRunnable);
        mainHandler.postDelayed(hideCenterPercentRunnable, OVERLAY_HIDE_DELAY);
    }

    // --- CHANNEL INFO CARD (slide-up) ---
    // Shown on every channel tune (via playChannel()). Slides up + fades in
    // when hidden, or just refreshes content in place if already showing.
    private void showChannelInfo(Channel channel) {
        // The number is the 1-based position in the full channelList, padded to two digits. For
        // example, index 4 shows "05", and 100 or more prints unpadded. If the channel isn't found
        // there, currentIndex + 1 is used instead.
        int pos = channelList != null ? channelList.indexOf(channel) : -1;
        int number = pos >= 0 ? pos + 1 : currentIndex + 1;
        txtInfoNumber.setText(String.format(Locale.US, "%02d", number));
        applyNumberGradient();   // colour the number once

        txtInfoName.setText(channel.getChannelName() != null
                ? channel.getChannelName() : "");

        String name = channel.getChannelName() != null
                ? channel.getChannelName() : "";
        String upper = name.toUpperCase(Locale.ROOT);
        // Quality badge from a standalone token in the channel name.
        String q = null;
        // Word boundaries mean the token must stand alone. "NEWS HD" gives HD, "HDTV" gives
        // nothing, and "FHD" fails the HD test because F comes right before it. A null q clears
        // the text and hides the badge.
        if (upper.matches(".*\\b(4K|UHD)\\b.*"))      q = "4K";
        else if (upper.matches(".*\\bFHD\\b.*"))       q = "FHD";
        else if (upper.matches(".*\\bHD\\b.*"))        q = "HD";
        txtInfoQuality.setText(q);
        txtInfoQuality.setVisibility(q != null ? View.VISIBLE : View.GONE);

        String category = channel.getChannelCategory();
        // A missing or empty category hides both the label and its separator dot.
        boolean hasCategory = category != null && !category.isEmpty();
        txtInfoCategory.setText(hasCategory ? category : "");
        txtInfoCategory.setVisibility(hasCategory ? View.VISIBLE : View.GONE);
        txtInfoCategoryDot.setVisibility(
                hasCategory ? View.VISIBLE : View.GONE);

        // Glide ties the load to this activity's lifecycle and replaces any earlier request for
        // the same ImageView. The placeholder shows until the logo loads.
        Glide.with(this)
                .load(channel.getChannelImageUrl())
                .placeholder(R.drawable.image)
                .into(imgInfoLogo);

        // Both the pending hide and any running animation are cancelled, so a quick re-tune
        // restarts the full timer instead of hiding the card mid-show.
        mainHandler.removeCallbacks(hideChannelInfoRunnable);
        channelInfoCard.animate().cancel();

        if (channelInfoCard.getVisibility() != View.VISIBLE) {
            float d = getResources().getDisplayMetrics().density;
            channelInfoCard.setAlpha(0f);
            // ~20dp translate + 0.96f scale makes it read as a "slide up into
            // place" rather than a plain fade; the DecelerateInterpolator gives
            // that settle-into-position feel.
            channelInfoCard.setTranslationY(20f * d);
            channelInfoCard.setScaleX(0.96f);
            channelInfoCard.setScaleY(0.96f);
            channelInfoCard.setVisibility(View.VISIBLE);
            channelInfoCard.animate().alpha(1f).translationY(0f)
                    .scaleX(1f).scaleY(1f)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator(2f)).start();
        } else {
            // Already visible: the animation just cancelled may have stopped halfway, so the card
            // is snapped to its final state.
            channelInfoCard.setAlpha(1f);
            channelInfoCard.setTranslationY(0f);
            channelInfoCard.setScaleX(1f);
            channelInfoCard.setScaleY(1f);
        }
        mainHandler.postDelayed(hideChannelInfoRunnable, CHANNEL_INFO_DURATION);
    }

    /** Color the channel number once with a diagonal
     *  white->lavender->cyan gradient (no animation). */
    private void applyNumberGradient() {
        txtInfoNumber.post(() -> {
            // The gradient runs from the view's top-left to its bottom-right corner. With null
            // positions the three colours are spaced evenly. It is skipped while the view has no
            // size.
            float h = txtInfoNumber.getHeight(), w = txtInfoNumber.getWidth();
            if (h <= 0 || w <= 0) return;
            txtInfoNumber.getPaint().setShader(new LinearGradient(
                    0, 0, w, h,
                    new int[]{0xFFFFFFFF, 0xFFCFFAFE, 0xFF22D3EE},
                    null, Shader.TileMode.CLAMP));
            txtInfoNumber.invalidate();
        });
    }

    /** Pulses the "live" dot continuously. */
    private void startLiveDotPulse() {
        // Fades the dot between full and 30% alpha, back and forth without end, from initViews()
        // until onDestroy().
        ObjectAnimator pulse = ObjectAnimator.ofFloat(infoLiveDot, View.ALPHA, 1f, 0.3f);
        pulse.setDuration(900);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
        liveDotPulseAnim = pulse;
    }

    private void hideChannelInfoNow() {
        // Hides at once, with no animation. This is used both by the timer and when the picker
        // opens.
        mainHandler.removeCallbacks(hideChannelInfoRunnable);
        channelInfoCard.animate().cancel();
        channelInfoCard.setVisibility(View.GONE);
    }
    private void toggleOverlay() {
        // Flips the picker. Both tap and Enter use this when the picker is closed.
        if (isOverlayVisible) hideOverlay();
        else showOverlay();
    }

    private void showOverlay() {
        // The info card is hidden first so it doesn't overlap the picker. The playing row is
        // highlighted and the 5s auto-hide starts.
        hideChannelInfoNow();
        channelOverlay.setVisibility(View.VISIBLE);
        isOverlayVisible = true;

        overlaySelectedPosition = currentIndex;
        adapter.setSelectedPosition(overlaySelectedPosition);
        recyclerView.scrollToPosition(overlaySelectedPosition);

        scheduleAutoHide();
        // The PiP button is shown only on devices without the leanback feature.
        pictureInPictureImageView.setVisibility(isAndroidTV() ? View.GONE : View.VISIBLE);
    }

    private void hideOverlay() {
        channelOverlay.setVisibility(View.GONE);
        isOverlayVisible = false;
        cancelAutoHide();
        // The PiP button is hidden together with the picker, since it is reachable only while the
        // picker is open.
        pictureInPictureImageView.setVisibility(View.GONE); // PiP button hidden with the overlay
    }

    private void scheduleAutoHide() {
        // Cancelling before posting keeps at most one pending hide. Every key press while the
        // picker is open calls this, so the picker stays 5s after the last input.
        cancelAutoHide();
        mainHandler.postDelayed(
                hideChannelOverlayRunnable,
                AUTO_HIDE_DELAY
        );
    }
    private void cancelAutoHide() {
        mainHandler.removeCallbacks(hideChannelOverlayRunnable);
    }

    // --- CHANNEL CLICK ---
    @Override
    public void onChannelClick(int position) {
        // position is an adapter row and is bounds-checked against channelList. The channel is
        // then taken from the adapter after its selection is set, played, and the picker closed.
        if (channelList == null ||
                channelList.isEmpty()) return;

        if (position < 0 ||
                position >= channelList.size()) return;

        // Keep all position indices in sync so the channel picker and
        // key navigation work correctly on the next open.
        overlaySelectedPosition = position;
        currentIndex = position;
        adapter.setSelectedPosition(position);

        Channel selectedChannel = adapter.getSelectedChannel();
        playChannel(selectedChannel);
        hideOverlay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the block screen is up every key except Back is consumed. Back falls through to
        // the default handling below.
        if (isBlockedScreenVisible() && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }

        // KEYCODE_0..9 and KEYCODE_NUMPAD_0..9 are contiguous ranges, so subtracting the range
        // start gives the digit 0..9.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            handleNumberInput(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }
        else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            handleNumberInput(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;
        }
        // Enter plays the highlighted row when the picker is open, then closes it; when the picker
        // is closed it opens it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (isOverlayVisible) {
                // The selected category may have no channels
                if (overlaySelectedPosition >= 0 && overlaySelectedPosition < filteredList.size()) {
                    currentIndex = overlaySelectedPosition;
                    adapter.setSelectedPosition(currentIndex);
                    playChannel(filteredList.get(currentIndex));
                }
                hideOverlay();
            } else {
                toggleOverlay();
            }
            return true;
        }
        if (isOverlayVisible) {
            // Any key while the picker is open re-arms the auto-hide, even a key that falls
            // through to super.
            scheduleAutoHide();
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (overlaySelectedPosition > 0) {
                        overlaySelectedPosition--;
                        adapter.setSelectedPosition(overlaySelectedPosition);
                        recyclerView.smoothScrollToPosition(overlaySelectedPosition);
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Bounded by the adapter's item count, so the highlight stops at the last row
                    // instead of wrapping.
                    if (overlaySelectedPosition < adapter.getItemCount() - 1) {
                        overlaySelectedPosition++;
                        adapter.setSelectedPosition(overlaySelectedPosition);
                        recyclerView.smoothScrollToPosition(overlaySelectedPosition);
                    }
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right switch category while the picker is open, which reloads the
                    // list and resets the highlight to row 0.
                    handleLeft();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handleRight();
                    return true;
            }
        } else {
            // With the picker closed, Up moves to the next channel and Down to the previous one
            // within filteredList, wrapping at both ends.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                changeChannel(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                changeChannel(-1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void handleNumberInput(int digit) {
        // A full buffer starts over with the new digit instead of refusing it.
        if (channelInputBuffer.length() >= MAX_CHANNEL_DIGITS) {
            channelInputBuffer.setLength(0);
        }

        channelInputBuffer.append(digit);
        txtChannelNumber.setText(channelInputBuffer.toString());

        showNumberOsd();

        // Each digit restarts the 2s jump timer. The pending number-OSD hide is removed too, so
        // the OSD stays while typing; a tune or an invalid jump hides it.
        mainHandler.removeCallbacks(channelJumpRunnable);
        mainHandler.removeCallbacks(hideChannelNumberRunnable);
        mainHandler.postDelayed(
                channelJumpRunnable, NUMBER_INPUT_DELAY
        );
    }
    private void showNumberOsd() {
        // The gradient is recomputed after layout, since the text width changes with each digit.
        // It is skipped while the view has no size.
        txtChannelNumber.post(() -> {
            int w = txtChannelNumber.getWidth();
            int h = txtChannelNumber.getHeight();
            if (w <= 0 || h <= 0) return;

            // Diagonal: white -> lavender -> cyan
            txtChannelNumber.getPaint().setShader(
                    new LinearGradient(
                            0, 0, w, h,
                            new int[]{0xFFFFFFFF, 0xFFCFFAFE, 0xFF22D3EE},
                            null,
                            Shader.TileMode.CLAMP
                    )
            );
            txtChannelNumber.invalidate();
        });

        // The entrance animation runs only when the OSD appears. Later digits just update the text
        // and pop it.
        if (numberOsd.getVisibility() != View.VISIBLE) {

            float d = getResources().getDisplayMetrics().density;

            // Start state: small (0.9x) + shifted 15dp up
            numberOsd.setAlpha(0f);
            numberOsd.setTranslationY(-15f * d);
            numberOsd.setScaleX(0.9f);
            numberOsd.setScaleY(0.9f);

            numberOsd.setVisibility(View.VISIBLE);

            // Animate to resting state (full size, original position)
            numberOsd.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .start();
        }

        // Keypress "pop": snap to oversized then spring back to 1.0x
        txtChannelNumber.animate().cancel();
        // The label is snapped to 1.25x first and then animated back, so every key press gives the
        // same pop even mid-animation.
        txtChannelNumber.setScaleX(1.25f);
        txtChannelNumber.setScaleY(1.25f);
        txtChannelNumber.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180)
                .start();

        // Restart progress bar burning from full → 0 in exactly NUMBER_INPUT_DELAY
        if (numberTimerAnim != null) numberTimerAnim.cancel();
        // A pivot at x = 0 makes the bar shrink toward its left edge as scaleX falls from 1 to 0.
        numberTimerBar.setPivotX(0f);
        numberTimerAnim = ObjectAnimator.ofFloat(
                numberTimerBar, View.SCALE_X, 1f, 0f
        );
        numberTimerAnim.setDuration(NUMBER_INPUT_DELAY);
        numberTimerAnim.setInterpolator(new LinearInterpolator());
        numberTimerAnim.start();
    }

    private void hideNumberOsd() {
        // Stops the countdown bar and any entrance animation so neither runs on a hidden view.
        if (numberTimerAnim != null) numberTimerAnim.cancel();
        numberOsd.animate().cancel();
        numberOsd.setVisibility(View.GONE);
    }
    private void executeChannelJump() {
        // The number is 1-based against the full channelList, e.g. "12" gives index 11. "0" or
        // anything above the list size shows a toast instead. updateCategoryUI() resets
        // currentIndex to 0, so the target index is set after it.
        if (channelInputBuffer.length() == 0) return;
        try {
            int targetChannelNumber = Integer.parseInt(channelInputBuffer.toString());
            // The buffer is cleared before the tune, so the next digit starts a new number.
            channelInputBuffer.setLength(0);

            if (channelList != null && targetChannelNumber > 0 && targetChannelNumber <= channelList.size()) {
                int targetIndex = targetChannelNumber - 1;
                currentCategoryIndex = 0;
                updateCategoryUI();
                currentIndex = targetIndex;
                adapter.setSelectedPosition(currentIndex);
                recyclerView.scrollToPosition(currentIndex);
                playChannel(channelList.get(currentIndex));
            } else {
                String errorMsg = "Invalid Channel! Max limit is " + (channelList != null ? channelList.size() : 0);
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                hideNumberOsd();
            }
        } catch (NumberFormatException e) {
            channelInputBuffer.setLength(0);
            Log.e(TAG, "Invalid number format", e);
        }
    }

    private void changeChannel(int direction) {
        // Wraps within filteredList. For example, with 10 channels, index 9 plus 1 gives 0, and
        // index 0 minus 1 gives 9. With one channel the new index equals the current one, so
        // nothing is replayed.
        if (filteredList == null || filteredList.isEmpty()) return; // nothing to play

        int newIndex = currentIndex + direction;

        // Safely wrap around the list
        if (newIndex < 0) {
            newIndex = filteredList.size() - 1;
        } else if (newIndex >= filteredList.size()) {
            newIndex = 0;
        }

        if (newIndex != currentIndex) {
            currentIndex = newIndex;
            adapter.setSelectedPosition(currentIndex);
            playChannel(filteredList.get(currentIndex));
        }
    }

    // --- TV DEVICE TYPE CHECK ---
    private boolean isAndroidTV() {
        // The leanback feature serves as the TV test for the PiP button and is part of the
        // tracker's TV flag.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // --- PiP METHODS ---
    private boolean hasPipPermission() {
        // Below API 26 it reports permission without checking anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;

        // If the device doesn't support PiP, return false immediately
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return false;
        }

        // Reads the PiP app-op for this app's uid and package. Only MODE_ALLOWED counts; any other
        // mode means no permission.
        AppOpsManager appOps = getSystemService(AppOpsManager.class);
        // unsafeCheckOpNoThrow is only available from Android 10
        int checkOp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? appOps.unsafeCheckOpNoThrow(
                        "android:picture_in_picture",
                        android.os.Process.myUid(),
                        getPackageName())
                : appOps.checkOpNoThrow(
                        "android:picture_in_picture",
                        android.os.Process.myUid(),
                        getPackageName());
        return checkOp == AppOpsManager.MODE_ALLOWED;
    }

    private void requestPipPermission() {
        // Open system settings directly for this app's PiP permission
        try {
            // Opens this app's PiP settings page by package URI. If no activity handles it, a
            // toast is shown instead.
            Intent intent = new Intent(
                    Settings
                            .ACTION_PICTURE_IN_PICTURE_SETTINGS,
                    Uri.parse("package:" + getPackageName())
            );
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Cannot open PiP permission settings",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
    private void enterPipModeAndClose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default params leave the PiP window's aspect ratio to the system.
            PictureInPictureParams params =
                    new PictureInPictureParams.Builder().build();

            enterPictureInPictureMode(params);

        } else {
            enterPictureInPictureMode();
        }
    }
    private void requestWriteSettingsPermission() {
        // Opens the system page where the user can grant WRITE_SETTINGS to this app, with a toast
        // explaining why.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        Toast.makeText(this, "Please grant WRITE_SETTINGS permission", Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onStop() {
        super.onStop();
        cancelAutoHide();
        if (player != null) {
            // pause() rather than stop() keeps the prepared media item and position in the player.
            player.pause();   // pause, not stop
        }
        // Tracking stops whenever the activity leaves the screen.
        if (tracker != null) tracker.stopWatching();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the block screen was up when the user left, it is dismissed and the channel is played
        // again. Otherwise only tracking resumes for the current channel.
        if (currentChannel == null) return;
        if (isBlockedScreenVisible()) {
            // Dismiss the block screen and return to live video.
            hideBlockedScreen();
            playChannel(currentChannel);
        } else {
            tracker.startWatching(currentChannel.getChannelId(), currentChannel.getChannelName());
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The system brightness mode is restored only while WRITE_SETTINGS is still granted.
            // Window brightness needs no restore because it goes away with the window.
            if (Settings.System.canWrite(this)) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        originalBrightnessMode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to restore brightness mode", e);
        }

        // Clears every pending hide, tick and jump on the shared Handler, so none of them runs
        // after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        if (hudBlinkAnim != null) hudBlinkAnim.cancel();
        if (liveDotPulseAnim != null) liveDotPulseAnim.cancel();

        if (player != null) {
            // Releasing frees the decoder and network resources. Nulling player makes any later
            // playChannel() call return early.
            player.release();
            player = null;
        }
    }
    /**
     * Draws the countdown text as a yellow chip inside the message. getSize() and draw() both use
     * chipPaint(), so the measured and drawn widths agree: text plus 2*padX, plus a 2dp margin on
     * each side.
     */
    private class HudChipSpan extends ReplacementSpan {
        private final float d = getResources().getDisplayMetrics().density;
        private final float padX = 6f * d, padY = 1f * d;

        private Paint chipPaint(Paint base) {
            // Copies the TextView's paint, so changing typeface, size, colour and shadow here does
            // not affect the rest of the text. The chip text is 92% of the base size.
            Paint p = new Paint(base);
            p.setTypeface(hudTitleFont(700));
            p.setTextSize(base.getTextSize() * 0.92f);
            p.setColor(0xFFFFE600);
            p.setShadowLayer(10f * d, 0, 0, 0x80FFE600);
            return p;
        }
        @Override public int getSize(Paint p, CharSequence t, int s, int e, Paint.FontMetricsInt fm) {
            // The font metrics argument is left untouched, so the line height comes from the
            // surrounding text.
            return Math.round(chipPaint(p).measureText(t, s, e) + padX * 2 + 4 * d);
        }
        @Override public void draw(Canvas canvas, CharSequence t, int s, int e,
                                   float x, int top, int y, int bottom, Paint p) {
            Paint tp = chipPaint(p);
            float textW = tp.measureText(t, s, e);
            Paint.FontMetrics fm = tp.getFontMetrics();
            // The box starts 2dp after x and spans from ascent minus padY to descent plus padY
            // around the baseline y.
            android.graphics.RectF r = new android.graphics.RectF(
                    x + 2 * d, y + fm.ascent - padY,
                    x + 2 * d + textW + padX * 2, y + fm.descent + padY);
            // The same rectangle is drawn twice: first a faint fill, then a 1dp stroke in a
            // stronger yellow over it.
            Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
            box.setColor(0x14FFE600);
            canvas.drawRoundRect(r, 4 * d, 4 * d, box);
            box.setStyle(Paint.Style.STROKE);
            box.setStrokeWidth(1 * d);
            box.setColor(0x80FFE600);
            canvas.drawRoundRect(r, 4 * d, 4 * d, box);
            // The text starts at the left margin plus padX, inside the box, on the line's own
            // baseline.
            canvas.drawText(t, s, e, x + 2 * d + padX, y, tp);
        }
    }

}
