/*
 * Static helpers shared across the app cover several areas: time and HTML text formatting,
 * Crashlytics breadcrumbs, choosing a push system from resource strings, dialogs, email intents,
 * internal file I/O, network lookups, live-radio auto start, URL opening and hashing. None of them
 * keeps state in this class. They read shared app state from MFApp.getContext(), UserPrefs,
 * RemoteConfig and AppConfig instead. Most catch their own exceptions and return null, false, zero
 * or an empty string, so callers must check results rather than expect throws. URL opening runs as
 * a chain: a warmed-up custom tab, then a plain custom tab, then the in-app WebkitActivity.
 */
package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.androidautodataloader.businessmodel.AndroidAutoDataLoader;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.audioplayer.LiveAudioService;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every member is static, so there is nothing to create or initialise before
 * calling them.
 */
public class Utils {

    /**
     * Splits a count of seconds into hours, minutes and seconds, and drops the hour part when it
     * is zero. For example, 3725 gives 1, 2 and 5, so "01:02:05"; 125 gives "00:02:05", which is
     * trimmed to "02:05".
     */
    public static String getDuration(int seconds) {
        try{
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            int secs = seconds % 60;
            String time = String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, secs);
            // The length test keeps three-digit hours (length 9 or more) untouched; only the exact
            // "00:mm:ss" shape loses its first three characters.
            if(time.length() == 8 && time.startsWith("00:")) {
                // remove 00:
                return time.substring(3, time.length());
            }
            return time;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when formatting throws, so callers see an empty string rather than an
        // exception.
        return "";
    }

    /**
     * Adds a breadcrumb to the Crashlytics log, which is attached to the next crash report, under
     * the fixed tag "MF" in the same "D/tag: " shape as the two-argument overload.
     */
    public static void log(String log){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("D/MF: " + log);
    }

    /**
     * Same as the one-argument form, with the caller's tag in place of "MF".
     */
    public static void log(String tag, String log){
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("D/" + tag + ": " + log);
    }

    /**
     * activate the logs for firebase push notification library
     * to see failure messages on the logcat console
    */
    public static void logPush(String log){
        // Goes to logcat only, unlike log(), which writes to Crashlytics.
        Log.d("FCM-PUSH", log);
    }

    /**
     * Push is on when either system is configured; both can be true at once.
     */
    public static boolean shallUsePush(Context context){
        return shallUseUA(context) || shallUseWhizFCM(context);
    }

    public static boolean shallUseUA(Context context){
        // Kindle Fire devices never use this push system, whatever the resources say.
        if(UIUtils.isKindleFire()){
            return false;
        }

        String fcmAppId = context.getResources().getString(R.string.fcmAppID);
        String uaAppKey = context.getResources().getString(R.string.uaAppKeyProduction);
        String uaAppSecret = context.getResources().getString(R.string.uaAppSecretProduction);

        // All three resource strings must be non-empty; a single blank value turns this push
        // system off.
        return !TextUtils.isEmpty(fcmAppId) && !TextUtils.isEmpty(uaAppKey) && !TextUtils.isEmpty(uaAppSecret);
    }

    public static boolean shallUseWhizFCM(Context context){
        if(UIUtils.isKindleFire()){
            return false;
        }

        String pushSystem = context.getResources().getString(R.string.pushSystem);

        // Needs an exact, case-sensitive match with "fcm"; any other value, or an empty one, turns
        // this system off.
        return !TextUtils.isEmpty(pushSystem) && pushSystem.equals("fcm");
    }

    /*
    * Send a broadcast to indicate whether push is enabled or not
    * */
    public static void sendPushEnabledBroadcast(boolean pushEnabled){
        // The action is prefixed with this app's package name, so a receiver must register for
        // that same prefixed string to get it. The extra's key repeats the action suffix.
        Intent intent = new Intent(MFApp.getContext().getPackageName()+ ".WHIZ_PUSH_SETTING_UPDATED");
        intent.putExtra("WHIZ_PUSH_SETTING_UPDATED", pushEnabled);
        MFApp.getContext().sendBroadcast(intent);
    }

