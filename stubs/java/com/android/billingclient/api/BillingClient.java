// Stand-in for Google Play's billing service as seen through the Play Billing Library 2.x client
// (com.android.billingclient:billing). Billing is a Play Store service that is not rebuilt here: this
// client connects and owns nothing. A purchase flow opens the store's dialog, which only a test's own call
// (addPurchaseForTest of that product, as the user completing the dialog) completes; only that call makes a
// purchase exist. Google Play signs each purchase with the app's key; here the test signs it with a key of its own.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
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
        public static final int ERROR = 6;
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    /** Clients whose purchase flow (the store's dialog) is open. */
    private static final List<BillingClient> openFlows = new ArrayList<>();

    /**
     * Test hook: the account now owns sku (purchase state 0 = purchased), its JSON signed with signingKey
     * (SHA1withRSA, as Google Play signs with the app's key); an open purchase flow of that product and app
     * ends with it, as when the user completes the store's dialog.
     */
    public static synchronized void addPurchaseForTest(String sku, String packageName, PrivateKey signingKey)
            throws GeneralSecurityException {
        String json = "{\"orderId\":\"TEST." + purchases.size() + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"test-token-" + sku + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        purchases.add(purchase);
        for (BillingClient client : new ArrayList<>(openFlows)) {
            if (sku.equals(client.flowSku) && packageName.equals(client.context.getPackageName())) {
                openFlows.remove(client);
                new Handler(Looper.getMainLooper()).post(() -> client.listener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
            }
        }
    }

    /** Test hook: the account owns nothing again, and no purchase flow is open. */
    public static synchronized void clearPurchasesForTest() {
        purchases.clear();
        openFlows.clear();
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private String flowSku;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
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
        synchronized (BillingClient.class) {
            openFlows.remove(this);
        }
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

    /** Opens the store's dialog for the product; it stays open, unpaid, until a test's addPurchaseForTest. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.ERROR, "not connected");
        }
        synchronized (BillingClient.class) {
            flowSku = params.sku;
            openFlows.add(this);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
