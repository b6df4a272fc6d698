/*
 * Connects the billing test screen to the billing service interface whose calls take no account
 * argument. The activity hides account selection after base creation, supplies the bind action,
 * and wraps the connected binder in ThirdPartyBillingService. Each of the wrapper's nine methods
 * builds a CallLogger from its parameters and logs the call. It then forwards the arguments in the
 * same order to the remote interface, logs the result and returns it unchanged.
 */
package com.test.e38mTestappDF_04;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

public class ThirdPartyMainActivity extends BaseMainActivity {
    private static final String TAG = "ThirdPartyMainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so it acts on whatever the base creation has set up.
        // Account selection plays no part in this activity because no forwarded call passes an
        // account.
        hideAccountSelection();
    }

    @Override
    protected BillingService getBillingServiceFromBinder(IBinder binder) {
        // Stub.asInterface turns the raw binder into the typed IInAppBillingService that the
        // wrapper keeps for every call.
        return new ThirdPartyBillingService(
                IInAppBillingService.Stub.asInterface(binder));
    }

    @Override
    protected Intent getBillingServiceIntent() {
        // This action must pair with the IInAppBillingService cast in getBillingServiceFromBinder;
        // binding the first-party action here would hand over a binder for a different interface.
        return new Intent("com.android.vending.billing.InAppBillingService.BIND");
    }

    /**
     * This is a static nested class with no activity reference and no account state. Its only
     * field is the remote interface, so each call depends on nothing but its own arguments.
     */
    private static class ThirdPartyBillingService implements BillingService {
        private final IInAppBillingService mServiceImpl;

        ThirdPartyBillingService(IInAppBillingService serviceImpl) {
            mServiceImpl = serviceImpl;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
                throws RemoteException {
            // Only the method's own arguments are logged, unlike the first-party wrapper, which
            // also records the selected account.
            CallLogger call = CallLogger.forFunction("isBillingSupported")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type);

            Log.d(TAG, call.callToString());
            // A RemoteException propagates to the caller after the call line is logged but before
            // the return line. An unmatched call line in the log therefore marks a failed request.
            int ret = mServiceImpl.isBillingSupported(apiVersion, packageName, type);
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
                    .addParam("skusBundle", skusBundle);

            Log.d(TAG, call.callToString());
            // The returned Bundle is handed back as received; reading its response code and
            // contents is left to the caller.
            Bundle ret = mServiceImpl.getSkuDetails(apiVersion, packageName, type, skusBundle);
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
                    .addParam("developersPayload", developerPayload);

            Log.d(TAG, call.callToString());
            Bundle ret = mServiceImpl.getBuyIntent(apiVersion, packageName, sku, type,
                    developerPayload);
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
                    .addParam("continuationToken", continuationToken);

            Log.d(TAG, call.callToString());
            Bundle ret = mServiceImpl.getPurchases(apiVersion, packageName, type,
                    continuationToken);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("consumePurchase")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("purchaseToken", purchaseToken);

            Log.d(TAG, call.callToString());
            // The int response code is returned without interpretation; deciding success or
            // failure is the caller's task.
            int ret = mServiceImpl.consumePurchase(apiVersion, packageName, purchaseToken);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public int isPromoEligible(int apiVersion, String packageName, String type)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("isPromoEligible")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type);

            Log.d(TAG, call.callToString());
            int ret = mServiceImpl.isPromoEligible(apiVersion, packageName, type);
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
                    .addParam("developerPayload", developerPayload);

            Log.d(TAG, call.callToString());
            // oldSkus is forwarded as given, with no check here for a null or empty list.
            Bundle ret = mServiceImpl.getBuyIntentToReplaceSkus(apiVersion, packageName, oldSkus,
                    newSku, type, developerPayload);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                String type, String developerPayload, Bundle extraParams)
                throws RemoteException {
            // The first-party wrapper throws for this method; this one logs it and forwards it,
            // passing extraParams through untouched.
            CallLogger call = CallLogger.forFunction("getBuyIntentExtraParams")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("sku", sku)
                    .addParam("type", type)
                    .addParam("developerPayload", developerPayload)
                    .addParam("extraParams", extraParams);

            Log.d(TAG, call.callToString());
            Bundle ret = mServiceImpl.getBuyIntentExtraParams(apiVersion, packageName, sku,
                    type, developerPayload, extraParams);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }

        @Override
        public Bundle getPurchasesWithHistory(int apiVersion, String packageName, String type,
                String continuationToken, Bundle extraParams)
                throws RemoteException {
            CallLogger call = CallLogger.forFunction("getPurchasesWithHistory")
                    .addParam("apiVersion", apiVersion)
                    .addParam("packageName", packageName)
                    .addParam("type", type)
                    .addParam("continuationToken", continuationToken)
                    .addParam("extraParams", extraParams);

            Log.d(TAG, call.callToString());
            // continuationToken and extraParams go through as given. Fetching further pages by
            // passing a returned token back in is left to the caller.
            Bundle ret = mServiceImpl.getPurchasesWithHistory(apiVersion, packageName, type,
                    continuationToken, extraParams);
            Log.d(TAG, call.returnToString(ret));

            return ret;
        }
    }
}
