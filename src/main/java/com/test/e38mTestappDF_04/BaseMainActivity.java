/*
 * Drives a test screen for an in-app billing service. It binds to a billing service inside the
 * vending package and adapts the binder through the abstract getBillingServiceFromBinder. Only
 * after that connection does it install its click handlers, so every billing call goes through the
 * shared mService field. mItemsList backs the SKU spinner by position and holds each item's
 * ownership, price and verified purchase, refreshed by updateItemStates on connect, on account
 * change and on purchase-update broadcasts. Buy, replace and consume requests check the
 * RESPONSE_CODE of the returned bundle, launch any returned PendingIntent for result and verify
 * the outcome in onActivityResult.
 */
package com.test.e38mTestappDF_04;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buy button launches a purchase flow. It will be completed in 2 steps :
 * <ul>
 * <li>Get a PendingIntent using the IAB v3 API</li>
 * <li>Use the PendingIntent to launch startIntentSenderForResult
 * </ul>
 * <p>
 * Consume button sample shows how to consume purchases.
 */
abstract public class BaseMainActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {

    private static final String TAG = "BaseMainActivity";

    /**
     * Package name set on the intent from getBillingServiceIntent before binding, so the bind can
     * only reach a service in that package.
     */
    private static final String VENDING_PACKAGE = "com.android.vending";

    /* service for billing calls. Bound to BillingService in the vending
     * machine APK.
     */
    private BillingService mService = null;
    /*
     * receiver that notifies this activity of purchase updates
     */
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Request code handed to startIntentSenderForResult for every purchase or replace flow;
     * onActivityResult handles the result without comparing it.
     */
    public static final int REQUEST_CODE_PURCHASE = 1;

    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Billing API levels passed as billingVersion: 3 for plain buy, consume and ownership calls; 4
     * for the promo check; 5 for the legacy replace call; 6 for extra-params and SKU-details
     * calls; 7 when VR mode is requested.
     */
    private static final int BASE_API_VERSION = 3;
    private static final int IS_PROMO_ELIGIBLE_API_VERSION = 4;
    private static final int REPLACE_SKU_API_VERSION = 5;
    private static final int EXTRA_PARAMS_API_VERSION = 6;
    private static final int VR_MODE_API_VERSION = 7;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public static final String REQUEST_EXTRA_PARAM_VR_MODE = "vr";
    public static final String REQUEST_EXTRA_PARAM_SKU_PACKAGE_NAME = "skuPackageName";
    public static final String REQUEST_EXTRA_PARAM_SKUS_TO_REPLACE = "skusToReplace";
    public static final String REQUEST_EXTRA_PARAM_REPLACE_SKUS_PRORATION = "replaceSkusProration";
    public static final String REQUEST_EXTRA_PARAM_REPLACE_SKUS_IMMEDIATELY = "replaceSkusImmediately";
    public static final String REQUEST_EXTRA_PARAM_TRIAL_PERIOD = "trialPeriod";
    public static final String REQUEST_EXTRA_PARAM_ACCOUND_ID = "accountId";

    /**
     * In-app SKUs; populateItemList adds them first, so they take spinner positions 0 to 5 in this
     * order.
     */
    private static final String[] sInAppSkuList = {
            "sword_001", "potion_001", "inapp_sku_01", "android.test.purchased",
            "android.test.canceled", "android.test.refunded",
    };

    /**
     * Subscription SKUs, added after the in-app ones (positions 6 to 12). Their order also matters
     * because getBuyIntentExtraParamsWithMultipleSkus picks entries by index and the upgrade
     * dialog lists them as shown.
     */
    private static final String[] sSubsSkuList = {
            "subscription_monthly", "subscription_yearly", "subscription_weekly",
            "subscription_3_month", "subscription_6_month", "subscription_seasonal",
            "subscription_seasonal_with_trial",
    };

    /**
     * Kept in a field so onDestroy can unbind with the same connection object that onCreate bound.
     */
    public ServiceConnection mServiceConn;
    /**
     * Static: one selected account for all instances.
     */
    private static String sSelectedAccount;
    public ProgressDialog mLoadingDialog;
    public CheckBox mTestModeCheckbox;
    public Button mBuyButton;
    public Button mConsumeButton;
    public EditText mDeveloperPayload;
    public CheckBox mSkipStartBuyIntentCheckBox;
    public CheckBox mShowSkuDetailsCheckBox;
    public Button mUpgradeDowngradeButton;
    /**
     * Index i here is the same item as spinner position i, because the spinner adapter is built
     * over this list; handlers look items up by getSelectedItemPosition.
     */
    public ArrayList<ItemDetails> mItemsList = new  ArrayList<>();
    public Spinner mPurchaseSpinner;
    /**
     * Mirrors the test-mode checkbox; when true, setButtons and updateButtons enable buy, consume
     * and payload regardless of ownership.
     */
    public boolean mIsTestMode = false;
    public PurchaseSpinnerAdapter mSkuSpinnerAdapter;
    public Spinner mAccountSpinner;
    private Button mIsPromoEligibleButton;
    public View mUpgradeDowngradeNotSupported;
    private View mIsPromoEligibleNotSupportedView;
    private CheckBox mReplaceSkusProratedCheckBox;
    private CheckBox mReplaceSkusImmediatlyCheckBox;
    private EditText mTrialPeriodEditText;
    private EditText mAccountIdEditText;
    private CheckBox mVrModeCheckBox;
    private Switch mIABv6ApiSwitch;

    private Button mShowSubsHistoryButton;
    private Button mShowInAppHistoryButton;

    private Button mBuyG1SubButton;
    private Button mGetBuyIntentExtraParamsWithMultipleSkusButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        // The layout must be set before any findViewById call below, and the item list must be
        // filled before the adapter is built over it.
        super.onCreate(icicle);
        setContentView(R.layout.main);

        /* Fill list of products to be sold. */
        populateItemList();

        // The adapter wraps mItemsList itself, so later changes to item fields appear after
        // notifyDataSetChanged without rebuilding the adapter.
        mSkuSpinnerAdapter = new PurchaseSpinnerAdapter(this, mItemsList);

