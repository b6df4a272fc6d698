package com.android.vending;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

/** The tests' own way to make a store stand-in paid: it records a purchase in the store's list. */
public final class TestPurchases {
    /** Records a purchase of the sku in the store, signed with a key made here. */
    public static void record(BillingStore store, String type, String sku) throws Exception {
        String token = type + "." + sku + "." + store.mPurchases.size();
        String data = new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis()).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        store.mPurchases.add(new String[] {type, sku, data, signature, token});
    }
}
