package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase JSON that Google Play gives (purchaseState 0 = purchased).
 */
public class Purchase {
    private final String mSku;
    private final int mPurchaseState;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
