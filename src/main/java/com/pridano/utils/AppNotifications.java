/*
 * Builds and posts status-bar notifications for app updates and announcements, and both kinds open
 * MainActivity when tapped. Each show method first checks permission with canPost and returns
 * silently if it's missing. It then calls ensureChannels so the channel exists before posting, and
 * ignores a SecurityException from notify. Update notices share one fixed id, so a newer one
 * replaces the older one, while news uses the id the caller passes.
 */
package com.pridano.utils;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pridano.R;
import com.pridano.view.MainActivity;

/** Status-bar notifications for APK updates and news/announcements. */
public class AppNotifications {

    public static final String CHANNEL_UPDATE = "app_update";
    public static final String CHANNEL_NEWS   = "announcements";
    private static final int ID_UPDATE = 1001;
    /**
     * Key under which showUpdate puts the APK url on the intent that opens MainActivity.
     */
    public static final String EXTRA_UPDATE_URL = "start_update_url";

    /** Create the channels (idempotent; API 26+). */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26. Below that, NotificationCompat ignores the channel id
        // and nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel that already exists doesn't reset the user's changes to it, so
        // calling this before every post is harmless.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_UPDATE, "App Update", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_NEWS, "PLAYBOX News", NotificationManager.IMPORTANCE_HIGH));
    }

    /** Android 13+ needs POST_NOTIFICATIONS; 12 and below allow it by default. */
    public static boolean canPost(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                   == PackageManager.PERMISSION_GRANTED;
    }

    /** "Update Available !" card with an UPDATE button. Tapping either opens
     *  MainActivity with the APK url as an extra. */
    public static void showUpdate(Context ctx, String versionName, String apkUrl) {
        if (!canPost(ctx)) return;
        ensureChannels(ctx);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and hands it the
        // intent, instead of stacking a new copy.
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA_UPDATE_URL, apkUrl)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code plus FLAG_UPDATE_CURRENT makes a later update notice replace the
        // extra in the existing PendingIntent, so a tap carries the newest url. FLAG_IMMUTABLE is
        // required when targeting API 31 and up.
        PendingIntent pi = PendingIntent.getActivity(ctx, ID_UPDATE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap appIcon = BitmapFactory.decodeResource(
                ctx.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_UPDATE)
                .setSmallIcon(R.drawable.ic_stat_playbox)
                .setLargeIcon(appIcon)
                .setColor(0xFF25D366)
                .setContentTitle("Update Available !")
                .setContentText("PLAYBOX " + versionName + " is ready \u2014 tap UPDATE to install")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(0, "UPDATE", pi);
        // Permission can be revoked between canPost and notify, so the SecurityException is
        // ignored and the caller isn't interrupted.
        try { NotificationManagerCompat.from(ctx).notify(ID_UPDATE, b.build()); }
        catch (SecurityException ignored) {}
    }

    /** A news/announcement card with title and message, full text on expand.
     *  Shows the picture large when one is given. notifyId keeps each
     *  notification as its own card. */
    public static void showNews(Context ctx, int notifyId, String title, String message, Bitmap image) {
        if (!canPost(ctx)) return;
        ensureChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // notifyId also serves as the request code, so each news card keeps its own PendingIntent,
        // and reusing an id replaces both the card and its intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, notifyId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_NEWS)
                .setSmallIcon(R.drawable.ic_stat_playbox)
                .setColor(0xFF005BE4)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        if (image != null) {
            // When expanded, bigLargeIcon(null) hides the large icon so the picture isn't shown
            // twice, and the summary text puts the message under the picture.
            b.setLargeIcon(image)
             .setStyle(new NotificationCompat.BigPictureStyle()
                     .bigPicture(image).bigLargeIcon((Bitmap) null)
                     .setSummaryText(message));
        } else {
            // Without an image, the launcher icon fills the large-icon slot and BigTextStyle shows
            // the full message when expanded.
            b.setLargeIcon(BitmapFactory.decodeResource(
                            ctx.getResources(), R.mipmap.ic_launcher))
             .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        try { NotificationManagerCompat.from(ctx).notify(notifyId, b.build()); }
        catch (SecurityException ignored) {}
    }
}
