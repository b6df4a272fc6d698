/*
 * Connects the billing test screen to a billing service that takes an account name with every
 * request. At creation the activity selects the first device account. It also supplies the bind
 * intent action and wraps the connected binder in FirstPartyBillingService. Seven of the wrapper's
 * nine methods log the call with its parameters, forward it to the remote interface with the
 * selected account put first, log the result and return it unchanged. The other two throw without
 * contacting the service.
 */
package com.test.e38mTestappDF_04;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IFirstPartyInAppBillingService;

import java.util.List;

public class FirstPartyMainActivity extends BaseMainActivity {
    private static final String TAG = "FirstPartyMainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no accounts an alert is shown and no account is selected, but creation still
        // continues through super.onCreate. Later calls then pass whatever getSelectedAccount
        // returns. The account is chosen before super.onCreate, so the base creation already runs
        // with the selection in place.
        if (AccountManager.get(this).getAccounts().length < 1) {
            showAlertMessage("No accounts found on device.");
        } else {
            // Select the first available account by default.
            setSelectedAccount(
                    AccountManager.get(this).getAccounts()[0].name);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BillingService getBillingServiceFromBinder(IBinder binder) {
        // Stub.asInterface turns the raw binder into the typed first-party interface, which the
        // wrapper keeps for all of its calls.
        return new FirstPartyBillingService(
                IFirstPartyInAppBillingService.Stub.asInterface(binder));
    }

    @Override
    protected Intent getBillingServiceIntent() {
        // This action must pair with the IFirstPartyInAppBillingService cast in
        // getBillingServiceFromBinder; binding a different service here would hand the wrapper a
        // binder for another interface.
        return new Intent("com.android.vending.billing.FirstPartyInAppBillingService.BIND");
    }

    /**
     * This is a static nested class with no reference to the activity, so getSelectedAccount
     * resolves to a static member. It is read afresh on every call, so a change of selection
     * applies from the next request on.
     */
    private static class FirstPartyBillingService implements BillingService {
        private final IFirstPartyInAppBillingService mServiceImpl;

        FirstPartyBillingService(IFirstPartyInAppBillingService serviceImpl) {
            mServiceImpl = serviceImpl;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
                throws RemoteException {
            // One CallLogger describes both the outgoing call and its result, so the two log lines
            // carry the same parameters. selectedAccount is added as an extra logged parameter
            // because it is not one of the method's own arguments.
            CallLogger call = CallLogger.forFunction("isBillingSupported")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            // A RemoteException from the service reaches the caller after the call line is logged
            // but before the return line. A call line with no matching return line therefore marks
            // a failed request.
            int ret = mServiceImpl.isBillingSupported(
                    getSelectedAccount(), apiVersion, packageName, type);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("getSkuDetails")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type)
                    .addParam("skusBundle", skusBundle)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            // The account is inserted ahead of apiVersion and the remaining arguments keep the
            // BillingService order; every forwarding method in this wrapper follows that same
            // pattern.
            Bundle ret = mServiceImpl.getSkuDetails(
                    getSelectedAccount(), apiVersion, packageName, type, skusBundle);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) throws RemoteException {
            CallLogger call = CallLogger.forFunction("getBuyIntent")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("sku", sku)
                    .addParam("type", type)
                    .addParam("developersPayload", developerPayload)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            Bundle ret = mServiceImpl.getBuyIntent(
                    getSelectedAccount(), apiVersion, packageName, sku, type, developerPayload);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) throws RemoteException {
            CallLogger call = CallLogger.forFunction("getPurchases")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type)
                    .addParam("continuationToken", continuationToken)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            Bundle ret = mServiceImpl.getPurchases(
                    getSelectedAccount(), apiVersion, packageName, type, continuationToken);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("consumePurchase")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("purchaseToken", purchaseToken)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            // The int response code is handed back without interpretation; deciding success or
            // failure is left to the caller.
            int ret = mServiceImpl.consumePurchase(
                    getSelectedAccount(), apiVersion, packageName, purchaseToken);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public int isPromoEligible(int apiVersion, String packageName, String type)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("isPromoEligible")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            int ret = mServiceImpl.isPromoEligible(
                    getSelectedAccount(), apiVersion, packageName, type);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                List<String> oldSkus, String newSku, String type, String developerPayload)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("getBuyIntentToReplaceSkus")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("oldSkus", oldSkus)
                    .addParam("newSku", newSku)
                    .addParam("type", type)
                    .addParam("developerPayload", developerPayload)
                    .addParam("selectedAccount", getSelectedAccount());

            Log.d(TAG, call.callToString());
            Bundle ret = mServiceImpl.getBuyIntentToReplaceSkus(
                    getSelectedAccount(), apiVersion, packageName, oldSkus, newSku, type,
                    developerPayload);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                String type, String developerPayload, Bundle extraParams)
                throws RemoteException {
            // No first-party call exists for this operation, so it fails at once with an unchecked
            // exception before any logging. Callers see neither a RemoteException nor a log line.
            throw new UnsupportedOperationException(
                    "getBuyIntentExtraParams not yet supported in 1st-Party API.");
        }

        @Override
        public Bundle getPurchasesWithHistory(int apiVersion, String packageName, String type,
                String continuationToken, Bundle extraParams)
                throws RemoteException {
            // As with getBuyIntentExtraParams, nothing is logged or sent and an unchecked
            // exception reaches the caller.
            throw new UnsupportedOperationException(
                    "getPurchasesWithHistory not yet supported in 1st-Party API.");
        }
    }
}
