/*
 * Robolectric tests that drive the server list screen against a stubbed panel endpoint, then test
 * the web page screen it opens. The first test fills the list with two servers, lays the
 * RecyclerView out so rows exist, and checks that tapping a row starts WebViewActivity with that
 * row's URL in the "url" extra. The second test builds the same intent by hand and checks that the
 * WebView loads the URL with JavaScript enabled and that back finishes the activity.
 */
package com.pridano.view;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridano.R;
import com.pridano.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {

    @Test
    public void serversListAndATapOpensTheServerPage() throws Exception {
        TestServer.start();
        json("/panel/get_server.php", "{\"success\":true,\"servers\":["
                + "{\"server_id\":\"1\",\"server_name\":\"FTP One\",\"server_url\":\"http://ftp.test/1\"},"
                + "{\"server_id\":\"2\",\"server_name\":\"Media Two\",\"server_url\":\"http://media.test/2\"}]}");
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerViewId);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Movie Server", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        // Rows are only bound once the RecyclerView is measured and laid out, and
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertEquals("Media Two", ((TextView) second.itemView.findViewById(R.id.tvId)).getText().toString());

        second.itemView.performClick();
        // The tap is checked through the shadow's record of started intents, so no WebViewActivity
        // is actually launched here.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://media.test/2", web.getStringExtra("url"));
    }

    @Test
    public void theWebViewLoadsItsUrlAndBackClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://media.test/2");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("http://media.test/2", shadowOf(web).getLastLoadedUrl());
        assertEquals(true, web.getSettings().getJavaScriptEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(true, activity.isFinishing());
    }
}
