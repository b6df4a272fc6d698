/*
 * Checks that purchase data carries a valid SHA1withRSA signature under a given Base64 public key
 * and, if so, parses its JSON into a VerifiedPurchase. verifyPurchase calls verify, which builds
 * the key through generatePublicKey and then checks the signature over the data's bytes. Bad data,
 * a bad signature or bad JSON make verifyPurchase return null. A malformed key, once verify is
 * reached, raises IllegalArgumentException, which neither verify nor verifyPurchase catches.
 */
package com.test.e38mTestappDF_04;

import android.text.TextUtils;
import android.util.Log;

import com.test.e38mTestappDF_04.util.Base64;
import com.test.e38mTestappDF_04.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods. This code runs on the device; a secure
 * implementation would perform this verification on a server that
 * communicates with the application on the device.
 */
public class Security {
    /**
     * Holder for the fields read from signed purchase JSON; every field is public and mutable.
     */
    public static class VerifiedPurchase {
        public BaseMainActivity.PurchaseState  purchaseState;
        public String purchaseToken;
        public String productId;
        public String orderId;
        public long   purchaseTime;
        public String developerPayload;
        public boolean autoRenewing;

        public VerifiedPurchase(BaseMainActivity.PurchaseState purchaseState, String purchaseToken, String productId,
                String orderId, long purchaseTime, String developerPayload, boolean autoRenewing) {
            this.purchaseState = purchaseState;
            this.purchaseToken = purchaseToken;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            this.autoRenewing = autoRenewing;
        }
    }

    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static VerifiedPurchase verifyPurchase(String signedData, String signature,
            String base64EncodedPublicKey) {
        // This stays null unless the signature checks out and every required field parses, so each
        // rejection path below returns null.
        VerifiedPurchase purchase = null;
        if (signedData == null) {
            Log.e(TAG, "data is null");
            return null;
        }

        // With a null or empty signature the key is never built, so in that case no
        // IllegalArgumentException can arise even for a malformed key.
        if (TextUtils.isEmpty(signature)) {
            Log.w(TAG, "signature is missing.");
        } else if (!verify(signedData, signature, base64EncodedPublicKey)) {
            Log.w(TAG, "signature does not match data.");
        } else {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(signedData);
            } catch (JSONException e) {
                return purchase;
            }

            try {
                // purchaseState, productId, purchaseTime and purchaseToken are required: getInt,
                // getString and getLong throw JSONException when a key is absent or the wrong
                // type, which lands in the catch and leaves purchase null. orderId falls back to
                // an empty string, developerPayload to null and autoRenewing to false.
                int response = jObject.getInt("purchaseState");
                BaseMainActivity.PurchaseState purchaseState = BaseMainActivity.PurchaseState.valueOf(response);
                String productId = jObject.getString("productId");
                long purchaseTime = jObject.getLong("purchaseTime");
                String orderId = jObject.optString("orderId", "");
                String purchaseToken = jObject.getString("purchaseToken");
                String developerPayload = jObject.optString("developerPayload", null);
                boolean autoRenewing = jObject.optBoolean("autoRenewing");
                purchase = new VerifiedPurchase(
                    purchaseState,
                    purchaseToken,
                    productId,
                    orderId,
                    purchaseTime,
                    developerPayload,
                    autoRenewing);
            } catch (JSONException e) {
                Log.e(TAG, "JSON exception: ", e);
            }
        }
        return purchase;
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure; anything else
            // makes generatePublic throw InvalidKeySpecException.
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // This should never happen.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // Both bad-key cases are logged and rethrown as IllegalArgumentException, so callers
            // see one unchecked type for any malformed key.
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param signedData signed data
     * @param signature signature
     * @param base64EncodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if base64EncodedPublicKey is invalid
     */
    public static boolean verify(String signedData, String signature, String base64EncodedPublicKey) {
        boolean verified = false;
        // The key is built outside the try, so its IllegalArgumentException is not caught here and
        // reaches the caller.
        PublicKey key = Security.generatePublicKey(base64EncodedPublicKey);
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // getBytes uses the platform default charset, and the bytes hashed here must equal
            // those that were signed.
            sig.update(signedData.getBytes());
            // A signature that fails Base64 decoding is logged and yields false, the same result
            // as a mismatch, rather than an exception.
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
            } else {
                verified = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        return verified;
    }
}
