package com.calvabex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    private Inventory queryInventory(IabHelper helper) {
        Inventory[] inventory = new Inventory[1];
        helper.queryInventoryAsync((result, inv) -> {
            assertTrue(result.isSuccess());
            inventory[0] = inv;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return inventory[0];
    }

    @Test
    public void billingOwnsNothingAndSellsNothingUntilTheTestSetsAPurchase() {
        IabHelper helper = new IabHelper(context, "licence-key");
        IabResult[] setup = new IabResult[1];
        helper.startSetup(result -> setup[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup[0].isSuccess());

        assertNull(queryInventory(helper).getPurchase("sub_1m"));
        assertNull(helper.getPurchaseReceipt());

        Object[] bought = new Object[2];
        helper.launchPurchaseFlow(Robolectric.setupActivity(Activity.class), "sub_1m", "subs", 10001,
                (result, purchase) -> { bought[0] = result; bought[1] = purchase; }, "");
        assertNull(queryInventory(helper).getPurchase("sub_1m"));
        assertNull(bought[0]); // the store's dialog is open, nothing is paid
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, null));

        BillingClient.addPurchaseForTest("sub_1m", context.getPackageName()); // the user completes the dialog
        BillingClient.addPurchaseForTest("sub_1y", "some.other.app");
        Inventory inventory = queryInventory(helper);
        assertTrue(((IabResult) bought[0]).isSuccess());
        assertEquals("sub_1m", ((Purchase) bought[1]).getSku());
        assertEquals(0, inventory.getPurchase("sub_1m").getPurchaseState());
        assertNull(inventory.getPurchase("sub_1y"));
        assertTrue(helper.getPurchaseReceipt().contains("\"productId\":\"sub_1m\""));
    }
}
