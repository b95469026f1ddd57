/*
 * Stores and applies the user's "do not sell" choice and handles requests to review or delete
 * their data. setOptInPrefs writes three values to the default SharedPreferences and sets the
 * Facebook Audience Network data-processing options. getSettings reads those values back with
 * opt-in defaults, and setDefaultsForAppStart reapplies the restricted option at launch.
 * sendDataRequestEmail chains two Firebase ID lookups into a prefilled email; for deletions it
 * also queues a JSON upload that CCPADataUploader posts through WorkManager, then deletes the
 * Firebase installation.
 */
package com.calvabex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.ads.AdSettings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CCPAHelper {

    /**
     * Written under "IABUSPrivacy_String" by setOptInPrefs; OPT_IN is also the value getSettings
     * returns when nothing has been stored yet.
     */
    private static final String OPT_IN = "1YNN";
    private static final String OPT_OUT = "1YYN";
    private static final String CCPA_NA = "1---";

    /**
     * Immutable snapshot of the three stored choices as returned by getSettings: rdpValue is 1
     * after opting out and 0 otherwise, iabValue is OPT_OUT or OPT_IN, and taboolaCdnsValue is the
     * "true" or "false" string kept under "cdns".
     */
    public static class Settings {
        public final int rdpValue;
        public final String iabValue;
        public final String taboolaCdnsValue;

        public Settings(int rdpValue, String iabValue, String taboolaCdnsValue) {
            this.rdpValue = rdpValue;
            this.iabValue = iabValue;
            this.taboolaCdnsValue = taboolaCdnsValue;
        }
    }

    /**
     * Records the choice and applies it to the Facebook SDK at once. The preference writes take
     * effect only at the commit at the end, which is synchronous, so a getSettings call right
     * after this returns already sees the new values. The boolean is stored as the string "true"
     * or "false", which matches the "false" default that getSettings uses.
     */
    public static void setOptInPrefs(boolean isDoNotSellSelected) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cdns", String.valueOf(isDoNotSellSelected));

        if (isDoNotSellSelected) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "DNS ON").build());
            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "DNS ON");
            /* OPT OUT */
            editor.putInt("gad_rdp", 1);
            editor.putString("IABUSPrivacy_String", OPT_OUT);
            // The "LDU" option with fixed location arguments restricts Facebook's data use; the
            // opt-in branch clears it by passing an empty array.
            AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, "DNS OFF").build());
            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "DNS OFF");
            /* OPT IN */
            editor.putInt("gad_rdp", 0);
            editor.putString("IABUSPrivacy_String", OPT_IN);
            AdSettings.setDataProcessingOptions(new String[] {});
        }
        editor.commit();
    }

    /**
     * Reads the Firebase Analytics app instance ID and then the Firebase Installations ID, with
     * one callback nested inside the other, so both are known before the email is built. A failed
     * lookup yields "NOT FOUND" instead of aborting, so the request still goes out. Context and
     * isDelete are captured by the callbacks, which the Tasks API runs on the main thread.
     */
    public static void sendDataRequestEmail(Context context, boolean isDelete) {
        FirebaseAnalytics appInstance = FirebaseAnalytics.getInstance(MFApp.getContext());
        appInstance.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                final String faid;
                if (task.isSuccessful()) {
                    faid = task.getResult();
                } else {
                    faid = "NOT FOUND";
                }

                FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        String fiid;
                        if (task.isSuccessful()) {
                            fiid = task.getResult();
                        } else {
                            fiid = "NOT FOUND";
                        }

                        sendDataRequestEmail(faid, fiid, context, isDelete);

                        // The installation is deleted only after its ID has been read and passed
                        // on, so the email and the upload carry the ID being removed; deletion
                        // runs whether or not an email app could be opened.
                        if (isDelete) {
                            FirebaseInstallations.getInstance().delete()
                                    .addOnSuccessListener(new OnSuccessListener() {
                                        @Override
                                        public void onSuccess(Object o) {
                                            Log.i("MF", "Firebase data successfully deleted");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.i("MF", "ERROR deleting Firebase data...");
                                            e.printStackTrace();
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a subject such as "Delete My Data: <app name>", logs the selection, and assembles a
     * body that ends with device details and whichever IDs are available. Any exception other than
     * ActivityNotFoundException is only printed, including a JSONException while building the
     * upload, and in that case no email is shown.
     */
    private static void sendDataRequestEmail(String faid, String fiid, Context context, boolean isDelete) {
        String recipients = AppConfig.getCcpaEmail();
        String subject = ((isDelete) ? "Delete" : "Request") + " My Data: " + Utils.getAppName(context);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA").add(FBAnalytics.Param.CCPA_ITEM, ((isDelete) ? "Delete" : "Request") + " My Data").build());
        WhizGoogleAnalytics.logEvent("CCPA", "Selection", ((isDelete) ? "Delete" : "Request") + " My Data");

        UserPrefs prefs = new UserPrefs(context);
        try {
            String tokenFCM = prefs.getPushToken();
            // An empty or missing token drops its whole line from the body rather than printing a
            // blank label; the FAID and FIID lines are always present because both fall back to
            // "NOT FOUND".
            String fcmMsg = (TextUtils.isEmpty(tokenFCM)) ? "" : "\nTokenFB: " + tokenFCM;

            String tokenUA = prefs.getUAChannelID();
            String uaMsg = TextUtils.isEmpty(tokenUA) ? "" : "\nTokenUA: " + tokenUA;

            String gaid = WhizGoogleAnalytics.getClientId();
            String faidMsg = "\n\nFAID: " + faid;

            String fiidMsg = "\n\nFIID: " + fiid;

            String gaidMsg = "";
            if (!TextUtils.isEmpty(gaid)) {
                gaidMsg = "\nGAID: " + gaid;
            }
            
            // For deletions the same IDs also go to the server. org.json's put removes the key
            // when given null, so a missing token or GAID is simply absent from the JSON.
            if (isDelete) {
                // upload the collected ids to the CCPA data endpoint
                JSONObject json = new JSONObject();
                json.put("App Name", Utils.getAppName(context));
                json.put("App Version", context.getString(R.string.appVersionString));
                json.put("PubID", String.valueOf(Utils.getCurrentPubId(context)));
                json.put("TokenFB", tokenFCM);
                json.put("TokenUA", tokenUA);
                json.put("GAID", gaid);
                json.put("FAID", faid);
                json.put("FIID", fiid);
                // CAU is true when either UserPrefs flag is set; the same expression closes the
                // email body.
                json.put("CAU", prefs.isCCPAAccpeted() || prefs.isCCPADeviceInCA());

                sendDataToWhiz(json);
            }

            String body = "Hi,\n" +
                    "I would like to " + (isDelete ? "DELETE" : "REVIEW") + " my data collected by " + Utils.getAppName(context) + ".\n\n" +
                    "My zipcode: <enter your zipcode>\n\n" +
                    "<--ENTER ANY OTHER FEEDBACK BELOW-->\n\n\n" +
                    "<< APP INFORMATION BELOW. DO NOT MODIFY >>\n\n\n" +
                    Utils.getAppName(context) + " Android Version: " + context.getString(R.string.appVersionString) + "\n" +
                    "System OS Version: " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")\n" +
                    "Device Model: " + Build.MANUFACTURER + " (" + Build.MODEL + ")" +
                    fcmMsg + uaMsg + faidMsg + fiidMsg + gaidMsg + "\nCAU: " + (prefs.isCCPAAccpeted() || prefs.isCCPADeviceInCA());

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipients});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.setType("message/rfc822");

            // ACTION_SEND with type "message/rfc822" targets email apps; if no activity matches,
            // the catch retries through a chooser.
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException exception) {
            context.startActivity(Intent.createChooser(emailIntent, "Request My Data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the upload only when CCPA is enabled and an endpoint URL is configured; otherwise a
     * deletion is email only. The keys "URL" and "CCPA-DATA" must match the ones CCPADataUploader
     * reads, and WorkManager caps Data at about 10 KB, so the JSON has to stay small. The
     * CONNECTED constraint holds the work until a network is available, and WorkManager keeps
     * queued work across app restarts.
     */
    private static void sendDataToWhiz(JSONObject json) {
        if (AppConfig.isCCPAEnabled() && !TextUtils.isEmpty(AppConfig.getCcpaDataUrl())) {
            Data myData = new Data.Builder()
                    .putString("URL", AppConfig.getCcpaDataUrl())
                    .putString("CCPA-DATA", json.toString())
                    .build();

            Constraints constraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(CCPADataUploader.class)
                    .setConstraints(constraint)
                    .setInputData(myData)
                    .build();

            WorkManager.getInstance(MFApp.getContext()).enqueue(uploadWorkRequest);
        }
    }


    /**
     * Background worker that POSTs the queued JSON to the queued URL; WorkManager runs doWork off
     * the main thread, so the blocking OkHttp execute call is allowed here.
     */
    public static class CCPADataUploader extends Worker {
        public CCPADataUploader(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            String postURL = getInputData().getString("URL");
            String jsonString = getInputData().getString("CCPA-DATA");
            RequestBody body = RequestBody.create(jsonString.getBytes(StandardCharsets.UTF_8), MediaType.parse("application/json"));

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(postURL)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            // The response is closed in the finally block to release the connection; its status
            // code stays readable afterwards, which the check below relies on.
            Response response = null;
            try {
                response = client.newCall(request).execute();
                Utils.log("CCPADataUploader::" + response.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.close();
                }
            }

            // Only exactly 200 counts as success. A 201 or 204, any other status and any I/O error
            // all return failure, and unlike retry, failure means WorkManager will not run the
            // upload again.
            if (response != null && response.code() == 200) {
                return Result.success();
            } else {
                return Result.failure();
            }
        }
    }

    /**
     * Retrieve the data processing options saved to SharedPreferences
     * @return null if CCPA is disabled, otherwise the rdp, iab and cdns values
     */
    public static Settings getSettings() {
        if (!AppConfig.isCCPAEnabled()) return null;

        String cdnsDefault = String.valueOf(false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
        // The defaults describe an opted-in user: with nothing stored, rdp is 0, iab is OPT_IN and
        // cdns is "false".
        int rdp = prefs.getInt("gad_rdp", 0);
        String iab = prefs.getString("IABUSPrivacy_String", OPT_IN);
        String cdns = prefs.getString("cdns", cdnsDefault);
        return new Settings(rdp, iab, cdns);
    }

    /**
     * Traced: with CCPA disabled, getSettings returns null, so "LDU" is applied; with CCPA enabled
     * and a stored rdp of 1 it is applied too; with CCPA enabled and rdp 0 the method returns
     * without changing anything.
     */
    public static void setDefaultsForAppStart() {
        Settings settings = getSettings();
        if (settings != null && settings.rdpValue != 1) return; // RDP is turned off (user is opted in); do nothing

        AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
    }
}
