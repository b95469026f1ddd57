// Stand-in for the Play Billing Library's purchase record (see BillingClient): the purchase JSON as
// Google Play gives it, and its signature (base64 SHA1withRSA over that JSON).
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject parsed;
        try {
            parsed = new JSONObject(jsonPurchaseInfo);
        } catch (Exception e) {
            // Malformed JSON gives an empty object in this stub, so getPackageName returns an
            // empty string, unlike the Play Billing Library, whose constructor throws
            // JSONException.
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
