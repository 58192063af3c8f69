/*
 * Runs the player with a four-channel list passed as extras and checks the start state, the exit
 * on an empty list, category paging in the picker, number-key and D-pad channel changes, touch
 * gestures and the ban overlay. setUp stubs a portal page that ties one channel name to an id, and
 * a ping endpoint that reports no ban. Delays are driven by idling the main looper, so the tests
 * advance the clock rather than sleep.
 */
package com.pridano.view;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static com.pridano.TestServer.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.pridano.R;
import com.pridano.TestServer;
import com.pridano.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;

/** Starts behind the purchase check, with the extras that MainActivity gives the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String PING = "/portal/live-ping.php";
    /**
     * Stream URLs point at the mock server, so the current media item's URI can be compared with
     * them.
     */
    private final String base = TestServer.ROOT;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The portal page pairs the id 9002 with the alt text "T Sports HD"; the ban test expects
        // the ping for that channel to carry this id.
        TestServer.reply("/portal/", new MockResponse().setBody(
                "<a onclick=\"playChannel(this, '9002')\" class=\"c\"><img alt=\"T Sports HD\"></a>"));
        json(PING, "{\"banned\":false}");
    }

    private ArrayList<Channel> channels() {
        ArrayList<Channel> list = new ArrayList<>();
        list.add(new Channel("1", "Gazi TV", base + "/hls/1.m3u8", "Sports"));
        list.add(new Channel("2", "T Sports HD", base + "/hls/2.m3u8", "Sports"));
        list.add(new Channel("3", "Somoy TV", base + "/hls/3.m3u8", "News"));
        list.add(new Channel("4", "Channel i", base + "/hls/4.m3u8", "Bangla"));
        return list;
    }

    private PlayerActivity start(ArrayList<Channel> list, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("channelList", list).putExtra("startIndex", index);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent);
        return c.setup().get();
    }

    private static String playing(PlayerActivity activity) {
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        // The current media item's URI is the stream URL of the channel that is playing.
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs every callback that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theStartChannelPlaysWithItsInfoCard() {
        PlayerActivity activity = start(channels(), 1);
        assertEquals(base + "/hls/2.m3u8", playing(activity));
        // The number shown is the position plus one, padded to two digits: index 1 shows "02".
        assertEquals("02", text(activity, R.id.txtInfoNumber));
        assertEquals("T Sports HD", text(activity, R.id.txtInfoName));
        assertEquals("Sports", text(activity, R.id.txtInfoCategory));
        // The quality label HD matches the HD in this channel's name.
        assertEquals("HD", text(activity, R.id.txtInfoQuality));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelInfoCard).getVisibility());
    }

    @Test
    public void anEmptyListCloses() {
        PlayerActivity activity = start(new ArrayList<>(), 0);
        // With no channels the player finishes straight away and shows a toast.
        assertTrue(activity.isFinishing());
        assertEquals("No channels found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryArrowsFilterAndStopAtBothEnds() {
        PlayerActivity activity = start(channels(), 0);
        RecyclerView list = activity.findViewById(R.id.recyclerChannels);
        // Back from the first category stays on "All Channel" with all four items, so paging stops
        // at the start.
        activity.findViewById(R.id.backId).performClick();
        assertEquals("All Channel", text(activity, R.id.channelCategoryTitleId));
        assertEquals(4, list.getAdapter().getItemCount());
        activity.findViewById(R.id.forwardId).performClick();
        assertEquals("Sports", text(activity, R.id.channelCategoryTitleId));
        assertEquals(2, list.getAdapter().getItemCount());
        // Ten presses overshoot the category list; it stops on the last category, "Religious",
        // which has no channels here.
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.forwardId).performClick();
        assertEquals("Religious", text(activity, R.id.channelCategoryTitleId));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void numberKeysJumpAfterThePauseAndAnInvalidNumberToasts() {
        PlayerActivity activity = start(channels(), 0);
        activity.onKeyDown(KeyEvent.KEYCODE_3, null);
        // The typed digit shows at once, but the channel does not change until about two seconds
        // pass with no further key.
        assertEquals("3", text(activity, R.id.txtChannelNumber));
        assertEquals(base + "/hls/1.m3u8", playing(activity));
        idle(2100);
        // Channel 3 is list index 2, so its URL plays after the 2100 ms pause.
        assertEquals(base + "/hls/3.m3u8", playing(activity));

        activity.onKeyDown(KeyEvent.KEYCODE_9, null);
        idle(2100);
        // 9 is greater than the four channels, so a toast names the limit and the current channel
        // keeps playing.
        assertEquals("Invalid Channel! Max limit is 4", ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/hls/3.m3u8", playing(activity));
    }

    @Test
    public void dpadUpAndDownWrapAround() {
        PlayerActivity activity = start(channels(), 0);
        // Down from index 0 wraps to the last channel, Up from the last wraps to index 0, and a
        // further Up moves to index 1.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals(base + "/hls/4.m3u8", playing(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals(base + "/hls/1.m3u8", playing(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals(base + "/hls/2.m3u8", playing(activity));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapOpensThePickerAndARowPlaysIt() {
        PlayerActivity activity = start(channels(), 0);
        View player = activity.findViewById(R.id.playerView);
        touch(player, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 5 by 2 pixels between down and up is treated as a tap and opens the channel
        // overlay.
        touch(player, MotionEvent.ACTION_UP, 105, 102);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelOverlay).getVisibility());

        RecyclerView list = activity.findViewById(R.id.recyclerChannels);
        // Layout is needed before view holders exist; position 2 is the third channel.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(base + "/hls/3.m3u8", playing(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.channelOverlay).getVisibility());
    }

    @Test
    public void aSwipeOnTheRightHalfChangesTheVolume() {
        PlayerActivity activity = start(channels(), 0);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // x lies in the right half of the screen, where a vertical swipe adjusts the volume.
        float x = activity.getResources().getDisplayMetrics().widthPixels * 0.75f;
        View player = activity.findViewById(R.id.playerView);
        touch(player, MotionEvent.ACTION_DOWN, x, 500);
        // Moving up 60 pixels raises the volume from 0 to 3 steps.
        touch(player, MotionEvent.ACTION_MOVE, x, 440);
        touch(player, MotionEvent.ACTION_UP, x, 440);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The percentage is 3 steps out of max, rounded: if max were 15, 300 / 15 gives "20%".
        assertEquals(Math.round(300f / max) + "%", text(activity, R.id.txtCenterPercent));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtCenterPercent).getVisibility());
        // A volume swipe must not open the channel picker.
        assertEquals(View.GONE, activity.findViewById(R.id.channelOverlay).getVisibility());
    }

    @Test
    public void aBanShowsTheBlockScreenUntilItEnds() throws Exception {
        // A 403 reply with banned true, a message, two comma-separated contacts and 65 seconds
        // left.
        TestServer.reply(PING, new MockResponse().setResponseCode(403)
                .setBody("{\"banned\":true,\"msg\":\"Blocked for sharing\",\"contact\":\"017000,018000\",\"left\":65}"));
        PlayerActivity activity = start(channels(), 1);
        await(() -> activity.findViewById(R.id.blockedOverlay).getVisibility() == View.VISIBLE);
        // The ping query starts with the portal id for the playing channel, followed by other
        // parameters.
        assertTrue(take(PING).getPath().startsWith(PING + "?id=9002&"));
        String message = text(activity, R.id.txtBlockedMessage);
        // 65 seconds show as 1 minute plus seconds; the seconds range 0–5 allows for ticks that
        // may pass while the test waits.
        assertTrue(message, message.matches("Blocked for sharing\n1 মিনিট [0-5] সেকেন্ড"));
        // One view is added for each of the two comma-separated contacts.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.blockedNumbers)).getChildCount());
        idle(1000);
        String later = text(activity, R.id.txtBlockedMessage);
        // After one idle second the countdown's seconds digit is smaller, so the text compares
        // lower while still showing minutes.
        assertTrue(later, later.compareTo(message) < 0 && later.contains("মিনিট"));

        json(PING, "{\"banned\":false}");
        // With the stub now reporting no ban, four idle seconds trigger a recheck ping marked
        // chk=1, after which the overlay hides and the same channel plays.
        idle(4000);
        assertTrue(take(PING).getPath().contains("&chk=1"));
        await(() -> activity.findViewById(R.id.blockedOverlay).getVisibility() == View.GONE);
        assertEquals(base + "/hls/2.m3u8", playing(activity));
    }
}
