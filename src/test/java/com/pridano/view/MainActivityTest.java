/*
 * Exercises the home screen against the mock server. setUp stubs the app config and a five-channel
 * list. start() builds the activity and waits until packages and channels have loaded. The tests
 * then drive the live-TV subscription check, self-registration, the drawer items, the profile
 * dialog and the cards that open other screens. Helpers find dialogs through ShadowDialog and read
 * the private channelList by reflection. register, startHome, progressShowing and drawer are
 * package-level so the payment test can reuse them. Subscription state lives in the
 * SubscriptionPref preferences, which some tests seed before start to take the saved-phone path.
 */
package com.pridano.view;

import static com.pridano.TestServer.await;
import static com.pridano.TestServer.json;
import static com.pridano.TestServer.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pridano.R;
import com.pridano.TestServer;
import com.pridano.model.Channel;
import com.pridano.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Paths include the action query, and stubs and takes for these endpoints use the same full
     * string.
     */
    private static final String VERIFY = "/panel/api.php?action=verify_status";
    private static final String PROFILE = "/panel/api.php?action=profile";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        json("/panel/app_config.php", TestServer.CONFIG);
        // The channels cover a lowercase "sports" category and an inactive Sports entry; the first
        // test expects the inactive one dropped and the rest ordered Sports, Bangla, News, Travel.
        json("/panel/get_channels.php", "{\"success\":true,\"channels\":["
                + "{\"channel_id\":\"1\",\"channel_name\":\"News C\",\"channel_category\":\"News\"},"
                + "{\"channel_id\":\"2\",\"channel_name\":\"Travel D\",\"channel_category\":\"Travel\"},"
                + "{\"channel_id\":\"3\",\"channel_name\":\"Sports A\",\"channel_category\":\"sports\"},"
                + "{\"channel_id\":\"4\",\"channel_name\":\"Old E\",\"channel_category\":\"Sports\",\"is_active\":0},"
                + "{\"channel_id\":\"5\",\"channel_name\":\"Bangla B\",\"channel_category\":\"Bangla\"}]}");
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() returns before the network replies arrive, so the helper waits until both the
        // package list and the channel list are filled.
        await(() -> !AppConfig.getPackages().isEmpty() && !channels(activity).isEmpty());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static List<Channel> channels(MainActivity activity) {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("channelList");
            f.setAccessible(true);
            return (List<Channel>) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static SharedPreferences prefs() {
        // The same preference file the activity uses; Robolectric resets shared preferences
        // between tests, so seeding it affects only the current test.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SubscriptionPref", Context.MODE_PRIVATE);
    }

    /** The newest shown dialog of the given class that is not a progress dialog. */
    private static <T extends Dialog> T dialog(Class<T> type) {
        // Walks from the newest dialog backwards. ProgressDialog extends AlertDialog, so it is
        // excluded explicitly; otherwise a showing progress dialog could be returned when an
        // AlertDialog is requested.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (type.isInstance(d) && !(d instanceof ProgressDialog)) return type.cast(d);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Throws ClassCastException if the id is not an EditText in that dialog.
     */
    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static boolean progressShowing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a progress dialog that is still showing counts, so one that was dismissed
            // earlier in the test does not match.
            if (d instanceof ProgressDialog && d.isShowing()
                    && message.equals(shadowOf((ProgressDialog) d).getMessage().toString())) return true;
        }
        return false;
    }

    private AlertDialog tapLiveTv(MainActivity activity) {
        // With no saved phone, tapping the live-TV card opens the phone dialog, the newest
        // non-progress AlertDialog.
        activity.findViewById(R.id.liveTVCardViewId).performClick();
        return dialog(AlertDialog.class);
    }

    private static String submitPhone(AlertDialog d, String phone) throws Exception {
        type(d, R.id.etPhoneNumber, phone);
        d.findViewById(R.id.btnSubmit).performClick();
        // Returns the JSON body of the verify request that the submit produced.
        return take(VERIFY).getBody().readUtf8();
    }

    @Test
    public void homeLoadsChannelsInCategoryOrderAndCachesTheConfig() {
        MainActivity activity = start();
        List<String> names = new ArrayList<>();
        for (Channel c : channels(activity)) names.add(c.getChannelName());
        assertEquals(List.of("Sports A", "Bangla B", "News C", "Travel D"), names);
        assertFalse(progressShowing("Getting all channels"));
        assertEquals("http://bill.test/pay", AppConfig.get(AppConfig.PAY_BILL_URL));
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("AppConfigCache", Context.MODE_PRIVATE)
                .getString("config_json", "").contains("bill.test"));
    }

    @Test
    public void emptyPhoneIsRefusedByTheField() {
        AlertDialog d = tapLiveTv(start());
        d.findViewById(R.id.btnSubmit).performClick();
        // The error is set on the phone field itself rather than shown as a toast.
        assertEquals("Please enter phone number", ((EditText) d.findViewById(R.id.etPhoneNumber)).getError().toString());
    }

    @Test
    public void requireKeyShowsTheKeyFieldAndTheNextSubmitSendsTheKey() throws Exception {
        json(VERIFY, "{\"status\":\"require_key\"}");
        AlertDialog d = tapLiveTv(start());
        String body = submitPhone(d, "01711000001");
        // The first submit sends an empty activation_code along with the phone number.
        assertTrue(body, body.contains("\"phone_number\":\"01711000001\"") && body.contains("\"activation_code\":\"\""));
        // A require_key reply makes the key input visible inside the same dialog.
        await(() -> d.findViewById(R.id.keyInputLayout).getVisibility() == View.VISIBLE);

        // The stub is swapped before the second submit, so that submit gets the invalid_key reply.
        json(VERIFY, "{\"status\":\"invalid_key\"}");
        type(d, R.id.etActivationCode, "PBX-1");
        d.findViewById(R.id.btnSubmit).performClick();
        assertTrue(take(VERIFY).getBody().readUtf8().contains("\"activation_code\":\"PBX-1\""));
        await(() -> "Incorrect Activation Key!".equals(ShadowToast.getTextOfLatestToast()));
        // After an incorrect key the dialog stays open for another try.
        assertTrue(d.isShowing());
    }

    @Test
    public void deviceMismatchToastsAndKeepsTheDialog() throws Exception {
        json(VERIFY, "{\"status\":\"device_mismatch\"}");
        AlertDialog d = tapLiveTv(start());
        submitPhone(d, "01811000002");
        await(() -> "Account is already active on another device!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
    }

    @Test
    public void refusalOpensSelfRegistrationWhoseChecksRefuseEmptyFields() throws Exception {
        // A not_found reply closes the phone dialog and opens self-registration, which is an
        // appcompat AlertDialog, a different class from the phone dialog.
        json(VERIFY, "{\"status\":\"not_found\",\"message\":\"No subscription\"}");
        MainActivity activity = start();
        AlertDialog phone = tapLiveTv(activity);
        submitPhone(phone, "01911000003");
        await(() -> !phone.isShowing());

        androidx.appcompat.app.AlertDialog reg = dialog(androidx.appcompat.app.AlertDialog.class);
        assertEquals("01911000003", ((TextView) reg.findViewById(R.id.etPhoneNumber)).getText().toString());
        // The first package is preselected with its price; the picker's adapter holds the two
        // packages from the config.
        assertEquals("Monthly", ((AutoCompleteTextView) reg.findViewById(R.id.spinnerPackage)).getText().toString());
        assertEquals("150 BDT", ((TextView) reg.findViewById(R.id.etPrice)).getText().toString());
        assertEquals(2, ((AutoCompleteTextView) reg.findViewById(R.id.spinnerPackage)).getAdapter().getCount());

        // Checks run in order: the name field is checked first, and only once it has text is the
        // bKash number field checked. The name is typed into etActivationCode in this layout.
        reg.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter name", ((EditText) reg.findViewById(R.id.etActivationCode)).getError().toString());
        type(reg, R.id.etActivationCode, "Salma");
        reg.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter bKash number", ((EditText) reg.findViewById(R.id.etBkashNumber)).getError().toString());
        // No activation progress is showing, so a failed check does not start a payment.
        assertFalse(progressShowing("Activating Package..."));
    }

    /** Opens self-registration for a refused phone and submits it with a name and bKash number. */
    static Intent register(MainActivity activity) throws Exception {
        json(VERIFY, "{\"status\":\"not_found\",\"message\":\"No subscription\"}");
        // A fresh instance is made only to call the instance method tapLiveTv, which uses no
        // fields.
        AlertDialog phone = new MainActivityTest().tapLiveTv(activity);
        submitPhone(phone, "01911000003");
        await(() -> !phone.isShowing());
        androidx.appcompat.app.AlertDialog reg = dialog(androidx.appcompat.app.AlertDialog.class);
        type(reg, R.id.etActivationCode, "Salma");
        type(reg, R.id.etBkashNumber, "01555000111");
        reg.findViewById(R.id.btnSubmit).performClick();
        // The progress dialog appears on a valid submit and stays up while the payment runs.
        assertTrue(progressShowing("Activating Package..."));
        Intent pay;
        // Started intents are drained in order, and any activity started before the payment one is
        // skipped. If none matches, pay becomes null and the loop throws.
        do {
            pay = shadowOf(activity).getNextStartedActivity();
        } while (!pay.getComponent().getClassName().equals(BkashPaymentActivity.class.getName()));
        return pay;
    }

    static MainActivity startHome() throws Exception {
        // setUp and start use no instance fields, so running them on two different instances acts
        // the same as on one.
        new MainActivityTest().setUp();
        return new MainActivityTest().start();
    }

    @Test
    public void aPaymentThatIsNotMadeClosesTheActivationDialog() throws Exception {
        MainActivity activity = start();
        Intent pay = register(activity);
        assertEquals("01555000111", pay.getStringExtra("bkashNumber"));
        assertEquals("150", pay.getStringExtra("price"));
        // A cancelled result with no data must close the activation progress dialog.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_CANCELED, null);
        assertFalse(progressShowing("Activating Package..."));
    }

    @Test
    public void savedPhoneIsCheckedOnEveryTapAndARefusalShowsItsMessage() throws Exception {
        // A saved phone makes each tap verify it straight away instead of opening the phone dialog
        // first.
        prefs().edit().putString("user_phone", "01811000002").apply();
        json(VERIFY, "{\"status\":\"expired\",\"message\":\"Subscription expired\"}");
        MainActivity activity = start();
        activity.findViewById(R.id.liveTVCardViewId).performClick();
        assertTrue(take(VERIFY).getBody().readUtf8().contains("\"phone_number\":\"01811000002\""));
        await(() -> "Subscription expired".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast the phone dialog is shown, so another number can be entered.
        assertNotNull(dialog(AlertDialog.class).findViewById(R.id.etPhoneNumber));

        // A second tap sends a new verify request, which the take consumes, and the checking
        // progress dialog must not stay open afterwards.
        activity.findViewById(R.id.liveTVCardViewId).performClick();
        take(VERIFY);
        await(() -> !progressShowing("Checking Subscription Status..."));
    }

    static void drawer(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.navigationView);
        // performIdentifierAction runs the item's selection handling as if it had been tapped.
        nav.getMenu().performIdentifierAction(id, 0);
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerLinksShareAndDialogs() {
        MainActivity activity = start();
        drawer(activity, R.id.shareId);
        Intent chooser = next(activity);
        // Share is wrapped in a chooser; its EXTRA_INTENT is the inner send intent, whose text
        // carries the share link from the config.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://share.test/app.apk"));

        drawer(activity, R.id.websiteId);
        assertEquals("http://site.test/", next(activity).getDataString());
        drawer(activity, R.id.communityId);
        assertEquals("http://chat.test/group", next(activity).getDataString());

        drawer(activity, R.id.aboutUsId);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about_title), ((TextView) about.findViewById(R.id.infoTitle)).getText());
        // The about and privacy dialogs share a layout with infoTitle; infoClose dismisses the
        // about dialog before privacy is opened.
        about.findViewById(R.id.infoClose).performClick();
        drawer(activity, R.id.privacyPolicyId);
        assertEquals(activity.getString(R.string.privacy_policy),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoTitle)).getText());

        drawer(activity, R.id.exitId);
        Dialog exit = ShadowDialog.getLatestDialog();
        // Exit only asks at first; the activity finishes only after the confirm button is pressed.
        assertFalse(activity.isFinishing());
        exit.findViewById(R.id.btnExitConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileNeedsASavedPhone() {
        MainActivity activity = start();
        drawer(activity, R.id.profileId);
        // Without a saved phone, no profile dialog opens; a toast explains instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No subscription yet"));
    }

    @Test
    public void profileFillsItsRowsAndTheHeaderFetchesAMissingNameOnce() throws Exception {
        prefs().edit().putString("user_phone", "01811000002").apply();
        json(PROFILE, "{\"status\":\"success\",\"profile\":{\"user_name\":\"Karim\",\"phone_number\":\"01811000002\","
                + "\"package_name\":\"Yearly\",\"purchase_date\":\"2026-06-01 10:00:00\",\"expiry_date\":\"2027-06-01\","
                + "\"account_status\":\"Active\",\"devices_used\":1,\"max_devices\":2}}");
        MainActivity activity = start();
        // With a saved phone and no saved name, start itself requests the profile so the drawer
        // header can show the name.
        take(PROFILE);
        NavigationView nav = activity.findViewById(R.id.navigationView);
        View header = nav.getHeaderView(0);
        await(() -> "Karim".equals(((TextView) header.findViewById(R.id.navProfileName)).getText().toString()));
        assertEquals("01811000002", ((TextView) header.findViewById(R.id.navProfilePhone)).getText().toString());

        drawer(activity, R.id.profileId);
        // Opening the profile from the drawer sends a second profile request rather than reusing
        // the first reply.
        take(PROFILE);
        Dialog d = ShadowDialog.getLatestDialog();
        android.widget.LinearLayout rows = d.findViewById(R.id.profileRows);
        // The rows are added once the reply is handled, so the test waits for all nine.
        await(() -> rows.getChildCount() == 9);
        // The account status from the reply is shown in upper case.
        assertEquals("ACTIVE", ((TextView) d.findViewById(R.id.txtProfileStatus)).getText().toString());
        // Row 4 shows the purchase date reformatted from the reply's date-time into a two-digit
        // day, short month name and year.
        assertEquals("01 Jun 2026", ((TextView) rows.getChildAt(4).findViewById(R.id.txtRowValue)).getText().toString());
        // Row 7 joins devices_used and max_devices as "used / max".
        assertEquals("1 / 2", ((TextView) rows.getChildAt(7).findViewById(R.id.txtRowValue)).getText().toString());
    }

    @Test
    public void profileErrorShowsItsMessage() throws Exception {
        // A saved name means the header does not need to fetch one, and the profile dialog shows
        // that name even when the request fails.
        prefs().edit().putString("user_phone", "0100").putString("user_name", "Nadia").apply();
        json(PROFILE, "{\"status\":\"error\",\"message\":\"Profile not found.\"}");
        MainActivity activity = start();
        drawer(activity, R.id.profileId);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView error = d.findViewById(R.id.txtProfileError);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Profile not found.", error.getText().toString());
        assertEquals("Nadia", ((TextView) d.findViewById(R.id.txtProfileName)).getText().toString());
    }

    @Test
    public void payBillAndMovieServerCardsOpenTheirScreens() {
        MainActivity activity = start();
        // requestChannelCardViewId opens WebViewActivity with the pay-bill URL from the config.
        activity.findViewById(R.id.requestChannelCardViewId).performClick();
        Intent web = next(activity);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://bill.test/pay", web.getStringExtra("url"));
        activity.findViewById(R.id.amaderFTPCardViewId).performClick();
        assertEquals(ServerListActivity.class.getName(), next(activity).getComponent().getClassName());
        activity.findViewById(R.id.settingsTVCardViewId).performClick();
        assertEquals(CallCenterActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}
