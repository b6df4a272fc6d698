/*
 * Robolectric tests that open ThirdPartyMainActivity or FirstPartyMainActivity through the full
 * lifecycle against an in-memory billing store, press their controls and check what results. Each
 * test changes the screen through the helpers below, drains the main looper so that posted work
 * and service answers run, and then checks the alert dialogs shown and the calls logged as
 * "function(param = value, ...)" in ShadowLog. The store field is shared state: setTopVersion and
 * TestPurchases.record change what it answers, so they must run before the step that should see
 * them. The selected account is static on BaseMainActivity, so every test resets it first.
 */
package com.test.e38mTestappDF_04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.BillingStore;
import com.android.vending.TestPurchases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The jobs of both screens, opened as the start opens them, with the store stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class BillingScreenTest {
    /**
     * The alert expected after the store's purchase screen answers RESULT_CANCELED with response
     * code 1, as BillingStore.PurchaseScreen sets. The double space is part of the expected text
     * and must match exactly.
     */
    private static final String CANCELED =
            "onActivityResult: Result code: RESULT_CANCELED  Response: RESULT_USER_CANCELED";
    /**
     * The spinner position at which subscription_monthly is listed; select(SUBSCRIPTION_MONTHLY)
     * followed by "sku = subscription_monthly" in the logged call depends on this index.
     */
    private static final int SUBSCRIPTION_MONTHLY = 6;

    private BillingStore store;
    private BaseMainActivity activity;

    @Before
    public void connectStore() throws Exception {
        // Start.connectStore gives the store whose purchase list and top version the tests change
        // later.
        store = Start.connectStore();
        // The selected account is static and outlives a test, so it is cleared to keep an account
        // chosen by an earlier test out of this one.
        BaseMainActivity.setSelectedAccount(null);
    }

    private void open(Class<? extends BaseMainActivity> screen) {
        // setup() takes the screen through create, start, resume and visible, so the screen has
        // connected and loaded its items before the test's first step.
        activity = Robolectric.buildActivity(screen).setup().get();
    }

    private void openThirdParty() {
        open(ThirdPartyMainActivity.class);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        // The assert makes a click that is not performed fail the test here, instead of silently
        // doing nothing.
        assertTrue(shadowOf(view).checkedPerformClick());
        // Runs whatever the click posted to the main looper, such as service calls and dialogs, so
        // that the asserts that follow see the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No looper drain here: tests that check visibility straight after this call rely on the
     * checked-change listener acting at once.
     */
    private void check(int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void select(int position) {
        // The idle lets the selection listener, and anything it posts, run before the next step.
        activity.mPurchaseSpinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alert() {
        // Only the newest alert is read; tests that expect several alerts in a row use alerts()
        // instead.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The messages of all alerts shown, oldest first. */
    private static List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a dialog that has no message into the text "null" instead of
            // throwing.
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }

    /** The last logged call of the function. */
    private static String logged(String function) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matching "function(" keeps "getBuyIntent" from matching a "getBuyIntentExtraParams("
            // entry; because the loop never breaks, the last match wins.
            if (item.msg.startsWith(function + "(")) {
                found = item.msg;
            }
        }
        return found;
    }

    private static void assertLogged(String function, String... parts) {
        String call = logged(function);
        assertNotNull(function + " not called", call);
        for (String part : parts) {
            // Each part is a substring check, so the parts can be listed in any order and other
            // parameters may appear between them.
            assertTrue(call + " lacks " + part, call.contains(part));
        }
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private String priceShown(int position) {
        // A null convertView makes the adapter build a fresh row, so the price shown reflects the
        // adapter's current data.
        View row = activity.mSkuSpinnerAdapter.getView(position, null, activity.mPurchaseSpinner);
        return ((TextView) row.findViewById(R.id.price)).getText().toString();
    }

    @Test
    public void thirdPartyScreenConnectsAndListsProducts() {
        // Only create() runs here, so the loading dialog can be checked before the screen starts
        // and the service answers.
        ActivityController<ThirdPartyMainActivity> controller =
                Robolectric.buildActivity(ThirdPartyMainActivity.class).create();
        activity = controller.get();
        assertTrue(activity.mLoadingDialog.isShowing());
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.mLoadingDialog.isShowing());
        assertTrue(shown(activity.mUpgradeDowngradeButton));
        assertFalse(shown(activity.mUpgradeDowngradeNotSupported));
        assertTrue(shown(activity.findViewById(R.id.is_promo_eligible_button)));
        assertFalse(shown(activity.findViewById(R.id.is_promo_eligible_not_supported)));
        // The third-party screen keeps the account spinner INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.mAccountSpinner.getVisibility());
        // 13 products are expected in the spinner, with the first row an in-app product priced
        // "$0.99" and the last one priced "$5.99".
        assertEquals(13, activity.mSkuSpinnerAdapter.getCount());
        assertEquals("inapp", activity.mSkuSpinnerAdapter.getItem(0).type);
        assertEquals("$0.99", priceShown(0));
        assertEquals("$5.99", priceShown(12));
        assertTrue(activity.mBuyButton.isEnabled());
    }

    @Test
    public void oldStoreShowsNotSupportedAndAlerts() {
        // With the top version at 2, a version-3 query fails the store's apiVersion <= mTopVersion
        // test, so it answers BILLING_UNAVAILABLE (3), which is the "response=3" in the alert.
        store.setTopVersion(2);
        openThirdParty();
        assertFalse(shown(activity.mUpgradeDowngradeButton));
        assertTrue(shown(activity.mUpgradeDowngradeNotSupported));
        assertFalse(shown(activity.findViewById(R.id.is_promo_eligible_button)));
        assertTrue(shown(activity.findViewById(R.id.is_promo_eligible_not_supported)));
        assertEquals("In-app billing for version 3 is NOT supported (response=3)", alert());
    }

    @Test
    public void firstPartyCallsCarryTheFirstAccount() {
        // The accounts must exist before the screen opens, because the first one ("ann") is chosen
        // while the screen starts.
        Start.addAccounts("ann@example.com", "bob@example.com");
        open(FirstPartyMainActivity.class);
        assertEquals("ann@example.com", BaseMainActivity.getSelectedAccount());
        for (String function : Arrays.asList("isBillingSupported", "getPurchases", "getSkuDetails")) {
            assertLogged(function, "selectedAccount = ann@example.com");
        }
        assertFalse(activity.mLoadingDialog.isShowing());
    }

    @Test
    public void firstPartyWithoutAccountsAlertsAndStillConnects() {
        open(FirstPartyMainActivity.class);
        // get(0) is used because the accounts alert comes first and other alerts may follow it.
        assertEquals("No accounts found on device.", alerts().get(0));
        assertFalse(activity.mLoadingDialog.isShowing());
        assertEquals("$0.99", priceShown(0));
    }

    @Test
    public void choosingAnotherAccountReloadsItemsWithIt() {
        Start.addAccounts("ann@example.com", "bob@example.com");
        open(FirstPartyMainActivity.class);
        // Clearing the log ensures that the calls checked next come only from the account change.
        ShadowLog.clear();
        activity.mAccountSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob@example.com", BaseMainActivity.getSelectedAccount());
        assertLogged("getPurchases", "selectedAccount = bob@example.com");
        assertLogged("getSkuDetails", "selectedAccount = bob@example.com");

        // Once the service reports it is disconnected, choosing an account still changes the
        // selection, but getPurchases is no longer called: the reload needs a bound service.
        activity.mServiceConn.onServiceDisconnected(null);
        ShadowLog.clear();
        activity.mAccountSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@example.com", BaseMainActivity.getSelectedAccount());
        assertNull(logged("getPurchases"));
    }

    @Test
    public void closingTheOtherScreenLeavesThisOneItsService() {
        openThirdParty();
        // A second screen is opened and destroyed in full; this one's buy below must still reach
        // the service.
        Robolectric.buildActivity(FirstPartyMainActivity.class).setup().pause().stop().destroy();
        check(R.id.iabv6_api_swtich, true);
        click(R.id.buy_button);
        // With the v6 switch on, buying goes through getBuyIntentExtraParams rather than
        // getBuyIntent.
        assertLogged("getBuyIntentExtraParams", "sku = sword_001");
    }

    @Test
    public void legacyBuyRunsThePurchaseScreen() {
        openThirdParty();
        click(R.id.buy_button);
        assertLogged("getBuyIntent", "apiVersion = 3", "sku = sword_001", "type = inapp",
                "developersPayload = null");
        // The expected alert shows USER_CANCELED, the answer from the stub's purchase screen.
        Start.completePurchase(activity);
        assertEquals(CANCELED, alert());
        // A canceled result with no data Intent is expected to report RESULT_OK, so a missing
        // response code is read as 0.
        shadowOf(activity).callOnActivityResult(BaseMainActivity.REQUEST_CODE_PURCHASE,
                Activity.RESULT_CANCELED, null);
        assertEquals("onActivityResult: Result code: RESULT_CANCELED  Response: RESULT_OK", alert());

        type(R.id.developer_payload, "payload-1");
        click(R.id.buy_button);
        assertLogged("getBuyIntent", "developersPayload = payload-1");

        // no_such_sku is not among the store's products, so its buy intent comes back as
        // ITEM_UNAVAILABLE (4).
        activity.purchaseSku(activity.new ItemDetails("inapp", "no_such_sku"));
        assertEquals("Unable to buy item, Error : RESULT_ITEM_UNAVAILABLE", alert());
    }

    @Test
    public void skuDetailsAndSkipLaunchNoPurchaseScreen() throws Exception {
        openThirdParty();
        check(R.id.show_sku_details_checkbox, true);
        check(R.id.skip_start_buy_intent_checkbox, true);
        click(R.id.buy_button);
        String details = alert();
        assertTrue(details, details.startsWith("Sku details: {\n  \""));
        // substring(13) skips the 13 characters of "Sku details: ", leaving only the JSON details.
        assertEquals("$0.99", new org.json.JSONObject(details.substring(13)).getString("price"));

        check(R.id.show_sku_details_checkbox, false);
        click(R.id.buy_button);
        assertEquals("Not launching buy intent.", alert());
        // With skip checked, no IntentSender is ever launched, so Robolectric records no request.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void extraParamsBuySendsTheTypedParams() {
        openThirdParty();
        check(R.id.iabv6_api_swtich, true);
        // The surrounding spaces are expected to be trimmed: the logged call reads "trialPeriod =
        // 7".
        type(R.id.trial_period_edittext, " 7 ");
        type(R.id.account_id_edittext, "acct-9");
        select(SUBSCRIPTION_MONTHLY);
        click(R.id.buy_button);
        assertLogged("getBuyIntentExtraParams", "apiVersion = 6", "sku = subscription_monthly",
                "trialPeriod = 7", "accountId = acct-9");
        // VR mode is off, so no vr entry may be sent.
        assertFalse(logged("getBuyIntentExtraParams").contains("vr = "));
        Start.completePurchase(activity);
        assertEquals(CANCELED, alert());

        check(R.id.vr_mode_checkbox, true);
        select(0);
        click(R.id.buy_button);
        // Turning on VR raises the API version from 6 to 7.
        assertLogged("getBuyIntentExtraParams", "apiVersion = 7", "vr = true", "sku = sword_001");
        // sword_001 is an in-app product, so no trial period is sent even though the field still
        // holds " 7 ".
        assertFalse(logged("getBuyIntentExtraParams").contains("trialPeriod"));
    }

    @Test
    public void extraParamsBuyReportsABadTrialPeriod() {
        openThirdParty();
        check(R.id.iabv6_api_swtich, true);
        type(R.id.trial_period_edittext, "week");
        select(SUBSCRIPTION_MONTHLY);
        click(R.id.buy_button);
        // "week" fails to parse as an integer; the NumberFormatException text is shown in full in
        // the alert.
        assertEquals("Unable to Buy, Error : java.lang.NumberFormatException: For input string: "
                + "\"week\" Check logcat", alert());
    }

    @Test
    public void firstPartyRefusesExtraParamsReplaceAndHistory() {
        // The first-party screen is expected to refuse every extra-params, replace and history
        // action with UnsupportedOperationException.
        open(FirstPartyMainActivity.class);
        check(R.id.iabv6_api_swtich, true);
        click(R.id.buy_button);
        assertEquals("Unable to Buy, Error : java.lang.UnsupportedOperationException: "
                + "getBuyIntentExtraParams not yet supported in 1st-Party API. Check logcat",
                alert());
        click(R.id.buy_g1_subscription);
        assertTrue(alert().startsWith(
                "Unable to Buy, Error : java.lang.UnsupportedOperationException"));
        click(R.id.get_buy_intent_extra_params_with_multiple_skus);
        assertTrue(alert().startsWith(
                "Unable to replace subscriptions, Error : java.lang.UnsupportedOperationException"));
        click(R.id.show_subs_history_button);
        // contains is used because the history error need not be the last alert shown.
        assertTrue(alerts().contains("Unable to get purchase history, Error : "
                + "java.lang.UnsupportedOperationException: getPurchasesWithHistory not yet "
                + "supported in 1st-Party API. Check logcat"));
    }

    @Test
    public void testModeConsumeSendsTheMadeUpToken() {
        openThirdParty();
        // Consume stays disabled until test mode is on.
        assertFalse(activity.mConsumeButton.isEnabled());
        check(R.id.test_mode_checkbox, true);
        click(R.id.consume_button);
        // Test mode builds the token as type:package:sku; the store holds no purchase with that
        // token, so it answers ITEM_NOT_OWNED (8).
        assertLogged("consumePurchase",
                "purchaseToken = inapp:com.test.e38mTestappDF_04:sword_001");
        assertEquals("Unable to consume, Error : RESULT_ITEM_NOT_OWNED", alert());
    }

    @Test
    public void testModeEnablesEveryPurchaseControlUntilTurnedOff() {
        openThirdParty();
        assertFalse(activity.mConsumeButton.isEnabled());
        check(R.id.test_mode_checkbox, true);
        assertTrue(activity.mBuyButton.isEnabled());
        assertTrue(activity.mConsumeButton.isEnabled());
        assertTrue(activity.mDeveloperPayload.isEnabled());
        check(R.id.test_mode_checkbox, false);
        assertTrue(activity.mBuyButton.isEnabled());
        assertFalse(activity.mConsumeButton.isEnabled());
    }

    @Test
    public void promoEligibilityFollowsRecordedPurchases() throws Exception {
        openThirdParty();
        click(R.id.is_promo_eligible_button);
        assertEquals("Promo eligible", alert());
        // Any recorded in-app purchase makes the store answer NOT_PROMO_ELIGIBLE (10) instead of
        // PROMO_ELIGIBLE (9).
        TestPurchases.record(store, "inapp", "sword_001");
        click(R.id.is_promo_eligible_button);
        assertEquals("Not promo eligible", alert());
    }

    private void chooseReplacement(int index) {
        click(R.id.upgrade_downgrade);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Select SKU", dialog.getTitle().toString());
        // The replacement dialog lists 7 SKUs; index 1 is subscription_yearly and index 2 is
        // subscription_weekly, as the calls below show.
        assertEquals(7, dialog.getItems().length);
        dialog.clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upgradeDowngradeReplacesTheSelectedSubscription() {
        openThirdParty();
        // Position 0 is an in-app product, so upgrade/downgrade stays disabled until a
        // subscription is selected.
        assertFalse(activity.mUpgradeDowngradeButton.isEnabled());
        select(SUBSCRIPTION_MONTHLY);
        chooseReplacement(1);
        assertLogged("getBuyIntentToReplaceSkus", "apiVersion = 5",
                "oldSkus = [subscription_monthly]", "newSku = subscription_yearly", "type = subs");
        Start.completePurchase(activity);
        assertEquals(CANCELED, alert());

        // With the v6 switch on, replacing goes through getBuyIntentExtraParams, and the proration
        // flag, trial period and account id are carried in that call.
        check(R.id.iabv6_api_swtich, true);
        check(R.id.replace_skus_prorated_checkbox, true);
        type(R.id.trial_period_edittext, "3");
        type(R.id.account_id_edittext, "acct-1");
        chooseReplacement(2);
        assertLogged("getBuyIntentExtraParams", "apiVersion = 6", "sku = subscription_weekly",
                "skusToReplace = [subscription_monthly]", "replaceSkusProration = true",
                "replaceSkusImmediately = false", "trialPeriod = 3", "accountId = acct-1");
        Start.completePurchase(activity);
        assertEquals(CANCELED, alert());
    }

    @Test
    public void multipleSkusAreReplacedByTheThreeMonthSubscription() {
        openThirdParty();
        // Without the v6 switch, replacing several SKUs uses getBuyIntentToReplaceSkus at API
        // version 5.
        click(R.id.get_buy_intent_extra_params_with_multiple_skus);
        assertLogged("getBuyIntentToReplaceSkus", "apiVersion = 5",
                "oldSkus = [subscription_weekly, subscription_monthly]",
                "newSku = subscription_3_month");
        check(R.id.iabv6_api_swtich, true);
        click(R.id.get_buy_intent_extra_params_with_multiple_skus);
        assertLogged("getBuyIntentExtraParams", "apiVersion = 6", "sku = subscription_3_month",
                "skusToReplace = [subscription_weekly, subscription_monthly]");
        Start.completePurchase(activity);
        assertEquals(CANCELED, alert());
    }

    @Test
    public void g1SubscriptionGoesThroughExtraParams() {
        openThirdParty();
        // The G1 subscription goes through extra params at version 6 even though the v6 switch is
        // off.
        click(R.id.buy_g1_subscription);
        assertLogged("getBuyIntentExtraParams", "apiVersion = 6", "sku = r1.100gb",
                "type = subs", "skuPackageName = com.google.android.apps.subscriptions.red");
        Start.completePurchase(activity);
        assertEquals(CANCELED, alert());
    }

    @Test
    public void v6SwitchShowsAndHidesItsControls() {
        openThirdParty();
        int[] controls = {R.id.replace_skus_immediately_checkbox,
                R.id.replace_skus_prorated_checkbox, R.id.vr_mode_checkbox,
                R.id.trial_period_edittext, R.id.show_subs_history_button,
                R.id.show_inapp_history_button, R.id.account_id_edittext};
        // The order false, true, false checks that the controls are hidden again after being
        // shown, and are not only shown.
        for (boolean on : new boolean[] {false, true, false}) {
            check(R.id.iabv6_api_swtich, on);
            for (int id : controls) {
                assertEquals(on, shown(activity.findViewById(id)));
            }
        }
    }

    @Test
    public void purchaseHistoryListsOrRefusesUncheckedPurchases() throws Exception {
        openThirdParty();
        check(R.id.iabv6_api_swtich, true);
        click(R.id.show_subs_history_button);
        // With no subscription purchases recorded, the history alert is expected to be empty.
        assertEquals("", alert());
        assertLogged("getPurchasesWithHistory", "apiVersion = 6", "type = subs");
        // TestPurchases signs with a key pair made on each call, so the screen cannot verify this
        // purchase; its error is expected as the second-to-last alert.
        TestPurchases.record(store, "inapp", "sword_001");
        click(R.id.show_inapp_history_button);
        List<String> alerts = alerts();
        assertTrue(alerts.toString(), alerts.get(alerts.size() - 2).startsWith(
                "Unable to get purchase history, Error : java.lang.IllegalArgumentException"));
    }

    @Test
    public void purchasesUpdatedBroadcastReloadsItems() {
        openThirdParty();
        ShadowLog.clear();
        // This action reaches the screen's registered receiver, which triggers a reload; the last
        // reload calls are expected to be for subs.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertLogged("getPurchases", "type = subs");
        assertLogged("getSkuDetails", "type = subs");
    }

    @Test
    public void menuAndClosingReleaseTheReceiverAndService() {
        ActivityController<ThirdPartyMainActivity> controller =
                Robolectric.buildActivity(ThirdPartyMainActivity.class).setup();
        activity = controller.get();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_settings));
        // Exactly one receiver is registered while the screen is open.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // Destroying the screen both unregisters its receiver and unbinds its own service
        // connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(activity.mServiceConn));
    }

    @Test
    public void disconnectUnregistersTheReceiverOnce() {
        ActivityController<ThirdPartyMainActivity> controller =
                Robolectric.buildActivity(ThirdPartyMainActivity.class).setup();
        activity = controller.get();
        // A disconnect alone unregisters the receiver; the destroy step after it must not fail on
        // a receiver that is already gone.
        activity.mServiceConn.onServiceDisconnected(null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void unverifiablePurchaseIsNotOwned() throws Exception {
        // The purchase is recorded before the screen opens so the first load sees it; its
        // signature fails verification, so the item is not marked owned.
        TestPurchases.record(store, "inapp", "sword_001");
        openThirdParty();
        assertEquals("$0.99", priceShown(0));
        assertFalse(activity.mSkuSpinnerAdapter.getItem(0).isOwned);
        assertEquals("Exception in getting owned items. Check logcat.", alert());
    }

    @Test
    public void eachCallIsLoggedBeforeAndAfter() {
        openThirdParty();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ThirdPartyMainActivity");
        // 14 entries are expected, one before and one after each of 7 calls; the loop checks them
        // in pairs.
        assertEquals(14, logs.size());
        for (int i = 0; i < logs.size(); i += 2) {
            String function = logs.get(i).msg.substring(0, logs.get(i).msg.indexOf('('));
            assertTrue(logs.get(i + 1).msg.startsWith(function + " return "));
        }
        // The first call is isBillingSupported, and the store answers it with 0.
        assertEquals("isBillingSupported return 0", logs.get(1).msg);
    }
}
