/*
 * Shows a full-screen ad when the app comes to the foreground, with at most one timed display per
 * configured interval. One shared instance reads the interval and ad unit id from JSON config, and
 * falls back to fixed config values when they are missing. showForegroundAd creates and loads the
 * ad through initForegroundAd when needed, shows it when the rules allow, and records the show
 * time in user prefs. The inner listener starts loading the next ad whenever one opens or closes,
 * so an ad can be ready for the next call.
 */
package com.calvabex.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class ForegroundAd {
    /**
     * Shared instance. getInstance rebuilds it whenever the ad unit id is still empty, so a later
     * call can pick up config that was not available the first time.
     */
    private static ForegroundAd foregroundAd;
    /**
     * Minimum gap between timed displays, in minutes.
     */
    private int intervalTime;
    private PublisherInterstitialAd interstitialAd = null;
    /**
     * Static, so it outlives any one instance, and each rebuilt instance overwrites it.
     */
    private static String ad_unit_id = null;

    private ForegroundAd(final Context context) {

        String ads = AppConfig.getInterstitialAds();

        try {
            JSONObject obj = new JSONObject(ads);
            String freq = obj.optString("app_foreground_freq");
            if (!TextUtils.isEmpty(freq)) {
                intervalTime = Integer.parseInt(freq);
            } else {
                intervalTime = AppConfig.getForegroundTimeLimit();
            }

            // optString yields an empty string when the key is missing, and the check below then
            // falls back to the fixed config id.
            ad_unit_id = obj.optString("dfp_app_foreground_code");

        } catch (Exception e) {
            // Malformed JSON or a non-numeric frequency lands here and uses the default interval.
            // ad_unit_id then keeps its earlier value, possibly null, which the isEmpty check
            // below also covers.
            intervalTime = AppConfig.getForegroundTimeLimit();
        }

        if(TextUtils.isEmpty(ad_unit_id)) {
            ad_unit_id = AppConfig.getDfpForegroundAd();
        }
    }

    public static ForegroundAd getInstance(Context context) {
        if (foregroundAd == null || TextUtils.isEmpty(ad_unit_id)) {
            foregroundAd = new ForegroundAd(context);
        }

        return foregroundAd;
    }

    public void showForegroundAd(Context context, boolean fromOnCreate) {

        try {

            if(!TextUtils.isEmpty(ad_unit_id)) {

                if (interstitialAd == null) {
                    initForegroundAd(context);
                }

                UserPrefs prefs = new UserPrefs(context);

                Long savedTime = prefs.getBgFgAdTime();
                // Converts minutes to milliseconds. For example, an interval of 5 gives 5 * 60 *
                // 1000 = 300000 ms.
                long specifiedTime = (long) 60 * 1000 * intervalTime;
                long timeDiff = (System.currentTimeMillis() - savedTime);

                // && binds tighter than ||, so a call with fromOnCreate true takes the show branch
                // straight away. Any other call needs a loaded ad that was never shown (saved time
                // 0) or last shown more than the interval ago, and ISayFragment must not be
                // showing.
                if (fromOnCreate || (interstitialAd.isLoaded() && (savedTime == 0 || timeDiff > specifiedTime)) && !ISayFragment.isShowing(context)) {
                    interstitialAd.show();
                    // Only shows outside onCreate restart the interval timer.
                    if (!fromOnCreate) {
                        prefs.setBgFgAdTime(System.currentTimeMillis());
                    }

                    Log.d("Foreground Ad", "Ad displayed.");
                } else {
                    // Not shown: a load may be in flight, or no ad is loaded and a new load starts
                    // here. Otherwise the ad is loaded but the interval has not passed or
                    // ISayFragment is showing.
                    if (interstitialAd.isLoading()) {
                        Log.d("Foreground Ad", "Ad is still loading.");
                    } else if (!interstitialAd.isLoaded()) {
                        initForegroundAd(context);
                        Log.d("Foreground Ad", "Ad is not loaded.");
                    } else {
                        Log.d("Foreground Ad", "Ad is not ready.");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initForegroundAd(final Context context) {
        try {

            // The ad object and its listener are created once per instance and reused for every
            // later load.
            if (interstitialAd == null && !TextUtils.isEmpty(ad_unit_id)) {
                interstitialAd = new PublisherInterstitialAd(context);
                interstitialAd.setAdUnitId(ad_unit_id);

                InterstitialAdListener interstitialAdListener = new InterstitialAdListener(context);
                interstitialAd.setAdListener(interstitialAdListener);
            }

            // Skips loading while a request is running or an ad is already waiting, so repeated
            // calls never stack requests.
            if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                interstitialAd.loadAd(AdUtils.createDFPAdRequest());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class InterstitialAdListener extends AdListener {
        Context context;

        public InterstitialAdListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded() {
            Log.d("DfpInterstitial", "onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
            Log.d("DfpInterstitial", message);
            // The shared MFFragmentActivity flag is cleared on failure, open and close alike.
            MFFragmentActivity.leaveCalled = false;
        }

        @Override
        public void onAdOpened() {
            Log.d("DfpInterstitial", "onAdOpened");
            MFFragmentActivity.leaveCalled = false;
            // Asks for the next ad once this one opens. initForegroundAd loads only when no ad is
            // loaded or loading.
            initForegroundAd(context);
        }

        @Override
        public void onAdClosed() {
            Log.d("DfpInterstitial", "onAdClosed");
            MFFragmentActivity.leaveCalled = false;
            // Same reload request after the ad is dismissed, so a later foreground call can find
            // an ad ready.
            initForegroundAd(context);
        }

        @Override
        public void onAdLeftApplication() {
            Log.d("DfpInterstitial", "onAdLeftApplication");
        }

        /**
         * Maps AdRequest error codes to readable text for the log. Any other code reads "Unknown
         * error".
         */
        private String getErrorReason(int errorCode) {
            String errorReason = "";
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
                default:
                    errorReason = "Unknown error";
            }
            return errorReason;
        }
    }
}
