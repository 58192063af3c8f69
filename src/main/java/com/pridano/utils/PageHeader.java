/*
 * Gives an activity the shared page header. It sets the title and subtitle, makes the back button
 * finish the activity, colours the system bars and lays the content edge-to-edge. The layout must
 * contain pageTitle, pageSubtitle, pageBack, pageHeader, pageBottomStrip and main, or a lookup
 * returns null and the call throws.
 */
package com.pridano.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.pridano.R;

public final class PageHeader {

    private PageHeader() {
    }

    public static void setup(Activity activity, String title, String subtitle) {
        ((TextView) activity.findViewById(R.id.pageTitle)).setText(title);
        ((TextView) activity.findViewById(R.id.pageSubtitle)).setText(subtitle);
        activity.findViewById(R.id.pageBack).setOnClickListener(v -> activity.finish());

        activity.getWindow().setStatusBarColor(0xFF003EB3);
        activity.getWindow().setNavigationBarColor(0x00000000);
        activity.getWindow().setBackgroundDrawableResource(R.drawable.bg_pbx_grad_br);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }

        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View header = activity.findViewById(R.id.pageHeader);
        View strip = activity.findViewById(R.id.pageBottomStrip);
        View root = activity.findViewById(R.id.main);
        // These base values are read once, before any insets arrive, so each insets pass adds to
        // the original values instead of stacking. For example, headerTop 16 plus a 24 px status
        // bar gives 40 on every pass.
        final int headerTop = header.getPaddingTop();
        final int stripH = strip.getLayoutParams().height;
        // Edge-to-edge: push the header below the status bar and grow the bottom strip over the navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            header.setPadding(header.getPaddingLeft(), bars.top + headerTop,
                    header.getPaddingRight(), header.getPaddingBottom());
            v.setPadding(0, 0, 0, 0);
            strip.getLayoutParams().height = bars.bottom + stripH;
            strip.requestLayout();
            // The insets are consumed so the child views do not apply them again.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