        /* These views are used to initiate an In-app purchase. */
        mPurchaseSpinner = findViewById(R.id.skus_spinner);
        mDeveloperPayload = findViewById(R.id.developer_payload);
        mBuyButton = findViewById(R.id.buy_button);
        mConsumeButton = findViewById(R.id.consume_button);
        mTestModeCheckbox = findViewById(R.id.test_mode_checkbox);
        mIsPromoEligibleButton = findViewById(R.id.is_promo_eligible_button);
        mIsPromoEligibleNotSupportedView = findViewById(R.id.is_promo_eligible_not_supported);
        mAccountSpinner = findViewById(R.id.account_spinner);
        mUpgradeDowngradeButton = findViewById(R.id.upgrade_downgrade);
        mUpgradeDowngradeNotSupported = findViewById(R.id.upgrade_downgrade_not_supported);
        mSkipStartBuyIntentCheckBox = findViewById(R.id.skip_start_buy_intent_checkbox);
        mShowSkuDetailsCheckBox = findViewById(R.id.show_sku_details_checkbox);
        mReplaceSkusProratedCheckBox = findViewById(R.id.replace_skus_prorated_checkbox);
        mReplaceSkusImmediatlyCheckBox = findViewById(R.id.replace_skus_immediately_checkbox);
        mVrModeCheckBox = findViewById(R.id.vr_mode_checkbox);
        mTrialPeriodEditText = findViewById(R.id.trial_period_edittext);
        mIABv6ApiSwitch = findViewById(R.id.iabv6_api_swtich);
        mShowSubsHistoryButton = findViewById(R.id.show_subs_history_button);
        mShowInAppHistoryButton = findViewById(R.id.show_inapp_history_button);
        mBuyG1SubButton = findViewById(R.id.buy_g1_subscription);
        mGetBuyIntentExtraParamsWithMultipleSkusButton = findViewById(R.id.get_buy_intent_extra_params_with_multiple_skus);
        mAccountIdEditText = findViewById(R.id.account_id_edittext);

