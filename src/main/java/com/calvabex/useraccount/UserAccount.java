/*
 * Sends user-account requests to one of two endpoints taken from IABConfig and reports the outcome
 * through a NetworkResponseListener. Each public call adds device fields to the caller's Bundle,
 * form-encodes it and POSTs it with the configured authorization token. The call runs on the
 * calling thread. A 200 response is read as JSON, and its "success" and "display" fields go to the
 * listener. Any other status or an exception is reported as a failure message. The listener may be
 * null, and then results are dropped.
 */
package com.calvabex.useraccount;

import android.os.Bundle;

import com.calvabex.iap.IABConfig;
import com.calvabex.utils.MFApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;

public class UserAccount {
    private NetworkResponseListener responseListener;

    public interface NetworkResponseListener {
        public void onResponseReceived(boolean success, String display);
    }

    private final String createAccountApiUrl;
    private final String setReceiptApiUrl;
    private final String authToken;

    /**
     * The endpoint URLs and token are read once here, so later changes to the IABConfig values do
     * not reach this instance.
     */
    public UserAccount(NetworkResponseListener respLi) {
        responseListener = respLi;

        IABConfig iConfig = new IABConfig(MFApp.getContext());
        createAccountApiUrl = iConfig.getCreateAccountApi();
        setReceiptApiUrl = iConfig.getSetReceiptApi();
        authToken = iConfig.getAuthToken();
    }

    public boolean getReceiptStatus(String accountId, String productSku, String receipt) {
        return false;
    }

    /**
     * Writes "devicetype" and "device" into the caller's Bundle, replacing any values it had under
     * those keys, then posts it to the create-account endpoint.
     */
    public void createAccount(Bundle params) {
        try {
            params.putString("devicetype", "android");
            params.putString("device", "android_id");
            connect(createAccountApiUrl, params);
        } catch (Exception ex) {
            ex.printStackTrace();

            if (responseListener != null) {
                String tmp = ex.getMessage();
                if (tmp == null || tmp.length() == 0) {
                    tmp = "createAccount():Unknown Error.";
                }
                responseListener.onResponseReceived(false, tmp);
            }
        }
    }

    /**
     * Same flow as createAccount but posts to the receipt endpoint. An exception with no message
     * is reported with the same fallback text.
     */
    public void setReceipt(Bundle params) {
        try {
            params.putString("devicetype", "android");
            params.putString("device", "android_id");
            connect(setReceiptApiUrl, params);
        } catch (Exception ex) {
            ex.printStackTrace();

            if (responseListener != null) {
                String tmp = ex.getMessage();
                if (tmp == null || tmp.length() == 0) {
                    tmp = "createAccount():Unknown Error.";
                }
                responseListener.onResponseReceived(false, tmp);
            }
        }
    }

    /**
     * Timeouts are 8000 ms for both connecting and reading. The form body must be fully written
     * before getResponseCode(), which sends the request and waits for the reply.
     */
    private void connect(String surl, Bundle params) {
        try {
            URL url = new URL(surl);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setReadTimeout(8000);
            httpCon.setConnectTimeout(8000);
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpCon.setRequestProperty("Authorization", authToken);
            httpCon.setUseCaches(false);

            String pQuery =  flattenBundleToString(params);

            OutputStream os = httpCon.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(pQuery);
            writer.flush();
            writer.close();
            os.close();

            httpCon.connect();

            int responseCode = httpCon.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK){
                BufferedInputStream is = new BufferedInputStream(httpCon.getInputStream());

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators; JSON parsing does not need them.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }

                br.close();
                String myResult = response.toString();

                // A body that is not JSON, or lacks "success" or "display", throws a
                // JSONException. The catch below reports it as a failure.
                JSONObject jobj = new JSONObject(myResult);
                boolean success = jobj.getBoolean("success");
                String display = jobj.getString("display");

                if (responseListener != null) {
                    responseListener.onResponseReceived(success, display);
                }
            }
            else {
                if (responseListener != null) {
                    responseListener.onResponseReceived(false, "HTTP Error: " + responseCode);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            if (responseListener != null) {
                String tmp = ex.getMessage();
                if (tmp == null || tmp.length() == 0) {
                    tmp = "createAccount():Unknown Error.";
                }
                responseListener.onResponseReceived(false, tmp);
            }
        }
    }

    /**
     * Builds "key=value" pairs joined by "&" in the Bundle's key order, form-encoding both sides
     * as UTF-8. For example, a key "name" holding "A B" becomes "name=A+B". A value that is not a
     * String is read as null and sent as the text "null". Returns null if encoding fails.
     */
    private String flattenBundleToString(Bundle bnd) {
        try {
            Set<String> kset = bnd.keySet();
            String[] strs = new String[20];
            kset.toArray(strs);

            int len = bnd.size();
            StringBuilder flattened = new StringBuilder(len);

            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    flattened.append("&");
                }
                // form-encode keys and values so they cannot inject extra parameters
                flattened.append(URLEncoder.encode(strs[i], "UTF-8") + "="
                        + URLEncoder.encode(String.valueOf(bnd.getString(strs[i])), "UTF-8"));
            }
            return flattened.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
