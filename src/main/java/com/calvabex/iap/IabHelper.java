/*
 * Wraps a Play BillingClient built in the constructor with a purchases-updated listener.
 * startSetup must succeed before the query and purchase calls, which throw IllegalStateException
 * otherwise; a disconnect or dispose() clears mSetupDone again. queryInventoryAsync posts to the
 * main thread and fills an Inventory from owned in-app items, then subscriptions, dropping any
 * purchase whose signature fails. launchPurchaseFlow stores its listener in mPurchaseListener, and
 * onPurchasesUpdated takes and clears it, so each flow reports once.
 */
package com.calvabex.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * In-app billing helper: sets up the connection to Google Play billing, queries the purchases the
 * user owns and runs the purchase flow. A purchase counts only when its signature checks against the
 * app's licence key. Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * 0 matches the billing client's OK response code; the -100x codes are set by this helper
     * itself, not by the billing client.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static final String ITEM_TYPE_SUBS = BillingClient.SkuType.SUBS;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * queryInventoryAsync posts its work here, so the query and its listener both run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BillingClient mClient;
    /**
     * Base64 licence key; an empty one makes every purchase fail verification.
     */
    private final String mSignatureBase64;
    /**
     * True only between a successful setup and the next disconnect or dispose(); checkSetupDone
     * guards on it.
     */
    private boolean mSetupDone = false;
    private boolean mDebugLog = false;
    /**
     * Request code of the last launched flow, compared in handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Listener of the pending purchase flow; non-null only while a flow is under way.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's licence key from Google Play (base64 X.509 RSA public key): each
     *                        purchase's signature is checked against it.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
        // The application context keeps the client from holding on to an activity.
        mClient = BillingClient.newBuilder(context.getApplicationContext())
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second setup after success throws; after a disconnect mSetupDone is false again, so
        // setup may be retried.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup can finish after dispose() has cleared the client; the callback then does
                // nothing.
                if (mClient == null) return;
                int response = billingResult.getResponseCode();
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                if (listener != null) {
                    listener.onIabSetupFinished(mSetupDone ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing: " + billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Later queries and purchase launches throw in checkSetupDone until startSetup
                // succeeds again.
                mSetupDone = false;
            }
        });
    }

    public boolean subscriptionsSupported() {
        // Before setup this returns false without asking the client.
        return mSetupDone && mClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode() == BILLING_RESPONSE_RESULT_OK;
    }

    /** Queries the owned in-app items and subscriptions; the listener gets them on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Posting defers the query to a later turn of the main loop, so the caller returns first.
        mHandler.post(() -> {
            // dispose() may have run between posting and running.
            if (mClient == null) return;
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
            // Subscriptions are queried only after in-app items succeeded and when supported; the
            // listener gets the last result, and the inventory keeps whatever was added before a
            // failure.
            if (result.isSuccess() && subscriptionsSupported()) {
                result = queryPurchases(inventory, ITEM_TYPE_SUBS);
            }
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    private IabResult queryPurchases(Inventory inventory, String itemType) {
        com.android.billingclient.api.Purchase.PurchasesResult owned = mClient.queryPurchases(itemType);
        int response = owned.getBillingResult().getResponseCode();
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        try {
            for (com.android.billingclient.api.Purchase p : owned.getPurchasesList()) {
                // Unverified purchases are skipped silently, so they look unowned rather than
                // failing the query.
                if (verifyPurchase(p)) inventory.addPurchase(new Purchase(p.getOriginalJson()));
            }
        } catch (Exception e) {
            // A parse failure leaves the purchases already added in this call in the inventory.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data: " + e);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Unsupported subscriptions are reported at once through the listener, without starting a
        // billing flow.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported()) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        mRequestCode = requestCode;
        // Stored before launching, because onPurchasesUpdated looks the listener up here when the
        // flow reports back.
        mPurchaseListener = listener;
        BillingResult launched = mClient.launchBillingFlow(act,
                BillingFlowParams.newBuilder().setSku(sku).setType(itemType).build());
        if (launched.getResponseCode() != BILLING_RESPONSE_RESULT_OK) {
            // Cleared so a later purchase update is not reported to this failed flow's listener.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(launched.getResponseCode(),
                    "Unable to buy item: " + launched.getDebugMessage()), null);
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Taking and clearing the listener first makes each flow report at most once; updates with
        // no flow pending are ignored.
        mPurchaseListener = null;
        if (listener == null) return;
        int response = billingResult.getResponseCode();
        // A cancelled flow, an error or an empty list all report the billing response code with a
        // null purchase.
        if (response != BILLING_RESPONSE_RESULT_OK || purchases == null || purchases.isEmpty()) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return;
        }
        try {
            // Only the first purchase in the update is checked and returned.
            com.android.billingclient.api.Purchase p = purchases.get(0);
            if (!verifyPurchase(p)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return;
            }
            listener.onIabPurchaseFinished(new IabResult(response, "Success"),
                    new Purchase(p.getOriginalJson()));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
    }

    /**
     * Purchases are reported through the billing client's listener, so this only tells whether the
     * result belongs to the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // True only while a flow launched with this request code still waits for its update.
        return requestCode == mRequestCode && mPurchaseListener != null;
    }

    /** The receipt of the owned subscription (Google Play's purchase JSON), or null when there is none. */
    public String getPurchaseReceipt() {
        if (!mSetupDone) return null;
        // Runs on the calling thread and returns the first subscription whose signature verifies.
        List<com.android.billingclient.api.Purchase> owned = mClient.queryPurchases(ITEM_TYPE_SUBS).getPurchasesList();
        if (owned == null) return null;
        for (com.android.billingclient.api.Purchase p : owned) {
            if (verifyPurchase(p)) return p.getOriginalJson();
        }
        return null;
    }

    /** Whether the purchase's signature (SHA1withRSA over its original JSON) checks against the licence key. */
    private boolean verifyPurchase(com.android.billingclient.api.Purchase p) {
        // A missing key or signature counts as not verified rather than throwing.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(p.getSignature())) return false;
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact bytes of the original JSON, so it is checked against
            // that string, not a re-serialized copy.
            signature.update(p.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(p.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase not verified: " + e);
            return false;
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mPurchaseListener = null;
        // Nulling the client after ending the connection lets late callbacks see the dispose and
        // return.
        if (mClient != null) mClient.endConnection();
        mClient = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