        /* Update billing service context and boot strap application. During this call
         * we'll know if IAB is supported. Button only get enabled to user after
         * that and then user can query for owned items.
         */
        mServiceConn = new ServiceConnection() {
            // Clears mService so handlers that null-check it refuse to call, and unregisters the
            // receiver so the next connection's wireHandlers can register a fresh one and
            // onDestroy does not unregister it twice.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                if (mBroadcastReceiver != null) {
                    unregisterReceiver(mBroadcastReceiver);
                    mBroadcastReceiver = null;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // mService must be set before wireHandlers, because every handler it installs
                // reads mService. The null checks in those handlers cover clicks that arrive after
                // onServiceDisconnected.
                mService = getBillingServiceFromBinder(service);
                // Runs on every connection, so a reconnect replaces all listeners and registers a
                // new broadcast receiver.
                wireHandlers();
                try {
                    // The dialog shown at the end of onCreate is closed once the service answers,
                    // before the capability checks that may raise alerts.
                    dismissLoadingDialog();

                    // Capability checks decide which controls appear: version 5 support shows the
                    // upgrade/downgrade button, otherwise a not-supported view; version 4 does the
                    // same for the promo button. A RemoteException from any check skips every
                    // later step in this block, including the item refresh.
                    if (checkBillingSupported(REPLACE_SKU_API_VERSION, false)) {
                        mUpgradeDowngradeButton.setVisibility(View.VISIBLE);
                    } else {
                        mUpgradeDowngradeNotSupported.setVisibility(View.VISIBLE);
                    }
                    if (checkBillingSupported(IS_PROMO_ELIGIBLE_API_VERSION, false)) {
                        mIsPromoEligibleButton.setVisibility(View.VISIBLE);
                        mIsPromoEligibleButton.setEnabled(true);
                    } else {
                        mIsPromoEligibleNotSupportedView.setVisibility(View.VISIBLE);
                    }
                    // Check support for the base API and alert if it is missing.
                    checkBillingSupported(BASE_API_VERSION, true);

                    // Moves the spinner to its first entry (sword_001) so the button states below
                    // refer to a definite item.
                    mPurchaseSpinner.setSelection(0);
                    // Loads ownership and prices for both item types; the buttons stay disabled
                    // from onCreate until a selection or ownership update enables them.
                    updateItemStates();
                } catch (RemoteException e) {
                    // A remote failure here is only printed; the loading dialog may already be
                    // gone and the controls keep whatever state they reached.
                    e.printStackTrace();
                }

            }
        };
        // Binding is asynchronous; onServiceConnected runs later, so everything below runs first
        // with mService still null.
        bindService(getBillingServiceIntent().setPackage(VENDING_PACKAGE), mServiceConn, Context.BIND_AUTO_CREATE);

        // The adapter is attached before the service connects, but no selection listener exists
        // yet; wireHandlers installs it.
        mPurchaseSpinner.setAdapter(mSkuSpinnerAdapter);
        populateAccountSpinner();
        // Buttons start disabled and the loading dialog stays up until onServiceConnected
        // dismisses it.
        disableAllButtons();
        showLoadingDialog();
    }

    /**
     * Installs every listener that reaches the billing service, plus the purchase-update receiver.
     * It is called from onServiceConnected so that mService is set before any of these can run.
     */
    private void wireHandlers() {
        mPurchaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // The adapter position is the index into mItemsList, so the selected item's
                // ownership drives the buttons.
                setButtons(mSkuSpinnerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                disableAllButtons();
            }
        });

        // The receiver is registered only once the service is connected, so broadcasts always find
        // mService set.
        mBroadcastReceiver = new IabBroadcastReceiver(this);
        // The filter matches the action string the billing app broadcasts on purchase changes;
        // each match reaches receivedBroadcast through IabBroadcastReceiver.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(mBroadcastReceiver, broadcastFilter);

        // Buy uses the item at the current spinner position; purchaseSku itself checks mService.
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseSku(mItemsList.get(mPurchaseSpinner.getSelectedItemPosition()));
            }
        });

        mConsumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read before the null check so that, after a consume attempt,
                // setButtons can refresh the same item.
                ItemDetails item = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());

                if (mService == null) {
                    showAlertMessage("Billing service is not available yet. Unable to consume.");
                } else {
                    try {
                        String purchaseToken;
                        // An item has no verified purchase until ownership loading or a purchase
                        // result verifies one, so only test mode can consume an unowned item.
                        if (item.verifiedPurchase == null ) {
                            if (mIsTestMode) {
                                // When in test mode, sample SKU go through fake consume flow. Nothing to consume
                                // since nothing was bought. So generate a fake purchase token for them.
                                purchaseToken =
                                        ITEM_TYPE_INAPP + ":" + getPackageName() + ":" + item.sku;
                            } else {
                                showAlertMessage("Cannot consume, item is not owned");
                                return;
                            }
                        } else {
                            purchaseToken = item.verifiedPurchase.purchaseToken;
                        }

                        // On success both ownership fields are reset so setButtons disables
                        // consume and re-enables buy; on failure the error name from
                        // getErrorString is shown.
                        int response = mService.consumePurchase(BASE_API_VERSION, getPackageName(), purchaseToken);
                        if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                            item.isOwned = false;
                            item.verifiedPurchase = null;
                        } else {
                            showAlertMessage("Unable to consume, Error : "
                                    + getErrorString(response));
                        }
                    } catch (Exception e) {
                        // Any exception, including a remote failure, is only printed; the adapter
                        // refresh and setButtons below still run.
                        e.printStackTrace();
                    }
                    mSkuSpinnerAdapter.notifyDataSetChanged();
                    setButtons(item);
                }
            }
        });

        // Toggling test mode immediately re-evaluates the buttons; unchecking falls back to the
        // selected item's ownership.
        mTestModeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsTestMode = isChecked;
                updateButtons();
            }
        });

        mIsPromoEligibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService == null) {
                    showAlertMessage("Billing service is not available yet.");
                } else {
                    try {
                        // Asks about promo eligibility for in-app items at API level 4. Codes 9
                        // and 10 are the two expected answers; any other code is reported by name.
                        int response = mService.isPromoEligible(
                            IS_PROMO_ELIGIBLE_API_VERSION,
                            getPackageName(),
                            ITEM_TYPE_INAPP);
                        if (response == ResponseCode.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE
                                .errorCode) {
                            showAlertMessage("Promo eligible");
                        } else if (response == ResponseCode.BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE
                                .errorCode) {
                            showAlertMessage("Not promo eligible");
                        } else {
                            showAlertMessage("Unable to request promo eligibility: " +
                                    getErrorString(response));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Only the selected item is offered for replacement; the dialog then asks which
        // subscription SKU replaces it.
        mUpgradeDowngradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get sku that user wants to replace
                ItemDetails oldItem = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());
                // A list of one item is passed because replaceSkus accepts several old SKUs at
                // once.
                new UpgradeDowngradeDialog(Arrays.asList(oldItem))
                    .show(getFragmentManager(), UpgradeDowngradeDialog.class.getName());

            }
        });

        mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The account name is kept in a static field, read through getSelectedAccount.
                // Item states are reloaded for the new selection, or on reconnect when the
                // service is gone.
                setSelectedAccount(mAccountSpinner.getItemAtPosition(pos).toString());
                // The static account field is updated even without a service, but billing queries
                // run only while mService is set.
                if (mService != null) updateItemStates();
                updateButtons();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // The switch decides both which controls are visible and, through useExtraParamsApi, which
        // buy and replace calls are used.
        mIABv6ApiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateIABv6ApiControls();
            }
        });

        // History buttons are visible only while the extra-params switch is on, since
        // getPurchaseHistory uses API level 6.
        mShowSubsHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseHistory(ITEM_TYPE_SUBSCRIPTION);
            }
        });
        mShowInAppHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseHistory(ITEM_TYPE_INAPP);
            }
        });

        // Requests a subscription by a fixed SKU belonging to another package, named through the
        // skuPackageName extra.
        mBuyG1SubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyG1Subscription();
            }
        });

        // Runs a replace with two old subscriptions at once, which only the extra-params request
        // can carry.
        mGetBuyIntentExtraParamsWithMultipleSkusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBuyIntentExtraParamsWithMultipleSkus();
            }
        });
    }

    /**
     * Shows the extra-params inputs (proration, immediate replace, VR, trial period, account id,
     * history buttons) when the switch is on and hides them with GONE otherwise, so they take no
     * layout space.
     */
    private void updateIABv6ApiControls() {
        if (mIABv6ApiSwitch.isChecked()) {
            mReplaceSkusImmediatlyCheckBox.setVisibility(View.VISIBLE);
            mReplaceSkusProratedCheckBox.setVisibility(View.VISIBLE);
            mVrModeCheckBox.setVisibility(View.VISIBLE);
            mTrialPeriodEditText.setVisibility(View.VISIBLE);
            mShowSubsHistoryButton.setVisibility(View.VISIBLE);
            mShowInAppHistoryButton.setVisibility(View.VISIBLE);
            mAccountIdEditText.setVisibility(View.VISIBLE);
        } else {
            mReplaceSkusImmediatlyCheckBox.setVisibility(View.GONE);
            mReplaceSkusProratedCheckBox.setVisibility(View.GONE);
            mVrModeCheckBox.setVisibility(View.GONE);
            mTrialPeriodEditText.setVisibility(View.GONE);
            mShowSubsHistoryButton.setVisibility(View.GONE);
            mShowInAppHistoryButton.setVisibility(View.GONE);
            mAccountIdEditText.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by SKU, returning the first match. A SKU absent from the list throws
     * RuntimeException rather than returning null, so callers must pass SKUs taken from the
     * populated lists.
     */
    protected ItemDetails itemFromSku(String sku) {
        for (ItemDetails item : mItemsList) {
            if (item.sku.equals(sku)) {
                return item;
            }
        }
        // SKU not in current itemlist _can happen if the in-app SKU list is
        // changed.
        throw new RuntimeException(String.format("sku %s not found in item list", sku));
    }

    /**
     * Asks the service for a buy intent that replaces the given old SKUs with newItem and launches
     * it if the response is OK. The legacy call (API 5) or the extra-params call (API 6) is chosen
     * by the switch.
     */
    protected void replaceSkus(List<ItemDetails> oldItems, ItemDetails newItem) {
        if (mService == null) {
            showAlertMessage("Billing service is not available.");
        } else {
            // Only the SKU strings are sent; the old items' ownership state is not consulted.
            ArrayList<String> oldSkus = new ArrayList<>();
            for (ItemDetails item : oldItems) {
                oldSkus.add(item.sku);
            }
            try {
                Bundle buyIntentBundle;
                // Unlike purchaseSku, the payload text goes out as is, so an empty field sends an
                // empty string rather than null.
                if (useExtraParamsApi()) {
                    buyIntentBundle =
                            getReplaceIntentExtraParams(oldSkus, newItem.sku, newItem.type,
                                    mDeveloperPayload.getText().toString());
                } else {
                    buyIntentBundle =
                            getReplaceIntentLegacy(oldSkus, newItem.sku, newItem.type,
                                    mDeveloperPayload.getText().toString());
                }

                // getInt returns 0 when RESPONSE_CODE is absent, which equals RESULT_OK and leads
                // on to reading the buy intent.
                int response = buyIntentBundle.getInt(RESPONSE_CODE);

                if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    PendingIntent pendingIntent = buyIntentBundle.<PendingIntent> getParcelable(
                            RESPONSE_BUY_INTENT);
                    sendPurchaseIntent(pendingIntent);
                } else {
                    showAlertMessage("Unable to replace subscriptions, Error : "
                            + getErrorString(response));
                }

            } catch (Exception e) {
                // Also catches NumberFormatException from a non-numeric trial period and
                // SendIntentException from launching the intent, and shows the exception text.
                showAlertMessage("Unable to replace subscriptions, Error : " +
                        e.toString() + " Check logcat");
                e.printStackTrace();
            }
        }
    }

    /**
     * Replace through the dedicated API-5 call, without proration, immediacy, trial or account
     * options.
     */
    private Bundle getReplaceIntentLegacy(ArrayList<String> oldSkus, String newSku,
            String newSkuType, String developerPayload) throws RemoteException {
        return mService.getBuyIntentToReplaceSkus(REPLACE_SKU_API_VERSION,
                getPackageName(), oldSkus, newSku, newSkuType, developerPayload);
    }

    /**
     * Replace through the extra-params call: the old SKUs travel in the request bundle under
     * skusToReplace, and the proration and immediate flags are always set from their checkboxes,
     * true or false.
     */
    private Bundle getReplaceIntentExtraParams(ArrayList<String> oldSkus, String newSku,
            String newSkuType, String developerPayload) throws RemoteException {
        Bundle request = new Bundle();
        request.putStringArrayList(REQUEST_EXTRA_PARAM_SKUS_TO_REPLACE, oldSkus);
        request.putBoolean(REQUEST_EXTRA_PARAM_REPLACE_SKUS_PRORATION,
                mReplaceSkusProratedCheckBox.isChecked());
        request.putBoolean(REQUEST_EXTRA_PARAM_REPLACE_SKUS_IMMEDIATELY,
                mReplaceSkusImmediatlyCheckBox.isChecked());
        // Trial period and account id are added only when non-blank after trimming. Here the trial
        // period is sent for any item type, unlike in getBuyIntentExtraParams.
        String trialPeriodString = mTrialPeriodEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(trialPeriodString)) {
            // Text such as "7" becomes 7; text that is not an integer throws
            // NumberFormatException, which the caller's catch shows as an alert.
            int trialPeriod = Integer.parseInt(trialPeriodString);
            request.putInt(REQUEST_EXTRA_PARAM_TRIAL_PERIOD, trialPeriod);
        }
        String accountId = mAccountIdEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(accountId)) {
            request.putString(REQUEST_EXTRA_PARAM_ACCOUND_ID, accountId);
        }
        return mService.getBuyIntentExtraParams(EXTRA_PARAMS_API_VERSION, getPackageName(),
                newSku, newSkuType, developerPayload, request);
    }

    /**
     * Starts a purchase for one item: it gets a buy-intent bundle, checks its response code, then
     * either shows diagnostics or launches the purchase screen for result.
     */
    protected void purchaseSku(ItemDetails item) {
        if (mService == null) {
            showAlertMessage("Billing service is not available.");
        } else {
            try {
                // An empty payload field is sent as null rather than "".
                String developerPayload = null;

                if (mDeveloperPayload.getText().length() != 0) {
                    developerPayload = mDeveloperPayload.getText().toString();
                }

                Bundle buyIntentBundle;
                if (useExtraParamsApi()) {
                    buyIntentBundle = getBuyIntentExtraParams(item.sku, item.type, developerPayload);
                } else {
                    buyIntentBundle = getBuyIntentLegacy(item.sku, item.type, developerPayload);
                }

                int response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    // Show-details takes precedence over skip-intent. Either one stops before the
                    // purchase screen; details print "null" when queryPriceOfSkus found no entry
                    // for this SKU.
                    if (mShowSkuDetailsCheckBox.isChecked()) {
                        showAlertMessage("Sku details: " + item.skuDetails);
                    } else if (mSkipStartBuyIntentCheckBox.isChecked()) {
                        showAlertMessage("Not launching buy intent.");
                    } else {
                        PendingIntent pendingIntent = buyIntentBundle.<PendingIntent>getParcelable(
                                RESPONSE_BUY_INTENT);
                        sendPurchaseIntent(pendingIntent);
                    }
                } else {
                    showAlertMessage("Unable to buy item, Error : " + getErrorString(response));
                }
            } catch (Exception e) {
                showAlertMessage("Unable to Buy, Error : " + e.toString() + " Check logcat");
                e.printStackTrace();
            }
        }
    }

    /**
     * Always uses the extra-params call at API level 6 with a null payload, and does not consult
     * the switch.
     */
    private void buyG1Subscription() {
        final String g1PackageName = "com.google.android.apps.subscriptions.red";
        final String g1SkuName = "r1.100gb";
        Bundle request = new Bundle();
        request.putString(REQUEST_EXTRA_PARAM_SKU_PACKAGE_NAME, g1PackageName);
        try {
            // The SKU name is looked up in the package given by skuPackageName rather than in this
            // app's own package.
            Bundle buyIntentBundle = mService.getBuyIntentExtraParams(
                                EXTRA_PARAMS_API_VERSION, getPackageName(), g1SkuName,
                                ITEM_TYPE_SUBSCRIPTION, null, request);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                PendingIntent pendingIntent = buyIntentBundle.<PendingIntent>getParcelable(
                                        RESPONSE_BUY_INTENT);
                sendPurchaseIntent(pendingIntent);
            } else {
                showAlertMessage("Unable to buy item, Error : " + getErrorString(response));
            }
        } catch (Exception e) {
            showAlertMessage("Unable to Buy, Error : " + e.toString() + " Check logcat");
            e.printStackTrace();
        }
    }

    /**
     * Builds fresh ItemDetails instead of looking up mItemsList, so no stored ownership or
     * purchase is involved.
     */
    private void getBuyIntentExtraParamsWithMultipleSkus() {
        ArrayList<ItemDetails> oldSkus = new ArrayList<ItemDetails>();
        // Index 2 is subscription_weekly and index 0 is subscription_monthly; both are replaced by
        // index 3, subscription_3_month.
        ItemDetails weeklySubs = new ItemDetails(ITEM_TYPE_SUBSCRIPTION, sSubsSkuList[2]);
        ItemDetails monthlySubs = new ItemDetails(ITEM_TYPE_SUBSCRIPTION, sSubsSkuList[0]);
        ItemDetails threeMonthSubs = new ItemDetails(ITEM_TYPE_SUBSCRIPTION, sSubsSkuList[3]);
        oldSkus.add(weeklySubs);
        oldSkus.add(monthlySubs);
        // Goes through replaceSkus, so with the switch off the two SKUs go to the API-5 replace
        // call instead.
        replaceSkus(oldSkus, threeMonthSubs);
    }

    /**
     * Plain API-3 buy-intent call with no extra options.
     */
    private Bundle getBuyIntentLegacy(String sku, String type, String developerPayload)
            throws RemoteException {
        return mService.getBuyIntent(BASE_API_VERSION, getPackageName(), sku, type,
                developerPayload);
    }

    /**
     * Builds the extra-params request for a purchase. The API level is raised to 7 only when the
     * VR flag is added, e.g. VR checked gives level 7 with vr=true, otherwise level 6 with no vr
     * key.
     */
    private Bundle getBuyIntentExtraParams(String sku, String type, String developerPayload)
            throws RemoteException {
        Bundle request = new Bundle();
        int apiVersion = EXTRA_PARAMS_API_VERSION;
        if (mVrModeCheckBox.isChecked()) {
            apiVersion = VR_MODE_API_VERSION;
            // VR mode param is not required if false.
            request.putBoolean(REQUEST_EXTRA_PARAM_VR_MODE, true);
        }
        String trialPeriodString = mTrialPeriodEditText.getText().toString().trim();
        // A trial period is sent only for subscriptions; for an in-app SKU the field is ignored
        // even if filled.
        if (ITEM_TYPE_SUBSCRIPTION.equals(type) && !TextUtils.isEmpty(trialPeriodString)) {
            int trialPeriod = Integer.parseInt(trialPeriodString);
            request.putInt(REQUEST_EXTRA_PARAM_TRIAL_PERIOD, trialPeriod);
        }
        String accountId = mAccountIdEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(accountId)) {
            request.putString(REQUEST_EXTRA_PARAM_ACCOUND_ID, accountId);
        }
        // An empty request bundle is still sent when no option applies.
        return mService.getBuyIntentExtraParams(apiVersion, getPackageName(), sku, type,
                developerPayload, request);
    }

    /**
     * Launches the purchase screen held by the service's PendingIntent; the result comes back to
     * onActivityResult. The filled-in Intent is empty and all flag arguments are 0, so nothing is
     * changed in the sent intent.
     */
    protected void sendPurchaseIntent(PendingIntent pendingIntent)
            throws IntentSender.SendIntentException {
        startIntentSenderForResult(pendingIntent.getIntentSender(),
                REQUEST_CODE_PURCHASE,
                new Intent(),
                0,
                0,
                0);
    }

    /**
     * Order matters per type: ownership first, then prices, so a refresh ends with both fields
     * current. Four remote calls run on the calling thread.
     */
    private void updateItemStates() {
        getOwnedItemsForType(ITEM_TYPE_INAPP);
        queryPriceOfSkus(ITEM_TYPE_INAPP);
        getOwnedItemsForType(ITEM_TYPE_SUBSCRIPTION);
        queryPriceOfSkus(ITEM_TYPE_SUBSCRIPTION);
    }

    /**
     * Asks whether a billing API version is supported, for in-app items only. It returns true only
     * for RESULT_OK; with alert set, a failure also shows a message such as "In-app billing for
     * version 3 is NOT supported (response=3)".
     */
    private boolean checkBillingSupported(int apiVersion, boolean alert) throws RemoteException {
        // Check whether the given API version is supported for in-app items.
        final int responseCode = mService.isBillingSupported(apiVersion, getPackageName(), ITEM_TYPE_INAPP);
        // Any non-zero code, including ones ResponseCode does not list, counts as not supported.
        boolean result = responseCode == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode;
        if (alert && !result) {
            showAlertMessage(String.format("In-app billing for version %d is NOT supported " +
                    "(response=%d)", apiVersion, responseCode));
        }
        return result;
    }

    /**
    * Refreshes the item states when the Play Store reports purchase updates.
    */
    @Override
    public void receivedBroadcast() {
        // Broadcasts are received only while the receiver registered in wireHandlers is active,
        // that is between connection and disconnect or destroy.
        Log.d(TAG, "Received in-app purchase broadcast from Play Store client.");
        updateItemStates();
    }

    /**
     * Teardown order: the receiver is removed first so no broadcast reaches updateItemStates while
     * the service is being unbound.
     */
    @Override
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // mServiceConn is set in onCreate before bindService, so it is non-null once onCreate has
        // run.
        if (mServiceConn != null) unbindService(mServiceConn);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    protected abstract Intent getBillingServiceIntent();

    /**
     * Appends to mItemsList, so calling it twice would duplicate every SKU; onCreate calls it
     * once, before the adapter is built.
     */
    public void populateItemList() {
        for (String sku : sInAppSkuList) {
            mItemsList.add(new ItemDetails(ITEM_TYPE_INAPP, sku));
        }
        for (String sku : sSubsSkuList) {
            mItemsList.add(new ItemDetails(ITEM_TYPE_SUBSCRIPTION, sku));
        }
    }

    /**
     * Per-SKU state shared by the spinner, the buttons and the billing calls. It is an inner
     * class, so each instance holds a reference to its activity.
     */
    public class ItemDetails {
        public final String type;
        public final String sku;
        /**
         * "(Unknown)" until queryPriceOfSkus finds a price for this SKU.
         */
        public String price;
        public String skuDetails;
        public boolean isOwned;
        /**
         * Set only by addPurchaseToOwnedItems. It supplies the consume token and the autoRenewing
         * flag read by setButtons for owned subscriptions.
         */
        public Security.VerifiedPurchase verifiedPurchase;

        public ItemDetails(String type, String sku) {
            this.price = "(Unknown)";
            this.skuDetails = null;
            this.isOwned = false;
            this.verifiedPurchase = null;
            this.type = type;
            this.sku = sku;
        }
    }

    /**
     * Resets only isOwned for the given type; verifiedPurchase is left in place until a later
     * verification or a consume replaces it.
     */
    private void clearOwnershipStateForType(String type) {
        for (ItemDetails item : mItemsList) {
            if (item.type.equals(type)) {
                item.isOwned = false;
            }
        }
    }

    /**
     * Each call builds and shows a new dialog, so several messages from one operation stack on
     * screen. Back and outside taps do not close it; only the Ok button does.
     */
    public void showAlertMessage(String input) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(input)
               .setCancelable(false)
               .setNegativeButton("Ok",
               new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows at most once per activity: the field is never cleared, so after dismissLoadingDialog a
     * later call shows nothing.
     */
    public void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = ProgressDialog.show(this, "", "Connecting to In-app Billing Service", true);
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            // cancel closes the dialog but leaves the reference set.
            mLoadingDialog.cancel();
        }
    }

    /* Query the inventory for purchases items */
    public void getOwnedItemsForType(String type) {
        // Ownership is read page by page. A response with a continuation token asks for another
        // page, and the loop ends on the first page without one. An error response still has its
        // token checked. Ownership is cleared on the first page only, so every page adds to it.
        String continuationToken = null;
        // Any exception ends paging with an alert; ownership set from pages already read stays in
        // place.
        try {
            do {
                // The first request passes a null token; each later request passes the token from
                // the previous page.
                Bundle purchases = mService.getPurchases(
                        BASE_API_VERSION, getPackageName(), type, continuationToken);
                int response = purchases.getInt(RESPONSE_CODE);
                // A page counts only if it is OK and has all three lists; an OK page missing any
                // list is skipped silently, with no alert.
                if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode
                        && purchases.containsKey(RESPONSE_INAPP_ITEM_LIST)
                        && purchases.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                        && purchases.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                    ArrayList<String> ownedSkus = purchases.getStringArrayList(
                            RESPONSE_INAPP_ITEM_LIST);
                    ArrayList<String> purchaseDataList =
                            purchases.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signatureList =
                            purchases.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                    // Example: two pages, the first returning a token. The first call clears
                    // ownership for the type; the second only adds, so items from both pages end
                    // up owned.
                    if (continuationToken == null) clearOwnershipStateForType(type);
                    // The three lists are parallel by index; the loop runs over the purchase-data
                    // list and reads the same index from the other two.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        if (!addPurchaseToOwnedItems(purchaseDataList.get(i), signatureList.get(i))) {
                            showAlertMessage("Unable to add sku to owned items: " + ownedSkus.get(i) +
                                " data: " + purchaseDataList.get(i) +
                                " signature: " + signatureList.get(i));
                        }
                    }
                    // Runs once per page, after all of that page's items have been applied.
                    mSkuSpinnerAdapter.notifyDataSetChanged();
                } else if (response != ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    showAlertMessage("Unable to getOwnedItems, error: "
                            + getErrorString(response));
                }

                // An absent key ends the loop; a present key is read as is, and the loop ends only
                // if the read value is null.
                if (purchases.containsKey(RESPONSE_INAPP_CONTINUATION_TOKEN)) {
                    continuationToken = purchases.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
                } else {
                    continuationToken = null;
                }

            } while (continuationToken != null);
        } catch (Exception e) {
            showAlertMessage("Exception in getting owned items. Check logcat.");
            e.printStackTrace();
        }
    }

    /**
     * Verifies one purchase with the key from getPublicKey and marks the first item whose SKU
     * equals the purchase's productId as owned. It returns false if verification yields null or no
     * item has that SKU; both cases are logged.
     */
    private boolean addPurchaseToOwnedItems(String purchaseData,
                                            String signature) {
        // The key file is re-read from assets on every call.
        Security.VerifiedPurchase purchase = Security.verifyPurchase(purchaseData, signature, getPublicKey());
        if (purchase != null) {
            // Add this as an owned item if its verified
            for (ItemDetails item : mItemsList) {
                // Ownership is set by SKU regardless of type, and the adapter and buttons refresh
                // right after each match.
                if (purchase.productId.equals(item.sku)) {
                    item.isOwned = true;
                    item.verifiedPurchase = purchase;
                    mSkuSpinnerAdapter.notifyDataSetChanged();
                    updateButtons();
                    return true;
                }
            }
        }
        // Logged under the tag "MainActivity", not TAG.
        Log.e("MainActivity", "Unable to verify purchase data: " + purchaseData  + " signature: " + signature);
        return false;
    }

    /**
     * Applies the enable rules for one item. Test mode enables buy, consume and payload, and
     * leaves upgrade and promo as they are.
     */
    private void setButtons(ItemDetails selectedItem) {
        if (mIsTestMode) {
            enableAllButtons();
        } else {
            // Buy is allowed for an unowned item, or for an owned subscription whose purchase does
            // not auto-renew, so it can be bought again. An owned auto-renewing subscription or an
            // owned in-app item disables buy.
            if (!selectedItem.isOwned) {
                mBuyButton.setEnabled(true);
            } else if (ITEM_TYPE_SUBSCRIPTION.equals(selectedItem.type) &&
                    !selectedItem.verifiedPurchase.autoRenewing) {
                mBuyButton.setEnabled(true);
            } else {
                mBuyButton.setEnabled(false);
            }
            // Consume and payload follow ownership in opposite ways: consume only for owned items,
            // payload editing only for unowned ones.
            mConsumeButton.setEnabled(selectedItem.isOwned);
            mDeveloperPayload.setEnabled(!selectedItem.isOwned);
            // Upgrade/downgrade is enabled for any subscription, owned or not.
            mUpgradeDowngradeButton.setEnabled(ITEM_TYPE_SUBSCRIPTION
                    .equals(selectedItem.type));
        }
    }

    /**
     * Get all requested SKUs' details and store the price and the full details
     * on the matching items.
     */
    public void queryPriceOfSkus(String type) {
        // Requests details for every SKU of the given type in one call at API level 6, e.g. the
        // six in-app SKUs for "inapp".
        Bundle query = new Bundle();
        ArrayList<String> skuList = new ArrayList<>();
        for (ItemDetails item : mItemsList) {
            if (item.type.equals(type)) {
                skuList.add(item.sku);
            }
        }
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        try {
            Bundle skuDetails = mService.getSkuDetails(
                    EXTRA_PARAMS_API_VERSION, getPackageName(), type, query);
            int response = skuDetails.getInt(RESPONSE_CODE);
            if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                if (skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    ArrayList<String> responseList =
                        skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                    // Each response entry is a JSON string; a missing productId or price throws
                    // JSONException, and entries already applied keep their prices.
                    for (String responseItem : responseList) {
                        JSONObject object = new JSONObject(responseItem);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        for (ItemDetails item : mItemsList) {
                            if (sku.equals(item.sku)) {
                                item.price = price;
                                // Stores the whole JSON indented by two spaces, which purchaseSku
                                // shows when the details checkbox is on.
                                item.skuDetails = object.toString(2);
                                break;
                            }
                        }
                    }
                } else {
                    // An OK response without a details list counts as empty and is reported with
                    // the item type.
                    showAlertMessage("Empty response when fetch sku details for type: " + type);
                }
            } else if (response != ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                showAlertMessage("Unable to fetch sku details. error: " +
                        getErrorString(response));
            }

            // Runs after both success and error responses, but not after an exception.
            mSkuSpinnerAdapter.notifyDataSetChanged();
        } catch (RemoteException e) {
            showAlertMessage("Exception in getting sku details. Check logcat.");
            e.printStackTrace();
        } catch (JSONException e) {
            showAlertMessage("Exception in getting sku details. Check logcat.");
            e.printStackTrace();
        }
    }

    /**
     * Linear lookup of a response code's name. Codes not listed, such as 2, return null, which the
     * callers' string concatenation prints as "null".
     */
    private String getErrorString(int erroCode) {
        for (ResponseCode code : ResponseCode.values()) {
            if (code.errorCode == erroCode) {
                return code.errorString;
            }
        }
        return null;
    }

    /**
     * Also disables the promo button, which enableAllButtons does not turn back on; only a
     * successful version-4 check in onServiceConnected enables it.
     */
    private void disableAllButtons() {
        mBuyButton.setEnabled(false);
        mConsumeButton.setEnabled(false);
        mDeveloperPayload.setEnabled(false);
        mIsPromoEligibleButton.setEnabled(false);
    }

    /**
     * Test mode takes precedence; otherwise the item at the spinner's selected position decides
     * through setButtons.
     */
    private void updateButtons() {
        if (mIsTestMode) {
            enableAllButtons();
        } else {
            ItemDetails item = mItemsList.get(mPurchaseSpinner.getSelectedItemPosition());
            setButtons(item);
        }
    }

    /**
     * Enables the same three controls that setButtons manages outside test mode; upgrade and promo
     * are left untouched.
     */
    private void enableAllButtons() {
        mBuyButton.setEnabled(true);
        mConsumeButton.setEnabled(true);
        mDeveloperPayload.setEnabled(true);
    }

    /**
     * Handles the purchase screen's result. RESULT_OK tries to verify and record the returned
     * purchase; a cancel or other code reports the billing response name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing RESPONSE_CODE extra defaults to 0, which getErrorString reports as RESULT_OK.
        // A screen left without a result gives no data, read as data with no extras.
        if (data == null) data = new Intent();
        // The response code is read from the extras, so with the empty fallback intent it is 0 and
        // reported as RESULT_OK.
        int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == RESULT_OK) {
            // With missing extras purchaseData and the signature are null, and the outcome depends
            // on how Security.verifyPurchase handles them.
            if (addPurchaseToOwnedItems(purchaseData, dataSignature)) {
                showAlertMessage("onActivityResult: Result code: RESULT_OK "
                        + " VERIFIED transaction data: " + purchaseData);
            } else {
                showAlertMessage("onActivityResult: Result code: RESULT_OK "
                        + " UNVERIFIED transaction data: " + purchaseData +
                        " signature: " + dataSignature);
            }

        } else if (resultCode == RESULT_CANCELED) {
            showAlertMessage("onActivityResult: Result code: RESULT_CANCELED "
                    + " Response: " + getErrorString(responseCode));
        } else {
            showAlertMessage("onActivityResult: Result code: "
                    + Integer.toString(resultCode)
                    + " Response: " + getErrorString(responseCode));
        }
    }

    /**
     * Load the public key and return the public key associated with the app
     * created in the Google Play Developer Console
     *
     * @return the public key associated with the app created in the Google Play
     *         Developer Console
     */
    private String getPublicKey() {
        // Reads only the first line of the asset named by BASE64_ENCODED_PUBLIC_KEY_FILENAME. A
        // missing asset is logged and yields an empty string; an empty file gives null from
        // readLine.
        String key = "";

        try {
            // The reader is closed only when readLine succeeds; the IOException path skips close.
            BufferedReader br = new BufferedReader(new InputStreamReader(getApplicationContext()
                    .getAssets().open(BASE64_ENCODED_PUBLIC_KEY_FILENAME)));
            key = br.readLine(); // base64 public key is one line
            br.close();

        } catch (IOException e) {
            Log.e(TAG, "cannot read public key from assets/" + BASE64_ENCODED_PUBLIC_KEY_FILENAME);
            key = "";
        }

        return key;
    }

    /**
     * Asset file name for the verification key, read by getPublicKey.
     */
    private static final String BASE64_ENCODED_PUBLIC_KEY_FILENAME = "key";

    /**
     * Fills the account spinner with every account name AccountManager returns. With no accounts
     * the spinner is empty, no selection occurs, and the static account keeps its previous value.
     */
    private void populateAccountSpinner() {
        List<String> accountsList = new ArrayList<>();
        AccountManager manager = AccountManager.get(this);
        for (Account account : manager.getAccounts()) {
            accountsList.add(account.name);
        }

        // The list is copied into an array for the adapter, so later changes to accountsList would
        // not show.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                accountsList.toArray(new String[accountsList.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountSpinner.setAdapter(adapter);
    }

    /**
     * Static, so the value is shared by every instance and survives activity re-creation within
     * the same process.
     */
    protected static String getSelectedAccount() {
        return sSelectedAccount;
    }

    /**
     * Called by the account spinner listener with the selected item's text; nothing else in this
     * class writes it.
     */
    protected static void setSelectedAccount(String account) {
        BaseMainActivity.sSelectedAccount = account;
    }

    /**
     * INVISIBLE rather than GONE, so the spinner keeps its space in the layout.
     */
    protected void hideAccountSelection() {
        mAccountSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds readable log strings for a billing call: a name plus named parameters, with Bundles
     * expanded into their key/value pairs.
     */
    static class CallLogger {
        /**
         * Backed by a HashMap, so parameters print in hash order rather than the order they were
         * added, and adding a name twice keeps only the last value.
         */
        private final Map<String, Object> paramMap = new HashMap<>();
        private final String functionName;

        private CallLogger(String name) {
            this.functionName = name;
        }

        /**
         * Fluent entry point, e.g. forFunction("getBuyIntent").addParam("sku",
         * "sword_001").callToString() gives "getBuyIntent(sku = sword_001, )".
         */
        public static CallLogger forFunction(String functionName) {
            return new CallLogger(functionName);
        }

        public CallLogger addParam(String name, Object value) {
            paramMap.put(name, value);
            return this;
        }

        /**
         * Every parameter, including the last, is followed by ", ", so the closing parenthesis
         * comes after a trailing separator.
         */
        public String callToString() {
            StringBuilder builder = new StringBuilder(functionName + "(");
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                if (entry.getValue() instanceof Bundle) {
                    builder.append(String.format("%s = %s, ", entry.getKey(),
                            bundleToString((Bundle)entry.getValue())));
                } else {
                    builder.append(String.format("%s = %s, ", entry.getKey(), entry.getValue()));
                }
            }
            builder.append(")");
            return builder.toString();
        }

        /**
         * Integer return value, e.g. returnToString(0) for "consumePurchase" gives
         * "consumePurchase return 0".
         */
        public String returnToString(int ret) {
            return String.format("%s return %d", functionName, ret);
        }

        public String returnToString(Bundle ret) {
            return functionName + " return " + bundleToString(ret);
        }

        /**
         * A null Bundle becomes the empty string; otherwise each key prints as "key = value, "
         * between "Bundle { " and " }". Values use their own toString, and nested Bundles are not
         * expanded further.
         */
        private static String bundleToString(Bundle bundle) {
            if (bundle == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder("Bundle { ");
            for (String key : bundle.keySet()) {
                builder.append(String.format("%s = %s, ", key, bundle.get(key)));
            }
            builder.append(" }");
            return builder.toString();
        }
    }

    /**
     * Called from onServiceConnected; whatever it returns becomes mService for every billing call.
     */
    protected abstract BillingService getBillingServiceFromBinder(IBinder iBinder);

    /**
     * Billing calls this activity uses, implemented by subclasses over the bound binder.
     * billingVersion is one of the API-level constants and type is "inapp" or "subs"; most calls
     * answer with a Bundle carrying RESPONSE_CODE.
     */
    interface BillingService {
        int consumePurchase(int billingVersion, String packageName, String purchaseToken)
            throws RemoteException;
        /**
         * Paged ownership query: pass null for the first page, then the continuation token
         * returned in the previous Bundle.
         */
        Bundle getPurchases(int billingVersion, String packageName, String type,
                String continuationToken) throws RemoteException;
        int isBillingSupported(int billingVersion, String packageName, String type)
            throws RemoteException;
        int isPromoEligible(int billingVersion, String packageName, String type)
            throws RemoteException;
        Bundle getSkuDetails(int billingVersion, String packageName, String type,
                Bundle getSkusDetailsBundle) throws RemoteException;
        Bundle getBuyIntent(int billingVersion, String packageName, String sku, String type,
                String developerPayload) throws RemoteException;
        /**
         * History query; getPurchaseHistory starts with an empty-string token and passes null
         * extra params.
         */
        Bundle getPurchasesWithHistory(int billingVersion, String packageName, String type,
                String continuationToken, Bundle extraParams)
            throws RemoteException;
        Bundle getBuyIntentToReplaceSkus(int billingVersion, String packageName,
                List<String> oldSkus, String newSku, String newSkuType, String developerPayload)
                throws RemoteException;
        Bundle getBuyIntentExtraParams(int billingVersion, String packageName, String newSku,
                String newSkuType, String developerPayload, Bundle extraParams)
                throws RemoteException;
    }

    /**
     * Purchase states indexed from 0: PURCHASED, CANCELED, REFUNDED.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Maps an integer to a state by ordinal: 0 gives PURCHASED, 1 CANCELED, 2 REFUNDED, and
         * anything outside 0 to 2, such as -1 or 3, falls back to CANCELED. It overloads the
         * enum's built-in valueOf(String).
         */
        public static PurchaseState valueOf(int state) {
            PurchaseState[] allowableValues = PurchaseState.values();
            if (state < 0 || state >= allowableValues.length) {
                return CANCELED;
            }
            return allowableValues[state];
        }
    }

    /**
     * Known billing response codes with display names. Code 2 is not listed, and getErrorString
     * returns null for it.
     */
    public enum ResponseCode {
        BILLING_RESPONSE_RESULT_OK(0, "RESULT_OK"),
        BILLING_RESPONSE_RESULT_USER_CANCELED(1, "RESULT_USER_CANCELED"),
        BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3, "RESULT_BILLING_UNAVAILABLE"),
        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4, "RESULT_ITEM_UNAVAILABLE"),
        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5, "RESULT_DEVELOPER_ERROR"),
        BILLING_RESPONSE_RESULT_ERROR(6, "RESULT_ERROR"),
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7, "RESULT_ITEM_ALREADY_OWNED"),
        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8, "RESULT_ITEM_NOT_OWNED"),
        BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE(9, "RESULT_PROMO_ELIGIBLE"),
        BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE(10, "RESULT_NOT_PROMO_ELIGIBLE");

        public final int errorCode;
        public final String errorString;

        ResponseCode(int code, String errorString) {
            this.errorCode = code;
            this.errorString = errorString;
        }
    }

    /**
     * Lists every subscription SKU and replaces the given old items with the one the user taps. It
     * is an inner class, so it uses the activity's replaceSkus and itemFromSku directly.
     */
    class UpgradeDowngradeDialog extends DialogFragment {
        final List<ItemDetails> mOldItems;

        UpgradeDowngradeDialog(List<ItemDetails> oldItems) {
            // Copies the list so later changes to the caller's list do not alter what gets
            // replaced.
            mOldItems = new ArrayList<>(oldItems);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The labels are the raw strings from sSubsSkuList, so a tapped label is itself a SKU.
            builder.setTitle(R.string.select_sku).setItems(sSubsSkuList,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            // 'pos' argument contains the index position
                            // of the selected item
                            ListAdapter adapter = ((AlertDialog) dialog)
                                    .getListView().getAdapter();
                            // Reads the tapped SKU back from the dialog's list adapter, e.g.
                            // position 1 gives subscription_yearly.
                            String sku = adapter.getItem(pos).toString();
                            // Every sSubsSkuList entry is in mItemsList after populateItemList, so
                            // itemFromSku finds the tapped SKU and does not throw.
                            replaceSkus(mOldItems, itemFromSku(sku));
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Single switch for both buy and replace: checked means the API 6/7 extra-params calls,
     * unchecked the legacy calls.
     */
    private boolean useExtraParamsApi() {
        return mIABv6ApiSwitch.isChecked();
    }

    /**
     * Shows one alert with one "sku: purchase data" entry per line; if the query fails, the alert
     * holds whatever was gathered before the failure, possibly nothing.
     */
    private void showPurchaseHistory(String type) {
        List<String> items = getPurchaseHistory(type);
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            // %n gives the platform line separator after each entry.
            builder.append(String.format("%s%n", item));
        }
        showAlertMessage(builder.toString());
    }

    /**
     * Pages through purchase history for a type, verifying each signature, and returns "sku: data"
     * strings. An error response stops paging with an alert but keeps earlier pages.
     */
    private List<String> getPurchaseHistory(String type) {
        List<String> list = new ArrayList<>();
        try {
            // Starts with "" rather than null, and the loop treats both empty and absent tokens as
            // the last page.
            String continueToken = "";
            do {
                Bundle queryResult = mService.getPurchasesWithHistory(
                        EXTRA_PARAMS_API_VERSION, getPackageName(), type,
                        continueToken, null);
                int responseCode = queryResult.getInt(RESPONSE_CODE);
                if (responseCode != ResponseCode.BILLING_RESPONSE_RESULT_OK.errorCode) {
                    showAlertMessage("Unable to get purchase history, Error : " +
                            getErrorString(responseCode));
                    break;
                }
                List<String> items = queryResult.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                List<String> purchaseDatas =
                        queryResult.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                List<String> signatures =
                        queryResult.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The three lists are parallel by index; the loop runs over the SKU list.
                for (int i = 0; i < items.size(); ++i) {
                    boolean verified = Security.verify(
                            purchaseDatas.get(i), signatures.get(i), getPublicKey());
                    if (!verified) {
                        // A failed signature throws out of the loop; the catch below shows the
                        // message and returns the entries added so far.
                        throw new RuntimeException(String.format(
                                "Signature verification failed for %s",items.get(i)));
                    }
                    list.add(String.format("%s: %s", items.get(i), purchaseDatas.get(i)));
                }
                // The default "" applies when the key is absent, which ends the do-while.
                continueToken = queryResult.getString(RESPONSE_INAPP_CONTINUATION_TOKEN, "");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (Exception e) {
            showAlertMessage("Unable to get purchase history, Error : " +
                    e.toString() + " Check logcat");
            e.printStackTrace();
        }
        return list;
    }
}
