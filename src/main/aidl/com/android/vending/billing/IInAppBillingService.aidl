package com.android.vending.billing;

import android.os.Bundle;

/**
 * The store's billing service, as ThirdPartyMainActivity calls it. Calls carry no account.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    int isPromoEligible(int apiVersion, String packageName, String type);

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, in List<String> oldSkus,
            String newSku, String type, String developerPayload);

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, in Bundle extraParams);

    Bundle getPurchasesWithHistory(int apiVersion, String packageName, String type,
            String continuationToken, in Bundle extraParams);
}
