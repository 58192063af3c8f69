/*
 * Checks the support screen. With the shared config it lists three care numbers, and each row acts
 * by its kind: one dials, one opens a link and one copies the number. With an empty care_numbers
 * array it shows an empty message instead. The activity loads /panel/app_config.php itself, so
 * each test stubs that path before setupActivity and then waits for the adapter and AppConfig to
 * reflect the reply.
 */
package com.pridano.view;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridano.R;
import com.pridano.TestServer;
import com.pridano.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallCenterActivityTest {

    /**
     * Reads the text of one child of a list row; a ClassCastException here means the id is no
     * longer a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void careNumbersShowAndEachKindOfRowDoesWhatItsLabelSays() throws Exception {
        TestServer.start();
        json("/panel/app_config.php", TestServer.CONFIG);
        CallCenterActivity activity = Robolectric.setupActivity(CallCenterActivity.class);
        RecyclerView list = activity.findViewById(R.id.careRecycler);
        // The second condition shows that AppConfig holds the config stubbed here, not only that
        // the list has three items.
        await(() -> list.getAdapter().getItemCount() == 3 && AppConfig.get(AppConfig.PAY_BILL_URL).contains("bill.test"));
        await(() -> activity.findViewById(R.id.careEmpty).getVisibility() == View.GONE);
        // RecyclerView creates view holders only during layout; measuring and laying out to
        // 800x1200 binds all three rows, so findViewHolderForAdapterPosition returns non-null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        View call = list.findViewHolderForAdapterPosition(0).itemView;
        View whatsapp = list.findViewHolderForAdapterPosition(1).itemView;
        View payment = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Call Center", text(call, R.id.careTitle));
        assertEquals("+8801700000001", text(call, R.id.careNumber));
        assertEquals("Call Now", text(call, R.id.careAction));
        assertEquals("WhatsApp", text(whatsapp, R.id.careAction));
        assertEquals("Copy", text(payment, R.id.careAction));

        whatsapp.performClick();
        // The second row's click starts an activity whose data is a link made from its number.
        assertEquals("https://wa.me/8801700000002", shadowOf(activity).getNextStartedActivity().getDataString());
        payment.performClick();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The third row copies its number into the clipboard's primary clip instead of starting
        // anything.
        assertEquals("01700000003", clip.getPrimaryClip().getItemAt(0).getText().toString());
        call.performClick();
        // getNextStartedActivity consumes started intents in order; the link intent was already
        // taken above, so this is the dial intent.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and needs no
        // CALL_PHONE permission.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+8801700000001", dial.getDataString());
    }

    @Test
    public void aConfigWithoutNumbersSaysSo() throws Exception {
        TestServer.start();
        // A successful config with an empty care_numbers array, as opposed to a failed load.
        json("/panel/app_config.php", "{\"success\":true,\"care_numbers\":[]}");
        CallCenterActivity activity = Robolectric.setupActivity(CallCenterActivity.class);
        // Both parts must hold, so the wait ends only after this empty config has reached
        // AppConfig and the adapter.
        await(() -> AppConfig.getCareNumbers().isEmpty() && ((RecyclerView) activity.findViewById(R.id.careRecycler))
                .getAdapter().getItemCount() == 0);
        TextView empty = activity.findViewById(R.id.careEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No support number available", empty.getText().toString());
    }
}
