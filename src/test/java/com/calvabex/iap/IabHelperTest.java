/*
 * Checks that IabHelper treats a purchase as owned only when its signature verifies against the
 * licence key the helper was built with. The helper is set up, a purchase flow is launched, and
 * purchases are then put into BillingClient's test store, signed either with a freshly generated
 * RSA key or with TestPurchases' key. Inventory queries, the flow's listener and the receipt show
 * which purchase counts. The main looper is idled after each asynchronous call so that its
 * callback has run before anything is asserted.
 */
package com.calvabex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs under a plain android.app.Application as the test application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetPurchases() {
        // Purchases added through addPurchaseForTest are cleared after each test, so the next test
        // starts with none.
        BillingClient.clearPurchasesForTest();
    }

    private Inventory queryInventory(IabHelper helper) {
        // A one-element array lets the callback hand back the inventory, since a lambda cannot
        // assign a local variable.
        Inventory[] inventory = new Inventory[1];
        helper.queryInventoryAsync((result, inv) -> {
            assertTrue(result.isSuccess());
            inventory[0] = inv;
        });
        // The query's callback runs only once the main looper is idled. If it never runs, the
        // method returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return inventory[0];
    }

    @Test
    public void onlyAPurchaseSignedWithTheLicenceKeysPairIsOwned() throws Exception {
        IabHelper helper = new IabHelper(context, TestPurchases.licenceKey());
        // Setup has to finish before any query or purchase flow, so its callback is drained right
        // away.
        helper.startSetup(result -> assertTrue(result.isSuccess()));
        shadowOf(Looper.getMainLooper()).idle();

        // a purchase signed with another key, as a forged one, is not owned and fails the purchase flow
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // This key is not the one behind TestPurchases.licenceKey(), so its signatures cannot
        // verify.
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        Object[] bought = new Object[2];
        // bought[0] and bought[1] receive the listener's result and purchase. "subs" is the item
        // type, 10001 the request code, and the payload is empty.
        helper.launchPurchaseFlow(Robolectric.setupActivity(Activity.class), "sub_1m", "subs", 10001,
                (result, purchase) -> { bought[0] = result; bought[1] = purchase; }, "");
        BillingClient.addPurchaseForTest("sub_1m", context.getPackageName(), otherKey);
        assertNull(queryInventory(helper).getPurchase("sub_1m"));
        assertFalse(((IabResult) bought[0]).isSuccess());
        assertNull(bought[1]);
        assertNull(helper.getPurchaseReceipt());

        // Google Play's own signature (here the tests' key pair) makes it owned
        TestPurchases.buy("sub_1y");
        // A purchase state of 0 is the purchased state in Play's purchase data.
        assertEquals(0, queryInventory(helper).getPurchase("sub_1y").getPurchaseState());
        assertTrue(helper.getPurchaseReceipt().contains("\"productId\":\"sub_1y\""));
    }
}
