/*
 * Robolectric tests for the update tray of MainActivity, with the latest-release endpoint, the
 * panel config, the channels and a 50000-byte APK all served by TestServer. Each test stubs a
 * release with github(), builds MainActivity with home(), and then waits on the update label, the
 * tray dialog's visible state view, or requests recorded by the server. Together the tests cover
 * the notice for a newer release and its once-per-version notification, a panel release that
 * replaces the known one only when newer, downloading into files/updates and installing through
 * the FileProvider, starting a download from a notification tap, and the up-to-date state with its
 * re-check button.
 */
package com.pridano.view;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static com.pridano.TestServer.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pridano.R;
import com.pridano.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTrayTest {

    /**
     * Latest-release path on the test server, which github() stubs and take() waits on.
     */
    private static final String GITHUB = "/github/repos/example-dev/playbox_apk/releases/latest";
    private final String base = TestServer.ROOT;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        json("/panel/app_config.php", TestServer.CONFIG);
        json("/panel/get_channels.php", "{\"success\":true,\"channels\":[]}");
        // 50000 zero bytes match the "size" of the asset in github(), so the saved file can be
        // checked to be 50000 bytes long.
        TestServer.reply("/dl/a.apk", new MockResponse().setBody(new Buffer().write(new byte[50000])));
        // Granted so the update notification can be posted and then counted through the
        // NotificationManager shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Release JSON with notes "Notes of <tag>" and one asset a.apk that points back at this
     * server's /dl/a.apk.
     */
    private void github(String tag) {
        json(GITHUB, "{\"tag_name\":\"" + tag + "\",\"body\":\"Notes of " + tag + "\",\"assets\":[{\"name\":\"a.apk\","
                + "\"size\":50000,\"browser_download_url\":\"" + base + "/dl/a.apk\"}]}");
    }

    private static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtUpdateLabel)).getText().toString();
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * The tray switches between state views (available, ready, up to date), so a state only counts
     * if the dialog is showing and that view is visible.
     */
    private static boolean shows(Dialog tray, int view) {
        return tray.isShowing() && tray.findViewById(view).getVisibility() == View.VISIBLE;
    }

    private static ActivityController<MainActivity> home(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void aNewerReleaseSetsTheButtonOpensTheTrayAndNotifiesOncePerVersion() {
        github("v1.2.0");
        MainActivity activity = home(null).get();
        await(() -> "Update v1.2.0".equals(label(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateAvailableId).getVisibility());
        Dialog tray = ShadowDialog.getLatestDialog();
        assertTrue(shows(tray, R.id.trayViewAvailable));
        assertEquals("Notes of v1.2.0", ((TextView) tray.findViewById(R.id.trayNotes)).getText().toString());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

        // Clearing first means a count of 0 below proves the second activity posted nothing for a
        // version already notified, even though its label still shows v1.2.0.
        notifications().cancelAll();
        MainActivity again = home(null).get();
        await(() -> "Update v1.2.0".equals(label(again)));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void thePanelReleaseReplacesTheKnownOneOnlyWhenNewer() {
        github("v1.2.0");
        // The panel offers 1.1.0, which is older than the v1.2.0 release, so the label stays at
        // v1.2.0; the later 1.3.0 stub is newer and takes over.
        json("/panel/get_apps.php", "{\"success\":true,\"apps\":[{\"version_name\":\"1.1.0\",\"file_location\":\"x\"}]}");
        MainActivity older = home(null).get();
        await(() -> "Update v1.2.0".equals(label(older)));
        json("/panel/get_apps.php", "{\"success\":true,\"apps\":[{\"version_name\":\"1.3.0\",\"file_location\":\"y\"}]}");
        MainActivity newer = home(null).get();
        await(() -> "Update v1.3.0".equals(label(newer)));
    }

    @Test
    public void theApkDownloadsAndInstallsThroughTheFileProvider() throws Exception {
        github("v1.2.0");
        ActivityController<MainActivity> controller = home(null);
        MainActivity activity = controller.get();
        await(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog(), R.id.trayViewAvailable));
        Dialog tray = ShadowDialog.getLatestDialog();
        tray.findViewById(R.id.trayBtnDownload).performClick();
        take("/dl/a.apk");
        await(() -> shows(tray, R.id.trayViewReady));
        // The leading "v" of the tag is dropped in the file name, so v1.2.0 is saved as
        // updates/update-1.2.0.apk.
        File apk = new File(activity.getFilesDir(), "updates/update-1.2.0.apk");
        assertEquals(50000, apk.length());
        assertEquals("100%", ((TextView) tray.findViewById(R.id.trayDlPercent)).getText().toString());

        tray.findViewById(R.id.trayBtnInstall).performClick();
        Intent next;
        // Skips earlier started intents until the unknown-sources settings screen appears; if it
        // never appears, next ends up null and the assert below fails.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null
                && !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction())) {
            // skip the permission request of the start
        }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
        // Once installs are allowed, pause and resume bring the activity back so that it can fire
        // the install intent it could not start before.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is shared through the app's fileprovider authority as a content URI, and the
        // read-grant flag lets the installer open it.
        assertEquals("content://com.pridano.fileprovider/updates/update-1.2.0.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aTapOnTheUpdateNotificationStartsTheDownloadOnlyForTheNotifiedRelease() throws Exception {
        json(GITHUB, "{}");
        // Saves the URL and version already notified, so that only a tap carrying that same URL
        // should start a download.
        RuntimeEnvironment.getApplication().getSharedPreferences("UpdatePref", Context.MODE_PRIVATE).edit()
                .putString("notified_url", base + "/dl/a.apk").putString("notified_version", "1.2.0").apply();
        home(new Intent().putExtra("start_update_url", base + "/dl/old.apk"));
        home(new Intent().putExtra("start_update_url", base + "/dl/a.apk"));
        // The first request seen under /dl/ is a.apk, which shows the old.apk extra started no
        // download.
        assertEquals("/dl/a.apk", take("/dl/").getPath());
        Dialog tray = ShadowDialog.getLatestDialog();
        await(() -> shows(tray, R.id.trayViewReady));
    }

    @Test
    public void withNoNewerReleaseTheTraySaysUpToDateAndChecksAgain() throws Exception {
        github("v1.0.0");
        MainActivity activity = home(null).get();
        // Waiting for the release check to reach the server makes sure "Updates" is the label
        // after the check, not before it.
        take(GITHUB);
        await(() -> "Updates".equals(label(activity)));
        // With no newer release, no dialog containing the tray layout was shown on its own.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.trayRoot));
        MainActivityTest.drawer(activity, R.id.appUpdateId);
        Dialog tray = ShadowDialog.getLatestDialog();
        assertTrue(shows(tray, R.id.trayViewUpToDate));
        tray.findViewById(R.id.trayBtnCheck).performClick();
        take(GITHUB);
        // Lets the re-check finish on the main looper so the up-to-date text is filled in with the
        // current tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("You are up to date (v1.0.0)", ((TextView) tray.findViewById(R.id.trayUpToDateVersion)).getText().toString());
        // A newer release is stubbed only now, so the same open tray must switch to the available
        // view after a second check.
        github("v1.2.0");
        tray.findViewById(R.id.trayBtnCheck).performClick();
        await(() -> shows(tray, R.id.trayViewAvailable));
    }
}
