/*
 * Drives the payment activity against the mock server. setUp stubs the token grant, create and
 * execute replies under one checkout path. pay() checks the grant and create requests and waits
 * until the payment page from the create reply is loaded in the WebView. callback() stands in for
 * the gateway's redirect by calling onPageStarted with the callback URL. The tests then check the
 * result code and toast for an unpaid execute and a cancel. The last test also hands a completed
 * payment back to MainActivity to check that the subscription is registered. Stubs must be in
 * place before the activity is opened, because its requests start during setup.
 */
package com.pridano.view;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static com.pridano.TestServer.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.pridano.R;
import com.pridano.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class BkashPaymentActivityTest {

    /**
     * Shared prefix of the three gateway endpoints; each stub and take appends the endpoint name.
     */
    private static final String CHECKOUT = "/bkash/tokenized/checkout/";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The id_token from this reply is what create must send as its Authorization header.
        json(CHECKOUT + "token/grant", "{\"id_token\":\"T1\",\"statusCode\":\"0000\"}");
        json(CHECKOUT + "create", "{\"paymentID\":\"P1\",\"bkashURL\":\"http://pay.test/P1\",\"statusCode\":\"0000\"}");
        // Default execute reply: a non-0000 status code with a message, the unpaid case whose
        // message the first test expects as a toast.
        json(CHECKOUT + "execute", "{\"paymentID\":\"P1\",\"statusCode\":\"2056\",\"statusMessage\":\"Payment not completed\"}");
    }

    /** Starts the payment and returns its WebView once the bKash page is loaded in it. */
    private static WebView pay(BkashPaymentActivity activity) throws Exception {
        // Requests are taken in the order the activity sends them: the grant, then create carrying
        // the grant's token.
        RecordedRequest grant = take(CHECKOUT + "token/grant");
        assertEquals("YOUR_BKASH_USERNAME", grant.getHeader("username"));
        RecordedRequest create = take(CHECKOUT + "create");
        assertEquals("T1", create.getHeader("Authorization"));
        String body = create.getBody().readUtf8();
        // amount and payerReference come from the price and bkashNumber extras set in
        // defaultIntent, both sent as JSON strings.
        assertTrue(body, body.contains("\"amount\":\"150\"") && body.contains("\"payerReference\":\"01555000111\""));
        WebView web = activity.findViewById(R.id.bkashWebView);
        // Polls until the shadow WebView's last loaded URL equals the bkashURL from the create
        // reply.
        await(() -> "http://pay.test/P1".equals(shadowOf(web).getLastLoadedUrl()));
        return web;
    }

    private static void callback(WebView web, String status) {
        // The callback URL is built from AppConfig.BASE_URL with the payment id and a status query
        // parameter; the status decides whether execute is called.
        String url = com.pridano.utils.AppConfig.BASE_URL + "bkash_callback?paymentID=P1&status=" + status;
        // Calling the WebViewClient directly delivers the navigation without loading a page.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    private static BkashPaymentActivity open(Intent intent) {
        return Robolectric.buildActivity(BkashPaymentActivity.class, intent).setup().get();
    }

    private static Intent defaultIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), BkashPaymentActivity.class)
                .putExtra("bkashNumber", "01555000111").putExtra("price", "150");
    }

    @Test
    public void anUnpaidPaymentReturnsCanceledWithItsMessage() throws Exception {
        BkashPaymentActivity activity = open(defaultIntent());
        callback(pay(activity), "success");
        // A success status makes the activity call execute with the paymentID from create.
        assertTrue(take(CHECKOUT + "execute").getBody().readUtf8().contains("\"paymentID\":\"P1\""));
        // Execute is handled asynchronously, so the test waits for the activity to finish before
        // reading its result.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The statusMessage of the non-0000 execute reply is shown as the toast.
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelInThePageReturnsCanceled() throws Exception {
        BkashPaymentActivity activity = open(defaultIntent());
        callback(pay(activity), "cancel");
        // A cancel finishes the activity at once, so no await is needed here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCompletedPaymentRegistersTheSubscription() throws Exception {
        // startHome runs MainActivityTest's setup and start; register fills the registration
        // dialog and returns the payment intent MainActivity launched.
        MainActivity main = MainActivityTest.startHome();
        Intent intent = MainActivityTest.register(main);
        // MainActivityTest's setup has called TestServer.start and stubbed its own paths, so this
        // class's checkout stubs are registered again before the payment activity opens.
        setUp();
        // Replaces the default execute reply with a completed payment that carries a transaction
        // id.
        json(CHECKOUT + "execute", "{\"paymentID\":\"P1\",\"trxID\":\"TRX9\",\"transactionStatus\":\"Completed\",\"statusCode\":\"0000\"}");
        BkashPaymentActivity activity = open(intent);
        callback(pay(activity), "success");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The transaction id from execute's trxID comes back in the result as the txnId extra.
        assertEquals("TRX9", result.getStringExtra("txnId"));

        // Stubbed before the result is delivered, because delivering it makes MainActivity send
        // the registration request.
        json("/panel/api.php?action=register_subscription", "{\"status\":\"success\",\"message\":\"Registered\"}");
        // Hands the payment result to MainActivity as the answer to the same intent it started.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        String body = take("/panel/api.php?action=register_subscription").getBody().readUtf8();
        // The body joins the payment's transaction id, the default package chosen in the dialog,
        // both phone numbers and the typed name.
        for (String field : new String[]{"\"txn_id\":\"TRX9\"", "\"package_type\":\"Monthly\"", "\"package_id\":1",
                "\"payment_number\":\"01555000111\"", "\"phone_number\":\"01911000003\"", "\"user_name\":\"Salma\""}) {
            assertTrue(body, body.contains(field));
        }
        SharedPreferences prefs = main.getSharedPreferences("SubscriptionPref", Context.MODE_PRIVATE);
        // The profile is written to preferences once the registration reply is handled, which
        // happens asynchronously, so the test polls for it.
        await(() -> "Salma".equals(prefs.getString("user_name", null)));
        assertEquals("01911000003", prefs.getString("user_phone", null));
        // The activation progress dialog is closed once registration completes.
        assertFalse(MainActivityTest.progressShowing("Activating Package..."));
    }
}
