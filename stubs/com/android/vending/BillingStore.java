/*
 * A plain stand-in for the store's billing host, not the store: one in-memory store behind the two
 * billing binders that the app binds, and a purchase screen that answers unpaid. Products come from
 * products.tsv; it records no purchase itself: only the tests' own helper adds one to its list.
 */
package com.android.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IFirstPartyInAppBillingService;
import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BillingStore {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;
    static final int PROMO_ELIGIBLE = 9;
    static final int NOT_PROMO_ELIGIBLE = 10;

    private final Context mContext;
    /** sku to {type, sku, price, title}, as the data file lists them. */
    private final Map<String, String[]> mProducts = new HashMap<>();
    /** Purchases that a test has recorded: {type, sku, purchase data, signature, token}. */
    final List<String[]> mPurchases = new ArrayList<>();
    private int mTopVersion = 7;

    public BillingStore(Context context) throws IOException {
        mContext = context;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingStore.class.getResourceAsStream("/products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    String[] product = line.split("\t");
                    mProducts.put(product[1], product);
                }
            }
        }
    }

    /** A test's own call: the highest billing version that the store supports. */
    public void setTopVersion(int version) {
        mTopVersion = version;
    }

    int isBillingSupported(int apiVersion, String type) {
        boolean known = "inapp".equals(type) || "subs".equals(type);
        return known && apiVersion >= 3 && apiVersion <= mTopVersion ? OK : BILLING_UNAVAILABLE;
    }

    Bundle getSkuDetails(String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = mProducts.get(sku);
            if (product != null && product[0].equals(type)) {
                Map<String, String> fields = new HashMap<>();
                fields.put("productId", sku);
                fields.put("type", type);
                fields.put("price", product[2]);
                fields.put("title", product[3]);
                fields.put("description", product[3]);
                details.add(new JSONObject(fields).toString());
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    Bundle getBuyIntent(String sku, String type) {
        String[] product = mProducts.get(sku);
        if (product == null || !product[0].equals(type)) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(mContext, PurchaseScreen.class);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    Bundle getPurchases(String type) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : mPurchases) {
            if (purchase[0].equals(type)) {
                skus.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    int consumePurchase(String token) {
        for (String[] purchase : mPurchases) {
            if (purchase[4].equals(token)) {
                mPurchases.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    int isPromoEligible(String type) {
        for (String[] purchase : mPurchases) {
            if (purchase[0].equals(type)) {
                return NOT_PROMO_ELIGIBLE;
            }
        }
        return PROMO_ELIGIBLE;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** The billing service that ThirdPartyMainActivity binds. */
    public final IInAppBillingService.Stub thirdParty = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return BillingStore.this.isBillingSupported(apiVersion, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                Bundle skusBundle) {
            return BillingStore.this.getSkuDetails(type, skusBundle);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            // The developer payload is dropped in this stub; in the real billing service it comes
            // back in the purchase data.
            return BillingStore.this.getBuyIntent(sku, type);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            // The continuation token is ignored and no next token is returned, so every purchase
            // comes back in one page, unlike the real service, which pages its results.
            return BillingStore.this.getPurchases(type);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BillingStore.this.consumePurchase(purchaseToken);
        }

        @Override
        public int isPromoEligible(int apiVersion, String packageName, String type) {
            return BillingStore.this.isPromoEligible(type);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                List<String> oldSkus, String newSku, String type, String developerPayload) {
            // oldSkus is ignored: this just buys newSku, and no subscription is replaced.
            return BillingStore.this.getBuyIntent(newSku, type);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                String type, String developerPayload, Bundle extraParams) {
            // extraParams is ignored in this stub, so VR mode, trial period, account id and the
            // replace entries never change the answer.
            return BillingStore.this.getBuyIntent(sku, type);
        }

        @Override
        public Bundle getPurchasesWithHistory(int apiVersion, String packageName, String type,
                String continuationToken, Bundle extraParams) {
            // History is just the current purchase list in this stub, whereas the real service
            // returns past purchases, consumed ones included.
            return BillingStore.this.getPurchases(type);
        }
    };

    /** The billing service that FirstPartyMainActivity binds; the account is taken and unused. */
    public final IFirstPartyInAppBillingService.Stub firstParty =
            new IFirstPartyInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(String accountName, int apiVersion, String packageName,
                String type) {
            return BillingStore.this.isBillingSupported(apiVersion, type);
        }

        @Override
        public Bundle getSkuDetails(String accountName, int apiVersion, String packageName,
                String type, Bundle skusBundle) {
            return BillingStore.this.getSkuDetails(type, skusBundle);
        }

        @Override
        public Bundle getBuyIntent(String accountName, int apiVersion, String packageName,
                String sku, String type, String developerPayload) {
            return BillingStore.this.getBuyIntent(sku, type);
        }

        @Override
        public Bundle getPurchases(String accountName, int apiVersion, String packageName,
                String type, String continuationToken) {
            return BillingStore.this.getPurchases(type);
        }

        @Override
        public int consumePurchase(String accountName, int apiVersion, String packageName,
                String purchaseToken) {
            return BillingStore.this.consumePurchase(purchaseToken);
        }

        @Override
        public int isPromoEligible(String accountName, int apiVersion, String packageName,
                String type) {
            return BillingStore.this.isPromoEligible(type);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(String accountName, int apiVersion,
                String packageName, List<String> oldSkus, String newSku, String type,
                String developerPayload) {
            return BillingStore.this.getBuyIntent(newSku, type);
        }
    };

    /** The store's purchase screen: it answers unpaid, as a user who cancels. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The purchase screen never shows anything and always cancels, so no purchase ever
            // completes through it, unlike the real screen, which returns RESULT_OK and purchase
            // data when the user pays.
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }
}
