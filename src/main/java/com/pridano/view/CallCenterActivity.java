/*
 * Lists support contacts for the user and acts on a tapped one by its type. onCreate wires a
 * RecyclerView to a CallCenterAdapter whose click callback is onNumberClick, then asks
 * AppConfig.load to run showNumbers, which reads AppConfig.getCareNumbers into the adapter and
 * toggles the empty message. A tap opens a wa.me link, copies the number to the clipboard, or
 * opens the dialer, and dialing falls back to copying when no activity handles the intent.
 */
package com.pridano.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridano.R;
import com.pridano.adapter.CallCenterAdapter;
import com.pridano.utils.AppConfig;
import com.pridano.utils.PageHeader;

import java.util.List;

public class CallCenterActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView emptyText;

    private CallCenterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_center);

        PageHeader.setup(
                this,
                "PLAYBOX Support",
                "24/7 Dedicated Helpdesk • Instant Assistance"
        );

        recyclerView = findViewById(R.id.careRecycler);
        emptyText = findViewById(R.id.careEmpty);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The method reference routes every row tap back into this activity, so the adapter needs
        // no knowledge of what each contact type does.
        adapter = new CallCenterAdapter(this::onNumberClick);

        recyclerView.setAdapter(adapter);

        // The empty view starts visible so the screen is not blank before showNumbers runs;
        // showNumbers replaces its text and hides it once numbers exist.
        emptyText.setVisibility(View.VISIBLE);

        AppConfig.load(this, this::showNumbers);
    }

    /**
     * Ensures the first row is focused only on the first non-empty load, so later calls to
     * showNumbers do not pull focus back to the top.
     */
    private boolean focusedOnce = false;

    private void showNumbers() {
        // Guards against the load callback arriving after the activity has started to close, when
        // touching its views is pointless.
        if (isFinishing() || isDestroyed()) return;
        List<AppConfig.CareNumber> numbers = AppConfig.getCareNumbers();

        adapter.setNumbers(numbers);

        emptyText.setText("No support number available");
        emptyText.setVisibility(numbers.isEmpty() ? View.VISIBLE : View.GONE);

        if (!focusedOnce && !numbers.isEmpty()) {
            focusedOnce = true;
            // Deferred with post because the row views are not laid out yet right after
            // setNumbers; findViewHolderForAdapterPosition can still return null, hence the check.
            recyclerView.post(() -> {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            });
        }
    }

    private void onNumberClick(AppConfig.CareNumber n) {
        // Type comparison ignores case; any type other than whatsapp or payment, including null,
        // falls through to dialing.
        if ("whatsapp".equalsIgnoreCase(n.type)) {
            openWhatsApp(n.phone);
        } else if ("payment".equalsIgnoreCase(n.type)) {
            copy(n.phone);
        } else {
            callNow(n.phone);
        }
    }

    private void openWhatsApp(String number) {
        // Keeps only digits and prefixes 88 on a leading zero, so "017-1234" becomes "0171234" and
        // then "880171234" in the wa.me link.
        String clean = number.replaceAll("[^0-9]", "");
        if (clean.startsWith("0")) {
            clean = "88" + clean;
        }

        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/" + clean)
        );
        // startActivity throws when nothing can open the link, which is shown as a short toast
        // instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No WhatsApp installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void copy(String number) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("number", number));
        Toast.makeText(this, "Copied: " + number, Toast.LENGTH_SHORT).show();
    }

    private void callNow(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        try {
            startActivity(intent);
        } catch (Exception e) {
            // When no dialer accepts ACTION_DIAL, the number is copied so the user can still use
            // it.
            copy(number);
        }
    }
}