    public static String stripHTMLTags(String line) {
        // Empty or null input gives null, not an empty string, so callers must handle null.
        if(TextUtils.isEmpty(line)) return null;

        try {
            line = line.replaceAll("\\&lt;", "<");
            line = line.replaceAll("\\&gt;", ">");
            // Entities are decoded before the tag regex runs, so escaped markup such as
            // "&lt;b&gt;" is removed as a tag too. The lazy ".*?" stops at the first '>', so each
            // tag is removed on its own.
            line = line.replaceAll("\\<.*?\\>", "");
            line = line.replaceAll("<br/>", "");
            // Carriage returns, line feeds and tabs become spaces, and the next step collapses
            // space runs. For example, "a\n\t b" becomes "a   b" and then "a b".
            line = line.replaceAll("\\r", " ");
            line = line.replaceAll("\\n", " ");
            line = line.replaceAll("\\t", " ");
            line = line.replaceAll(" +", " ");
            line = line.trim();

            // transform remaining &apos; to '
            line = line.replaceAll("&apos;","'");

            // Runs last so that any "&lt;" still present after the tag pass turns into a literal
            // '<' in the output.
            line = StringEscapeUtils.unescapeHtml4(line);


        } catch (Exception e) {
            // On failure, the string is returned as far as it got through the steps above.
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Treats the input as a density-independent value and scales it by the display density. Adding
     * 0.5 before the int cast rounds positive results to the nearest pixel: 16 at density 2.625
     * gives 42.0 + 0.5, which casts to 42.
     */
    public static int scalePixels(Context ctx, float px) {
        // Get the screen's density scale
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (px * scale + 0.5f);
    }

    public static void showDialog(Activity activity, int title, int message, int btnPositive, int btnNegative,
                               Runnable runOnPositive, Runnable runOnNegative){

        // A resource id of zero or less means "absent" and becomes null, so that title, message or
        // button is left out of the string overload's call.
        String titleStr = title > 0 ? activity.getString(title) : null;
        String messageStr = message > 0 ? activity.getString(message) : null;
        String btnPositiveStr = btnPositive > 0 ? activity.getString(btnPositive) : null;
        String btnNegativeStr = btnNegative > 0 ? activity.getString(btnNegative) : null;

        showDialog(activity, titleStr, messageStr, btnPositiveStr, btnNegativeStr, runOnPositive, runOnNegative);
    }

    public static void showDialog(Activity activity, String title, String message, String btnPositive, String btnNegative,
                                  Runnable runOnPositive, Runnable runOnNegative){
        // A null Runnable gives a null listener, so that button only dismisses the dialog. A
        // button whose text is null is not shown by AlertDialog.
        DialogInterface.OnClickListener positiveListener = runOnPositive != null ?
                (dialog, which) -> runOnPositive.run() : null;

        DialogInterface.OnClickListener negativeListener = runOnNegative != null ?
                (dialog, which) -> runOnNegative.run() : null;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity,
                    android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(title)
                    .setMessage(message.trim())
                    .setPositiveButton(btnPositive, positiveListener)
                    .setNegativeButton(btnNegative, negativeListener)
                    .setCancelable(false);

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

        } catch (Exception e) {
            // Any failure while building or showing is printed and swallowed, so the caller gets
            // no signal that the dialog did not appear.
            e.printStackTrace();
        }
    }

    public static Intent createEmailIntent(String uriStr) {
        // ACTION_SEND with the rfc822 type asks for apps that handle email messages. The address
        // and other fields come from parsing a mailto URI.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        try {
            MailTo mailTo = MailTo.parse(uriStr);

            String body = mailTo.getBody();
            String subject = mailTo.getSubject();
            String cc = mailTo.getCc();

            // EXTRA_EMAIL and EXTRA_CC must be String arrays, even for a single address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo()});
            if(body != null)
                intent.putExtra(Intent.EXTRA_TEXT, body);
            if(subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if(cc != null)
                intent.putExtra(Intent.EXTRA_CC, new String[] { cc });

        } catch (Exception e) {
            // If parsing fails, the intent is still returned, with the type set but no address,
            // subject or body.
            e.printStackTrace();
        }

        return intent;
    }

    public static String createFile(Context context, String filename, String data){
        try {
            // The file is created in the app's internal files directory, so the name is relative
            // to that directory.
            File file = new File(context.getFilesDir(), filename);

            // The file is overwritten, not appended. If write fails, the writer is still closed.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(data, 0, data.length());
                writer.flush();
            }

            // Returns the absolute path on success. Any failure, including null data, prints the
            // error and returns null.
            return file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }

    public static String getFileContentAsText(File file) throws Exception{

        // Lines are joined without separators, so "a\nb" on disk comes back as "ab". The reader is
        // closed by try-with-resources.
        try(BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
            // The error is printed and then rethrown, so the caller still has to handle it.
            throw e;
        }
    }

    public static IabHelper getIabHelper(Context context){
        try {
            IABConfig iabConfig = new IABConfig(context);
            String base64EncodedPublicKey = iabConfig.getGoogleLicenseKey();

            log("Creating IAB helper.");

            // No configured license key means no in-app billing. Callers get null and must check
            // for it before use.
            if(base64EncodedPublicKey == null || base64EncodedPublicKey.length() == 0) {
                return null;
            }

            // create the helper, passing it our context and the public key to verify signatures with
            return new IabHelper(context, base64EncodedPublicKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Converts current IP address into string
     * */
    public static String getDeviceIpAddress(Context context) {

        try {
            // Returns the address of the active network only when it is connected; otherwise, or
            // on any error, the result is null.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // WifiInfo packs the IPv4 address with its first octet in the lowest byte.
                    int ip = wifiManager.getConnectionInfo().getIpAddress();

                    // Each ">>=" shifts ip in place, and Java evaluates the terms left to right,
                    // so the four masks read octets in order. For example, 0x0101A8C0 gives 192,
                    // 168, 1 and 1. The mask also removes sign-extension bits from the arithmetic
                    // shift.
                    return ( ( ip & 0xFF) + "." +
                             ((ip >>= 8 ) & 0xFF) + "."
                            + ((ip >>=8 ) & 0xFF) + "."
                            + ((ip >>= 8 ) & 0xFF) );

                } else {
                    // On other network types, returns the first non-loopback address of any
                    // interface, in enumeration order. It may be an IPv6 address and need not
                    // belong to the active network.
                    for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                        final NetworkInterface networkInterface = interfaces.nextElement();
                        for (final Enumeration<InetAddress> ads = networkInterface.getInetAddresses(); ads.hasMoreElements();) {
                            final InetAddress networkAddress = ads.nextElement();
                            if (!networkAddress.isLoopbackAddress()) {
                                 return networkAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getExpandedBitlyURL(Context context, String shortURL){

        // shortURL must be non-null: this check runs before the try, so a null throws to the
        // caller. Non-bit.ly links give null without any network call.
        if(!shortURL.contains("bit.ly")) return null;

        HttpsURLConnection connection = null;

        try {
            String token = context.getResources().getString(R.string.bitlyAccessToken);

            // With no access token configured, nothing is sent and the result is null.
            if(token == null || token.length() == 0){
                return null;
            }

            String apiURL = context.getResources().getString(R.string.bitlyExpandUrl);
            // The parameters are sent as the POST body, which is written by opening the output
            // stream below.
            String urlParameters =  "access_token=" + token + "&shortUrl=" + shortURL;

            URL url = new URL(apiURL);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setRequestMethod("POST");

            OutputStream os = connection.getOutputStream();

            os.write(urlParameters.getBytes());
            os.flush();
            os.close();

            // HttpURLConnection throws from getInputStream on error status codes, so those cases
            // end in the catch and return null before the status check is reached.
            InputStream inputStream = connection.getInputStream();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                // Only the first line of the response is read, so the JSON must arrive on a single
                // line.
                String data = reader.readLine();

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    JSONArray jsonExpand = jsonData.getJSONArray("expand");

                    // Takes the first entry of data.expand. optString yields an empty string, not
                    // null, when long_url is missing.
                    String longURL = jsonExpand.getJSONObject(0).optString("long_url");

                    return longURL;
                } finally {
                    if(inputStream != null)
                        inputStream.close();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        } finally{
            // Disconnects on every path, including the early return from inside the try.
            if(connection != null)
                connection.disconnect();
        }
        return null;
    }

    public static String getPrimaryGoogleAccount(Activity activity){
        try{
            AccountManager am = AccountManager.get(activity);
            // Takes the first Google account in the order AccountManager lists them. No accounts,
            // or any failure, gives null.
            Account[] accounts = am.getAccountsByType("com.google");

            if (accounts.length == 0) {
                return null;
            }

            return accounts[0].name;

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static int getAppVersionCode(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns 0 when the package cannot be found, so 0 means "unknown" to callers.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean isUpdateNeeded(long lastUpdateTime){
        // lastUpdateTime is in epoch milliseconds, the same unit as Date.getTime(); 0 makes the
        // elapsed time huge, so an update is always needed.
        long nowTime = new Date().getTime();

        UserPrefs userPrefs = new UserPrefs(MFApp.getContext());

        // In-App configured update interval (in minutes).
        int intervalInMinutes = userPrefs.getUpdateInterval();

        // A stored interval of zero or less counts as unset. The resource default is used and
        // saved, so later calls read it from UserPrefs.
        if (intervalInMinutes <= 0) {
            // In-App configured update interval was not set yet. Use the one defined by application configuration till then.
            intervalInMinutes = MFApp.getContext().getResources().getInteger(R.integer.updateInterval);

            // Save default App configured update interval for later use.
            userPrefs.setUpdateInterval(intervalInMinutes);
        }

        // Both sides are compared in seconds. With an interval of 15 minutes (900 s), a gap of 16
        // minutes (960 s) returns true, and exactly 15 minutes returns false, since the test is
        // strict.
        long intervalInSeconds = intervalInMinutes * 60;
        long elapseTimeInSeconds = (nowTime - lastUpdateTime)/1000;

        return elapseTimeInSeconds > intervalInSeconds;
    }

    public static void openSystemNotificationSettings(Context context){
        try {
            String channelId;
            // With custom notification sound on, the settings screen opens for the custom-sound
            // channel. Otherwise it opens for the channel whose id is the string resource
            // notificationChannelName.
            if (context.getResources().getBoolean(R.bool.customNotificationSound)){
                channelId = context.getString(R.string.notifCustomSoundChannelId);
            } else {
                channelId = context.getString(R.string.notificationChannelName);
            }
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            // If no settings activity can take this intent, the error is printed and nothing
            // happens.
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void pauseWebviewMediaPlayback(WebView wv) {
        try {
            // Calls WebView.onPause by reflection. Any failure, including a null view, which makes
            // invoke throw, is ignored.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause")
                    .invoke(wv);
        } catch(Exception ignored) {

        }
    }

    public static void resumeWebviewMediaPlayback(WebView wv) {
        try {
            // Counterpart of pauseWebviewMediaPlayback, calling WebView.onResume the same way with
            // the same silent failure.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume")
                    .invoke(wv);
        } catch(Exception ignored) {

        }
    }

    public static String getValidString(String value){
        // Null, blank, or the literal text "null" in any letter case all become null. Other values
        // come back as given, untrimmed, so " x " stays " x ".
        if(value == null || TextUtils.isEmpty(value.trim()) || value.equalsIgnoreCase("null")){
            return null;
        }
        return value;
    }

    public static void autoStartLiveRadioPlayer(Context context){
        try {
            // Check if the Live Audio Radio auto start feature is enabled
            boolean enableAutoPlay = context.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart);
            // The resource flag turns the whole feature off before any state is read or written.
            if (!enableAutoPlay) {
                // feature globally disabled
                return;
            }

            // Any audio already playing, in either player, blocks auto start so it is never
            // interrupted.
            if(AudioService.isActive() || com.calvabex.audio.AudioPlayerViewModel.getInstance().isPlaying()) {
                // Some Audio is playing (in the older service or the media browser one)
                return;
            }

            // Find Live Audio section
            SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection();

            // Initial Auto Start Radio Values
            UserPrefs userPrefs = new UserPrefs(context);

            // Without a live audio section, the stored auto-play flags are cleared, so a later
            // section starts again from the first-time case.
            if(section == null) {
                // Live Audio section not available
                // clear the auto play values
                userPrefs.clearRadioAutoPlayValues();
                return;
            }

            if(AudioService.isPlaying()) {
                // Some Audio is already playing. Don't intend to stop and auto start another.
                return;
            }

            // First run: plays once and sets both flags. From then on, launches take the branch
            // below, which plays only while the enabled flag stays true. Neither branch runs if
            // live audio is already playing.
            if (!userPrefs.isLiveAudioAutoPlayDailogShown() && !LiveAudioService.isPlaying()) {
                // Auto start for the first time. Start and enable the auto start for the next app open.

                // play
                LiveAudioService.playAudio(context, section);

                // Remember the first auto start and keep auto start enabled
                userPrefs.setLiveAudioAutoPlayDailogShown(true);
                userPrefs.setLiveAudioAutoPlayEnabled(true);

            } else if (userPrefs.isLiveAudioAutoPlayEnabled() && !LiveAudioService.isPlaying()) {
                // App open - Auto Start (ON)
                // Auto start the Live radio as per current preference to be enabled.

                // Play
                LiveAudioService.playAudio(context, section);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // In case no ABOUT text is available, then we can hide the ABOUT description.
    public static boolean isAboutTextAvailable(Context context){
        // The context argument is unused; the text comes from AppConfig.
        return !TextUtils.isEmpty(AppConfig.getAboutText());
    }

    public static int getCurrentPubId(Context context){
        // A nonzero "PubId" from remote config wins. A value of 0, read as "not set", falls back
        // to the id stored in UserPrefs.
        int pubId = (int)RemoteConfig.getLong("PubId");
        if(pubId == 0){
            pubId = new UserPrefs(context).getCurrentPubId();
        }
        return pubId;
    }

    public static int getCurrentPubId(){
        // Uses the application context from MFApp.
        return getCurrentPubId(MFApp.getContext());
    }

    public static void restartApp(Context context){
        // Relaunches the launcher activity with CLEAR_TOP, which removes activities above it. The
        // process is not restarted, and nothing happens when there is no launch intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if(intent != null){
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static String getAppName(Context context){
        String appName = AppConfig.getPaperName();
        // With a positive "GroupId", the result is the app name followed by the paper name in
        // parentheses, for example "App (Paper)". Otherwise it is the paper name alone.
        if(RemoteConfig.getLong("GroupId") > 0){
            appName = context.getString(R.string.appName) + " (" + appName + ")";
        }
        return appName;
    }

    private static boolean openInChromeCustomTab(Context context, String url) {

        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                    .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .enableUrlBarHiding()
                    .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_arrow_back_white_24dp))
                    .setToolbarColor(AppConfig.getAppColorScheme())
                    .setShowTitle(true);

            CustomTabsIntent customTabsIntent = builder.build();
            // Starting an activity from a non-Activity context needs a new task.
            if(!(context instanceof Activity)) customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(context, Uri.parse(url));

            // Returns true only when the launch call did not throw; false tells launchUrl to fall
            // back to the in-app webkit.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void navigateToPlayStore(Context context, String packageName){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(context,"No App can perform this action",Toast.LENGTH_SHORT).show();
        }
    }
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Any exception, such as the package not being found, means "not installed".
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName){

        // A null or empty package name does nothing.
        if(TextUtils.isEmpty(packageName)) return;

        if(isAppInstalled(context, packageName)) {
            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // An installed app with no launcher entry is silently not started; only an app missing
            // from the device goes to the store.
            if(LaunchIntent != null) context.startActivity(LaunchIntent);
        } else {
            navigateToPlayStore(context, packageName);
        }
    }

    public static void launchUrlInWebkit(Context context, String url, String title){
        Intent intent = new Intent(context, WebkitActivity.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("Title", title);
        // CLEAR_TOP reuses a running WebkitActivity, closing activities above it, rather than
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // a start from outside an activity needs a task of its own
        if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * As launchUrlInWebkit(context, url, title), with the screen it was opened from; a path is on
     * the publisher's server (BaseUrl).
     */
    public static void launchUrlInWebkit(Context context, String url, String title, String source){
        // The event is logged with the original URL, before any base URL is added.
        Analytics.logEvent(source, "Open Url", url);
        // Only paths starting with "/" are joined, and only when a base URL is set. Trailing
        // slashes are stripped from the base first, so a base ending in ".../site//" with "/a"
        // gives ".../site/a".
        if(url != null && url.startsWith("/") && !TextUtils.isEmpty(RemoteConfig.getBaseUrl()))
            url = RemoteConfig.getBaseUrl().replaceAll("/+$", "") + url;
        launchUrlInWebkit(context, url, title);
    }

    /**
     * As launchUrl(context, url, title), with the screen it was opened from.
     */
    public static void launchUrl(Context context, String url, String title, String source){
        // Logs the event, then takes the same launch chain as the three-argument launchUrl.
        Analytics.logEvent(source, "Open Url", url);
        launchUrl(context, url, title);
    }

    /**
     * An email to the given address, or null when no app on the device can send it.
     */
    public static Intent findEmailIntent(String to, String subject, String body){
        // ACTION_SENDTO with a bare "mailto:" URI limits matches to email apps. The address
        // travels in EXTRA_EMAIL, not in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Resolution uses the application's package manager, so no Activity is needed to check it.
        return intent.resolveActivity(MFApp.getContext().getPackageManager()) != null ? intent : null;
    }

    public static boolean isCarUiMode(Context context){
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the device's current UI mode type is car; a missing UiModeManager gives
        // false.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** Shows a time given in milliseconds as [hh:]mm:ss. */
    public static void setTextViewTime(TextView textView, int millis){
        // Whole seconds only, truncated: 125900 ms gives 125 s, which shows as "02:05".
        textView.setText(getDuration(millis / 1000));
    }

    /** Loads the Android Auto catalogue from its feed, on a worker thread. */
    public static void fetchAndroidAutoData(String url){
        if(!TextUtils.isEmpty(url))
            new Thread(() -> new AndroidAutoDataLoader(MFApp.getContext()).loadData(url), "fetchAndroidAutoData").start();
    }

    public static void launchUrl(Context context, String url, String title){

        // Only an MFFragmentActivity holds a warmed-up custom tab; other contexts (a push's
        // receiver) go on to the fallbacks.
        if(context instanceof MFFragmentActivity && ((MFFragmentActivity)context).launchWebContent(url)){
            Log.d("Utils.launchUrl()", "Opened in chrome custom tabs with prior warmup");
            // web content launched in chrome custom tabs with prior warmup
            return;
        }

        boolean openedInCustomTab = false;

        // The plain custom tab is tried only when remote config enables "UseCustomTabs". Otherwise
        // the URL goes straight to the webkit.
        if(RemoteConfig.getBoolean("UseCustomTabs")) {
            Log.d("Utils.launchUrl()", "Fallback to direct intent without warmup");
            openedInCustomTab = openInChromeCustomTab(context, url);
        }

        // Also reached when the custom tab threw, so the URL always ends up opened in one of the
        // two ways.
        if(!openedInCustomTab){
            Log.d("Utils.launchUrl()", "Fallback to in-app webkit");
            launchUrlInWebkit(context, url, title);
        }
    }

    public static void openLoginPage(Context context, String url, int requestCode){

        Intent intent = new Intent(context, WebkitActivity.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("Title", "Login");
        // The IsPianoLogin extra marks this WebkitActivity session as a login. It opens with the
        // fixed title "Login".
        intent.putExtra("IsPianoLogin",true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A positive request code needs an MFFragmentActivity to receive the result. The cast is
        // outside any try, so another context type throws to the caller.
        if(requestCode > 0) {
            MFFragmentActivity mfActivity = (MFFragmentActivity)context;
            mfActivity.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static boolean isLocationAvailable(Context context){
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider counts; network location alone still returns false.
            boolean isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

            if(isGPSEnabled) return true;

            // The OK button opens the system location settings screen. Cancel has no action and
            // only closes the dialog.
            Runnable runOnOK =() -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            ((Activity)context).runOnUiThread(() -> {
                showDialog((Activity)context,
                    R.string.enableLocationPromptTitle,
                    R.string.enableLocationPrompt,
                    android.R.string.ok,
                    android.R.string.cancel,
                    runOnOK,
                    null
                );
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getSHA1Hash(final String input) throws NoSuchAlgorithmException {

        // Hashes the UTF-8 bytes of input. A null input, or SHA-1 being unavailable, throws to the
        // caller.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(input.getBytes(StandardCharsets.UTF_8));
        byte[] messageDigest = digest.digest();

        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Adding 0x100 forces three hex digits, and the first one is dropped, which keeps a
            // leading zero. For example, byte 0x0A gives 266, then "10a", then "0a". The result is
            // always 40 lowercase hex characters.
            hexString.append(Integer.toString((aMessageDigest & 0xff) + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }

    public static  String getMD5Hash(String s) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns an empty string if MD5 is not available.
            return "";
        }
        // Uses the platform default charset here, unlike getSHA1Hash, which uses UTF-8.
        m.update(s.getBytes());
        String hash = new BigInteger(1, m.digest()).toString(16);
        // BigInteger drops leading zero bytes, so a digest that starts 0x00 0x1f prints 30 digits.
        // This loop pads it back to 32.
        while(hash.length() < 32 ){
            hash = "0"+hash;
        }
        return hash;
    }
}
