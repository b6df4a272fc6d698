/*
 * Checks the text that BaseMainActivity.CallLogger builds for a billing call and for its return
 * value. Every parameter and every bundle entry is followed by ", ", even the last one, so a call
 * with one parameter ends in ", )".
 */
package com.test.e38mTestappDF_04;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text that each billing call is logged with. */
@RunWith(RobolectricTestRunner.class)
public class CallLoggerTest {
    @Test
    public void callTextListsEachParamAndBundleEntry() {
        Bundle extraParams = new Bundle();
        extraParams.putBoolean("vr", true);
        assertEquals("getBuyIntent(sku = sword_001, )",
                BaseMainActivity.CallLogger.forFunction("getBuyIntent")
                        .addParam("sku", "sword_001").callToString());
        assertEquals("getBuyIntentExtraParams(extraParams = Bundle { vr = true,  }, )",
                BaseMainActivity.CallLogger.forFunction("getBuyIntentExtraParams")
                        .addParam("extraParams", extraParams).callToString());
        assertEquals("getPurchases()",
                BaseMainActivity.CallLogger.forFunction("getPurchases").callToString());
    }

    @Test
    public void returnTextGivesTheCodeOrBundle() {
        BaseMainActivity.CallLogger call = BaseMainActivity.CallLogger.forFunction("consumePurchase");
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", 8);
        // An int return is printed as a plain number, a Bundle as its entries, and a null Bundle
        // as nothing after "return ".
        assertEquals("consumePurchase return 0", call.returnToString(0));
        assertEquals("consumePurchase return Bundle { RESPONSE_CODE = 8,  }", call.returnToString(ret));
        assertEquals("consumePurchase return ", call.returnToString((Bundle) null));
    }
}
