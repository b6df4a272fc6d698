package com.android.vending.billing;

import android.os.Bundle;

/**
 * The store's first-party billing service, as FirstPartyMainActivity calls it. Every call takes
 * the account name first.
 */
interface IFirstPartyInAppBillingService {
    int isBillingSupported(String accountName, int apiVersion, String packageName, String type);

    Bundle getSkuDetails(String accountName, int apiVersion, String packageName, String type,
            in Bundle skusBundle);

    Bundle getBuyIntent(String accountName, int apiVersion, String packageName, String sku,
            String type, String developerPayload);

    Bundle getPurchases(String accountName, int apiVersion, String packageName, String type,
            String continuationToken);

    int consumePurchase(String accountName, int apiVersion, String packageName,
            String purchaseToken);

    int isPromoEligible(String accountName, int apiVersion, String packageName, String type);

    Bundle getBuyIntentToReplaceSkus(String accountName, int apiVersion, String packageName,
            in List<String> oldSkus, String newSku, String type, String developerPayload);
}
