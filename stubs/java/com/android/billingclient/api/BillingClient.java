// Stand-in for Google Play's billing service as seen through the Play Billing Library 2.x client
// (com.android.billingclient:billing). Billing is a Play Store service that is not rebuilt here: this
// client connects, owns nothing and sells nothing. Only a test's own call (addPurchaseForTest) makes a
// purchase exist.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
    }

    private static final List<Purchase> purchases = new ArrayList<>();

    /** Test hook: the account now owns sku (purchase state 0 = purchased). */
    public static synchronized void addPurchaseForTest(String sku, String packageName) {
        purchases.add(new Purchase("{\"orderId\":\"TEST." + purchases.size() + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"test-token-" + sku + "\"}"));
    }

    /** Test hook: the account owns nothing again. */
    public static synchronized void clearPurchasesForTest() {
        purchases.clear();
    }

    private final Context context;
    private boolean ready;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.ERROR, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.ERROR, "not connected"), null);
        }
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : purchases) {
                if (p.getPackageName().equals(context.getPackageName())) owned.add(p);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    /** No payment can be taken here: every purchase flow is refused as billing unavailable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing is not available");
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
