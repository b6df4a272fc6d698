/*
 * The start: a stand-in for the device, not part of the app. It binds the store stand-in
 * (com.android.vending.BillingStore) for the app's two bind intents, adds the device accounts,
 * opens a screen under Robolectric, prints its dialogs and product rows and writes a PNG of it
 * under target/. Run one screen with
 *   mvn test -Dtest=Start -Dscreen=third
 *   mvn test -Dtest=Start -Dscreen=first -Daccounts=ann@example.com,bob@example.com
 * The tests open the screens and finish purchases through the same methods.
 */
package com.test.e38mTestappDF_04;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.android.vending.BillingStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String STORE_PACKAGE = "com.android.vending";

    @Test
    public void start() throws IOException {
        ShadowLog.stream = System.out;
        connectStore();
        String accounts = System.getProperty("accounts", "");
        addAccounts(accounts.isEmpty() ? new String[0] : accounts.split(","));
        Class<? extends BaseMainActivity> screen = "first".equals(System.getProperty("screen"))
                ? FirstPartyMainActivity.class : ThirdPartyMainActivity.class;
        BaseMainActivity activity = Robolectric.buildActivity(screen).setup().get();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog (" + (dialog.isShowing() ? "showing" : "gone") + "): "
                    + (message == null ? shadowOf(dialog).getTitle() : message.getText()));
        }
        for (int i = 0; i < activity.mSkuSpinnerAdapter.getCount(); i++) {
            View row = activity.mSkuSpinnerAdapter.getView(i, null, activity.mPurchaseSpinner);
            System.out.println("Product: " + text(row, R.id.sku_type) + " " + text(row, R.id.sku)
                    + " " + text(row, R.id.price));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /** Binds a new store stand-in for both of the app's bind intents. */
    public static BillingStore connectStore() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        BillingStore store = new BillingStore(app);
        ComponentName component = new ComponentName(STORE_PACKAGE, "InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage(STORE_PACKAGE), component, store.thirdParty);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.FirstPartyInAppBillingService.BIND")
                        .setPackage(STORE_PACKAGE), component, store.firstParty);
        return store;
    }

    public static void addAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account(name, "com.google"));
        }
    }

    /**
     * The device's part of a purchase: runs the store's purchase screen on the screen's last
     * intent-sender request and hands its result to the screen with the request code.
     */
    public static void completePurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent intent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent())
                .getSavedIntent();
        Activity purchaseScreen = Robolectric.buildActivity(BillingStore.PurchaseScreen.class,
                intent).setup().get();
        shadowOf(activity).callOnActivityResult(request.requestCode,
                shadowOf(purchaseScreen).getResultCode(), shadowOf(purchaseScreen).getResultIntent());
    }
}
