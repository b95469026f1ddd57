/*
 * Holds the in-app billing settings read from the IAP JSON in AppConfig: account, receipt and
 * receipt-check endpoints, an auth token, monthly and yearly product ids, and a license key. The
 * constructor parses everything up front and the getters return the stored strings. The static
 * useIAP decides whether billing applies at all.
 */
package com.calvabex.iap;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class IABConfig {
    private String createAccountApi;
    private String setReceiptApi;
    private String checkReceiptApi;
    private String productId1M;
    private String productId1Y;
    private String googleLicenseKey;
    private String authToken;


    /**
     * optString returns an empty string for a missing key; if the JSON does not parse, the
     * JSONException is printed and every field stays null.
     */
    public IABConfig(Context context) {
        try {
            String jsonString = AppConfig.getIAPconfig();
            JSONObject jsonObj = new JSONObject(jsonString);

            createAccountApi = jsonObj.optString("create_account_api");
            setReceiptApi = jsonObj.optString("set_receipt_api");
            checkReceiptApi = jsonObj.optString("check_receipt_api");
            authToken = jsonObj.optString("auth_token");
            productId1M = jsonObj.optString("android_product_id_1m");
            productId1Y = jsonObj.optString("android_product_id_1y");
            googleLicenseKey = jsonObj.optString("google_license_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreateAccountApi() {
        return createAccountApi;
    }

    public String getSetReceiptApi() {
        return setReceiptApi;
    }

    public String getCheckReceiptApi() {
        return checkReceiptApi;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getProductId1M() {
        return productId1M;
    }

    public String getProductId1Y() {
        return productId1Y;
    }

    public String getGoogleLicenseKey() {
        return googleLicenseKey;
    }


    /**
     * True only when the IAP JSON is non-blank after trimming and UIUtils.isKindleFire() returns
     * false; for example, a config of "  " trims to empty and gives false.
     */
    public static boolean useIAP(Context context) {
        String iapJson = AppConfig.getIAPconfig();
        boolean useIAP = !TextUtils.isEmpty(iapJson != null ? iapJson.trim() : iapJson);
        return (useIAP ? !UIUtils.isKindleFire() : useIAP);
    }
}
