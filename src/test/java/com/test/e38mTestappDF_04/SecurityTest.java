/*
 * Tests Security.verifyPurchase and Security.verify using an RSA key pair made once per class.
 * sign() produces SHA1withRSA signatures that are Base64-encoded as the purchase APIs send them,
 * so only data that is changed or missing, or a signature or key that does not match, can make
 * verification fail. The tests check which fields are required and what the optional ones default
 * to, and whether a problem gives null, false or a thrown exception.
 */
package com.test.e38mTestappDF_04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase-signature check, with a key pair made here only. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * Three of the four required fields; purchaseState is left out so each test can add its own,
     * and the first missing-field case shows it is required too.
     */
    private static final String REQUIRED =
            "\"productId\":\"sword_001\",\"purchaseTime\":1500,\"purchaseToken\":\"tok-1\"";

    private static KeyPair keys;
    private static String publicKey;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // getEncoded gives the X.509 form of the public key, which is the form Security is handed
        // here.
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static Security.VerifiedPurchase verified(String data) throws Exception {
        return Security.verifyPurchase(data, sign(data), publicKey);
    }

    @Test
    public void signedPurchaseGivesItsFieldsAndDefaults() throws Exception {
        Security.VerifiedPurchase full = verified("{" + REQUIRED + ",\"purchaseState\":2,"
                + "\"orderId\":\"o-7\",\"developerPayload\":\"p\",\"autoRenewing\":true}");
        assertEquals(BaseMainActivity.PurchaseState.REFUNDED, full.purchaseState);
        assertEquals("sword_001", full.productId);
        assertEquals("tok-1", full.purchaseToken);
        assertEquals(1500, full.purchaseTime);
        assertEquals("o-7", full.orderId);
        assertEquals("p", full.developerPayload);
        assertTrue(full.autoRenewing);

        Security.VerifiedPurchase bare = verified("{" + REQUIRED + ",\"purchaseState\":0}");
        assertEquals(BaseMainActivity.PurchaseState.PURCHASED, bare.purchaseState);
        // A missing orderId reads as an empty string, a missing developerPayload as null, and a
        // missing autoRenewing as false.
        assertEquals("", bare.orderId);
        assertNull(bare.developerPayload);
        assertFalse(bare.autoRenewing);
    }

    @Test
    public void missingRequiredFieldOrBadJsonGivesNull() throws Exception {
        // Without purchaseState the result is null, just as it is without purchaseToken on the
        // next line.
        assertNull(verified("{" + REQUIRED + "}"));
        assertNull(verified("{\"purchaseState\":0,\"productId\":\"sword_001\",\"purchaseTime\":1}"));
        assertNull(verified("not json"));
        // Null data gives null even though a signature is passed.
        assertNull(Security.verifyPurchase(null, "c2ln", publicKey));
    }

    @Test
    public void outOfRangePurchaseStateReadsCanceled() throws Exception {
        // Only 0 to 2 map to named states (0 PURCHASED, 2 REFUNDED); 3 and -1 both read as
        // CANCELED.
        assertEquals(BaseMainActivity.PurchaseState.CANCELED,
                verified("{" + REQUIRED + ",\"purchaseState\":3}").purchaseState);
        assertEquals(BaseMainActivity.PurchaseState.CANCELED,
                verified("{" + REQUIRED + ",\"purchaseState\":-1}").purchaseState);
    }

    @Test
    public void wrongEmptyOrMalformedSignatureFails() throws Exception {
        String data = "{" + REQUIRED + ",\"purchaseState\":0}";
        // This is a valid signature, but for different data, so verify returns false and
        // verifyPurchase returns null.
        String otherSignature = sign(data.replace("tok-1", "tok-2"));
        assertFalse(Security.verify(data, otherSignature, publicKey));
        assertNull(Security.verifyPurchase(data, otherSignature, publicKey));
        assertNull(Security.verifyPurchase(data, "", publicKey));
        // A malformed signature makes verify return false instead of throwing.
        assertFalse(Security.verify(data, "not*base64!", publicKey));
        assertTrue(Security.verify(data, sign(data), publicKey));
    }

    @Test
    public void malformedKeyThrows() throws Exception {
        String data = "{" + REQUIRED + ",\"purchaseState\":0}";
        // A malformed key is the one case that throws IllegalArgumentException, both for text that
        // is not Base64 and for valid Base64 that is not an encoded key.
        assertThrows(IllegalArgumentException.class,
                () -> Security.verify(data, sign(data), "not*a*key"));
        assertThrows(IllegalArgumentException.class,
                () -> Security.verifyPurchase(data, sign(data), "bm90IGEga2V5"));
    }
}
