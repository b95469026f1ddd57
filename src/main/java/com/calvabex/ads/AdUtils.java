/*
 * Loads banner and full-page ads through a waterfall of up to three sources: a sold DFP unit, a
 * remnant DFP unit, then a Facebook placement. Unit IDs come from a section's ad JSON, falling
 * back field by field to the app-wide config JSON, and are parsed by AdJSON into an AdDataHolder.
 * For banners, when a listener is attached, a failed load or an exception while building the view
 * starts the next tier, and a successful load is reported through AdLoadingListener.onAdReady.
 * Full-page ads are preloaded into one static slot and shown later, once enough story views have
 * been counted in UserPrefs. Every DFP request is built by createDFPAdRequest.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdLoadingListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Holds only static helpers plus an empty AdLoadingListener implementation, so an instance can be
 * passed wherever a do-nothing listener is needed.
 */
public class AdUtils implements AdLoadingListener
{
    /**
     * Single shared slot for the preloaded full-page ad, either a PublisherInterstitialAd or a
     * Facebook InterstitialAd. It is filled only from a load-success callback and reset to null
     * after the ad is shown, so a non-null value means an ad is ready to show.
     */
    private static Object[] interstitialAds = new Object[1]; // PublisherInterstitialAd or InterstitialAd
    public static final int MAX_ADS = 5;
    /**
     * Filled and emptied inside the banner callback in initBannerAdWaterFall, so outside that
     * callback it is empty.
     */
    public static ArrayList<View> objects = new ArrayList<>();

    /**
     * Prefix for the log tags below; the ad source is appended to it, as in "Current Ad: Google
     * ad".
     */
    private static String TAG = "Current Ad: ";

    private View[] adView;

    private static final int MAX_AD_COUNT = 500;

    /**
     * Builds a fresh request on each call, so consent and location are read again for every DFP
     * banner and interstitial load.
     */
    public static PublisherAdRequest createDFPAdRequest(){
        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
        // When privacy settings are available, their rdp flag and US privacy string go into an
        // extras bundle keyed to the AdMob adapter. With no settings, the request carries no
        // extras.
        CCPAHelper.Settings ccpaSettings = CCPAHelper.getSettings();
        if (ccpaSettings != null) {
            int rdp = ccpaSettings.rdpValue;
            String iabUS = ccpaSettings.iabValue;
            Bundle bundle = new Bundle();
            bundle.putInt("rdp", rdp);
            bundle.putString("IABUSPrivacy_String", iabUS); // CCPA
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        // Uses the current fix first and the last known location only when there is none. If both
        // are null, the request is sent without a location.
        Location location = LocationHelper.getLocation();
        if (location == null) {
            location = LocationHelper.getLastKnownLocation(MFApp.getContext());
        }
        if (location != null) {
            adRequestBuilder.setLocation(location);
        }
        return adRequestBuilder.build();
    }

    /**
     * Resolves the banner unit IDs for a section and starts the banner waterfall, handing each
     * loaded view to the container listener. Any exception is printed, and then no ad is
     * requested.
     */
    public static void initBannerAdWaterFall(Context context, SectionHandler.NewsSection sec,
                                             onAdContainerReadyListener adContainerReadyListener, boolean isArticle){
        try{
            AdJSON section_adJSON, global_adJSON;
            if (sec != null && !TextUtils.isEmpty(sec.mBannerAdJson)) {
                section_adJSON = new AdJSON(sec.mBannerAdJson);
            } else {
                section_adJSON = new AdJSON("");
            }
            if (!TextUtils.isEmpty(AppConfig.getBannerAds())) {
                global_adJSON = new AdJSON(AppConfig.getBannerAds());
            } else {
                global_adJSON = new AdJSON("");
            }

            // Each field falls back on its own. For example, if the section JSON gives only a
            // Facebook code and the global JSON gives a sold DFP code, the holder gets the global
            // DFP unit and the section's Facebook placement.
            String dfp1AdUnit = "";
            if (!TextUtils.isEmpty(section_adJSON.getDFPCodeSold())) {
                dfp1AdUnit = section_adJSON.getDFPCodeSold();
            } else {
                dfp1AdUnit = global_adJSON.getDFPCodeSold();
            }
            String dfp2AdUnit = "";
            if (!TextUtils.isEmpty(section_adJSON.getDFPCodeRemnant())) {
                dfp2AdUnit = section_adJSON.getDFPCodeRemnant();
            } else {
                dfp2AdUnit = global_adJSON.getDFPCodeRemnant();
            }

            String fb_placementID = "";
            if (!TextUtils.isEmpty(section_adJSON.getFBAdCode())) {
                fb_placementID = section_adJSON.getFBAdCode();
            } else {
                fb_placementID = global_adJSON.getFBAdCode();
            }

            // Read later as "1" for the large rectangle or "0" for the small banner on phones. An
            // empty value or any other number means the resource default sizes are used.
            String isLarge = "";
            if(!TextUtils.isEmpty(section_adJSON.getSectionInlineLargeSize())){
                isLarge = section_adJSON.getSectionInlineLargeSize();
            }
            else{
                isLarge = global_adJSON.getSectionInlineLargeSize();
            }


            // The same holder travels through every tier, so fallback callbacks can read the next
            // tier's unit without parsing the JSON again.
            AdDataHolder adDataHolder = new AdDataHolder(dfp1AdUnit, dfp2AdUnit, fb_placementID, isLarge);

            // Only DFP and Facebook views are passed on. Any other View type reaches neither the
            // list nor the container listener.
            AdLoadingListener adLoadingListener = new AdLoadingListener() {
                @Override
                public void onAdReady(View adView, AdDataHolder adDataHolder) {
                    if(adView instanceof PublisherAdView) { // DFP
                        objects.add((PublisherAdView)adView);
                        adContainerReadyListener.onAdContainerReady((PublisherAdView)adView);
                    }
                    else if(adView instanceof AdView) { // for Facebook
                        objects.add((AdView) adView);
                        adContainerReadyListener.onAdContainerReady((AdView)adView);
                    }
                    // Runs after the container listener returns, so the list never keeps views
                    // between callbacks.
                    objects.clear();
                }
            };
            startBannerAdWaterfall(context, adDataHolder, adLoadingListener, isArticle);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts at the first tier that has a non-empty ID. For example, with an empty sold unit and a
     * set remnant unit, the DFP remnant unit is loaded, and only its failure callback can go on to
     * Facebook. If all three IDs are empty, nothing loads and the listener is never called.
     */
    public static void startBannerAdWaterfall(Context context, AdDataHolder adDataHolder,
                                              AdLoadingListener loadingListener, Boolean isArticle){
        try {
            if (!TextUtils.isEmpty(adDataHolder.getDFP1DAdUnit())) {
                loadDFP(context, adDataHolder, true, loadingListener, true, isArticle);
            } else if (!TextUtils.isEmpty(adDataHolder.getDFP2DAdUnit())) {
                loadDFP(context, adDataHolder, false, loadingListener, true, isArticle);
            } else if (!TextUtils.isEmpty(adDataHolder.getPlacementID())) {
                loadFBAd(context, adDataHolder, loadingListener, true, isArticle);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates and returns the DFP banner view at once; the ad itself arrives asynchronously.
     * isDFP1or2 true selects the sold unit and false the remnant unit. With setAdListener false no
     * callbacks are attached, so there is no fallback and no onAdReady, and the caller must handle
     * the returned view itself.
     */
    public static PublisherAdView loadDFP(Context context, AdDataHolder adDataHolder,
                                          boolean isDFP1or2, AdLoadingListener adLoadingListener, boolean setAdListener,
                                          Boolean isArticle){
        PublisherAdView adView = new PublisherAdView(context);
        try {
            // Landscape matters only on tablets when the context is the story view activity, where
            // the ad drops to 320x50.
            boolean isLandscape = false;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                isLandscape = true;
            }
            // The unit is chosen by the flag alone. The callers only pass true or false after
            // checking that the matching ID is non-empty.
            if(isDFP1or2) {
                adView.setAdUnitId(adDataHolder.getDFP1DAdUnit());
            }
            else{
                adView.setAdUnitId(adDataHolder.getDFP2DAdUnit());
            }

            // Size is picked by device class: phones get 320x50 in articles or a size driven by
            // mIsLarge elsewhere, 7-inch tablets 468x60, and larger tablets 728x90, with the
            // landscape story-view exceptions.
            if (MFApp.isPhone()) {
                if(isArticle){
                    adView.setAdSizes(new AdSize(320, 50));
                }
                else {
                    int width = 0, height = 0;
                    // A non-numeric mIsLarge makes parseInt throw. The catch below then treats
                    // this as a failed load and moves to the next tier.
                    if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
                        width = 300;
                        height = 250;
                    } else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
                        width = 320;
                        height = 50;
                    } else {
                        width = context.getResources().getInteger(R.integer.banner_ad_width);
                        height = context.getResources().getInteger(R.integer.banner_ad_height);
                    }
                    // Both resource integers set to 0 mean no fixed size, so several sizes are
                    // offered and the server may fill any of them. For example, "1" gives 300x250,
                    // while an empty value with zero resources gives the six-size list.
                    if (height == 0 && width == 0) // default value, so add multiple banner ad sizes.
                    {
                        adView.setAdSizes(new AdSize(320, 40), new AdSize(320, 50), new AdSize(320, 100),
                                new AdSize(330, 250), new AdSize(336, 280), new AdSize(300, 250));
                    } else {
                        adView.setAdSizes(new AdSize(width, height));
                    }
                }
            } else if (MFApp.is7InchTab()) {
                // The density check below only writes log lines. The 7-inch size is 468x60
                // whatever the screen width.
                if(context instanceof StoryViewActivity && isLandscape) {
                    adView.setAdSizes(new AdSize(320, 50));
                }
                else {

                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    Utils.log("Density: " + dm.density + " - ht: " + dm.heightPixels + " wd: " + dm.widthPixels);
                    if (dm.density * 600 > dm.widthPixels) {
                        Utils.log("Using phone banner ad. 900x90 doesn't fit here");
                    }
                    adView.setAdSizes(new AdSize(468, 60));
                }
            } else {
                if(context instanceof StoryViewActivity && isLandscape) {
                    adView.setAdSizes(new AdSize(320, 50));
                }
                else {
                    adView.setAdSizes(new AdSize(728, 90));
                }
            }
            // Keeping the request as the view's tag lets code that receives the view read back the
            // request used to load it.
            PublisherAdRequest adRequest = createDFPAdRequest();
            adView.loadAd(adRequest);
            adView.setTag(adRequest);
            // The listener is attached after loadAd; loading is asynchronous, so the callbacks
            // still report this request's result.
            if(setAdListener) {

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {

                        // Sold failed: try remnant if it is set, otherwise Facebook if set.
                        // Remnant failed: only Facebook is left. Each fallback builds a new view,
                        // and the failed one is dropped.
                        if(isDFP1or2){
                           Log.w(TAG + "Google ad", "Google ad 1 failed.");
                            if (!TextUtils.isEmpty(adDataHolder.getDFP2DAdUnit()))
                            {
                                loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
                            }
                            else if (!TextUtils.isEmpty(adDataHolder.getPlacementID()))
                            {
                                loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                            }

                        }
                        else{
                            Log.w(TAG + "Google ad", "Google ad 2 failed.");
                            if (!TextUtils.isEmpty(adDataHolder.getPlacementID()))
                            {
                                loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                            }
                        }
                    }

                    @Override
                    public void onAdLoaded() {

                        if(isDFP1or2){
                            Log.w(TAG + "Google ad", "Google ad 1 loaded.");
                        }
                        else {

                            Log.w(TAG + "Google ad", "Google ad 2 loaded.");
                        }
                        // The same listener is passed down every tier, so the caller gets
                        // onAdReady from whichever tier loads first.
                        if (adLoadingListener != null)
                            adLoadingListener.onAdReady(adView, adDataHolder);
                    }

                    @Override
                    public void onAdOpened() {
                        Analytics.logEvent("Advertisement Tapped", "Selection",
                                "Banner");
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                .add(FBAnalytics.Param.AD_TYPE, "Banner")
                                .add(FBAnalytics.Param.AD_PROVIDER, "DFP").build());
                        super.onAdOpened();
                    }
                });
            }

        }
        catch (Exception ex)
        {
            // Mirrors the failure callback, so an exception while configuring the view, such as a
            // bad size value, still moves on to the next tier. The view returned below is then one
            // whose load may never have been started.
            ex.printStackTrace();
            if(isDFP1or2){
                Log.w(TAG + "Google ad", "Google ad 1 failed.");
                if (!TextUtils.isEmpty(adDataHolder.getDFP2DAdUnit()))
                {
                    loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
                }
                else if (!TextUtils.isEmpty(adDataHolder.getPlacementID()))
                {
                    loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                }

            }
            else{
                Log.w(TAG + "Google ad", "Google ad 2 failed.");
                if (!TextUtils.isEmpty(adDataHolder.getPlacementID()))
                {
                    loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                }
            }
        }
        return adView;
    }

    /**
     * Builds a Facebook banner for the current device class and returns it, or returns null when
     * no size applies. It is the last tier, so errors are only logged and no further source is
     * tried.
     */
    public static com.facebook.ads.AdView loadFBAd(Context context, AdDataHolder adDataHolder,
                                             AdLoadingListener adLoadingListener, boolean setAdListener,
                                             boolean isArticle){
        boolean isLandscape = false;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape = true;
        }
        com.facebook.ads.AdView facebookAd = null;
        com.facebook.ads.AdSize fbBannerSize = null;
        if(MFApp.isPhone())
        {
            if(isArticle){
                fbBannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
            }
            else {
                // On phones outside articles only "1" or "0" give a size. An empty, other or
                // non-numeric value leaves the size null, so no view is built and the listener is
                // never called.
                try {
                    if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
                        fbBannerSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
                    } else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
                        fbBannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(MFApp.is7InchTab())
        {
            if(context instanceof StoryViewActivity && isLandscape) {
                fbBannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
            }
            else {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                Utils.log("Density: " + dm.density + " - ht: " + dm.heightPixels + " wd: " + dm.widthPixels);
                if (dm.density * 600 > dm.widthPixels) {
                    Utils.log("Using phone banner ad. 900x90 doesn't fit here");
                }
                fbBannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
            }
        }
        else { // Tablet
            if(context instanceof StoryViewActivity && isLandscape) {
                fbBannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
            }
            else {
                fbBannerSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
            }
        }
        // A null size means this tier is skipped entirely and the method returns null.
        if (fbBannerSize != null)
        {
            facebookAd = new com.facebook.ads.AdView(context, adDataHolder.getPlacementID(), fbBannerSize);

            // Without a listener the view is created but never loaded; the caller has to load it.
            if (setAdListener) {
                try {
                    // The callback receives the Ad interface, so the concrete view is kept here to
                    // hand the caller a displayable View.
                    final com.facebook.ads.AdView adView = facebookAd;
                    facebookAd.loadAd(facebookAd.buildLoadAdConfig()
                            .withAdListener(new com.facebook.ads.AdListener() {

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                    // End of the banner waterfall: the failure is logged and
                                    // nothing else is tried.
                                    Log.w(TAG + "FBBannerAd:", "FB banner ad not loaded." + adError.getErrorMessage());
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    Log.w(TAG + "FBBannerAd:", "FB banner ad loaded.");
                                    if (adLoadingListener != null)
                                        adLoadingListener.onAdReady(adView, adDataHolder);
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                    Analytics.logEvent("Advertisement Tapped", "Selection",
                                            "Banner");
                                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                            .add(FBAnalytics.Param.AD_TYPE, "Banner")
                                            .add(FBAnalytics.Param.AD_PROVIDER, "Facebook").build());
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {

                                }
                            })
                            .build());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        return facebookAd;
    }

    ////////////////////// Full page ad //////////////////////
    public static void showFullPageAdIfRequired(Activity activity, SectionHandler.NewsSection sec)
    {
        // Counts one story view per call and shows the preloaded full-page ad once the count
        // reaches the section's frequency. Nothing happens unless the section has its own
        // interstitial JSON.
        try {
            if (sec != null && !TextUtils.isEmpty(sec.mInterstitialAdJson))
            {
                String section_ad_json = sec.mInterstitialAdJson;

                int app_content_freq; // show after how many app contents
                try {
                    // A missing key gives an empty string, and invalid JSON or a non-numeric value
                    // throws; both fall back to the app-wide photos-per-ad setting.
                    String freq = new JSONObject(section_ad_json).optString("app_content_freq");
                    if (!TextUtils.isEmpty(freq)) {
                        app_content_freq = Integer.parseInt(freq);
                    } else {
                        app_content_freq = AppConfig.getPhotosPerAd();
                    }
                } catch (Exception e) {
                    app_content_freq = AppConfig.getPhotosPerAd();
                }

                // A frequency of zero or less turns counting off, so the stored count is left
                // unchanged.
                if (app_content_freq > 0) {
                    UserPrefs userPrefs = new UserPrefs(activity);

                    // Each call counts as one more viewed story.
                    int storyViewCount = userPrefs.getStoryViewCount() + 1;

                    // Example with frequency 3 and a stored count of 1: the count becomes 2 and is
                    // saved. The next call gives 3, and the ad is shown if one is ready. If the
                    // slot is empty, the count is still saved and keeps rising (4, 5, ...), so the
                    // first call after an ad arrives shows it.
                    if (storyViewCount >= app_content_freq && interstitialAds != null && interstitialAds[0] != null) {
                        if (interstitialAds[0] instanceof PublisherInterstitialAd) {
                            // Returning here skips saving, so the stored count stays one below the
                            // computed value and the next call checks readiness again.
                            if (((PublisherInterstitialAd) interstitialAds[0]).isLoaded())
                                ((PublisherInterstitialAd) interstitialAds[0]).show();
                            else
                                return; // don't remove it, don't set the storyViewCount to zero.
                        } else if (interstitialAds[0] instanceof InterstitialAd) {
                            ((InterstitialAd) interstitialAds[0]).show();
                        }
                        // Clearing the slot lets startInterstitialAdWaterfall preload a new ad on
                        // its next call.
                        interstitialAds[0] = null; // remove it (DFP / remnant / FB)
                        storyViewCount = 0;
                    }
                    // Saves either the incremented count or 0 after a show.
                    userPrefs.setStoryViewCount(storyViewCount);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Preloads one full-page ad into the shared slot, using the same section-then-global field
     * resolution as banners but without a size field.
     */
    public static void startInterstitialAdWaterfall(final Context context, SectionHandler.NewsSection sec)
    {
        try
        {
            // The slot is filled only when a load completes, so this check skips work only once an
            // ad is ready, not while a load is still running.
            if(interstitialAds[0] != null)
                return;
            AdJSON section_adJSON, global_adJSON;
            if (sec != null && !TextUtils.isEmpty(sec.mInterstitialAdJson)) {
                section_adJSON = new AdJSON(sec.mInterstitialAdJson);
            } else {
                section_adJSON = new AdJSON("");
            }
            if (!TextUtils.isEmpty(AppConfig.getInterstitialAds())) {
                global_adJSON = new AdJSON(AppConfig.getInterstitialAds());
            } else {
                global_adJSON = new AdJSON("");
            }

            String dfp1AdUnit = "";
            if (!TextUtils.isEmpty(section_adJSON.getDFPCodeSold())) {
                dfp1AdUnit = section_adJSON.getDFPCodeSold();
            } else {
                dfp1AdUnit = global_adJSON.getDFPCodeSold();
            }
            String dfp2AdUnit = "";
            if (!TextUtils.isEmpty(section_adJSON.getDFPCodeRemnant())) {
                dfp2AdUnit = section_adJSON.getDFPCodeRemnant();
            } else {
                dfp2AdUnit = global_adJSON.getDFPCodeRemnant();
            }

            String fb_placementID = "";
            if (!TextUtils.isEmpty(section_adJSON.getFBAdCode())) {
                fb_placementID = section_adJSON.getFBAdCode();
            } else {
                fb_placementID = global_adJSON.getFBAdCode();
            }

           AdDataHolder adDataHolder = new AdDataHolder(dfp1AdUnit, dfp2AdUnit, fb_placementID, "");

                // Starts at the sold unit when set, else the remnant unit. Otherwise it goes
                // straight to Facebook, even if the placement ID is empty.
                if(!TextUtils.isEmpty(dfp1AdUnit)) {
                    loadDFPInterstitial(context, adDataHolder, true);
                }
                else if(!TextUtils.isEmpty(dfp2AdUnit)){
                    loadDFPInterstitial(context, adDataHolder, false);
                }
                else {
                    loadFBIntersitial(context, adDataHolder);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
    }

    /**
     * Loads one DFP interstitial and, on success, stores it in the shared slot for
     * showFullPageAdIfRequired. DFP1or2 true selects the sold unit.
     */
    private static void loadDFPInterstitial(final Context context, AdDataHolder adDataHolder, boolean DFP1or2)
    {
        final PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(context);
        if(DFP1or2) {
            interstitialAd.setAdUnitId(adDataHolder.getDFP1DAdUnit());
        }
        else{
            interstitialAd.setAdUnitId(adDataHolder.getDFP2DAdUnit());
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A sold failure always tries the remnant unit next, whatever it holds, and a
                // remnant failure always goes on to Facebook.
                if (DFP1or2) {
                    Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
                    loadDFPInterstitial(context, adDataHolder, false);
                }
                else
                {
                    Log.w(TAG + "Google Interstitial Ad", "Google ad 2 failed.");
                    loadFBIntersitial(context, adDataHolder);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(DFP1or2)
                    Log.w(TAG + "Google Interstitial Ad", "Google ad 1 loaded.");
                else
                    Log.w(TAG + "Google Interstitial Ad", "Google ad 2 loaded.");
                // Publishing to the slot only here keeps the readiness check in
                // showFullPageAdIfRequired meaningful for the DFP case.
                interstitialAds[0] = interstitialAd;
            }

            @Override
            public void onAdOpened() {
                Analytics.logEvent("Advertisement Tapped", "Selection",
                        "Full Page");
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                        .add(FBAnalytics.Param.AD_TYPE, "Full Page")
                        .add(FBAnalytics.Param.AD_PROVIDER, "DFP").build());
                super.onAdOpened();
            }
        });
        // Each attempt gets a fresh request with current privacy extras and location.
        interstitialAd.loadAd(AdUtils.createDFPAdRequest());
    }

    /**
     * Final interstitial tier: a Facebook full-page ad is stored in the shared slot only after it
     * loads, so showFullPageAdIfRequired shows it without a separate readiness check.
     */
    private static void loadFBIntersitial(final Context context, final AdDataHolder adDataHolder){
        final InterstitialAd interstitialAd = new InterstitialAd(context, adDataHolder.getPlacementID());

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                // Do nothing
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            // No further source follows, so after an error the slot stays empty until the
            // waterfall is started again.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.w(TAG+"Facebook Interstitial", "Facebook ad failed: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.w(TAG+"Facebook Interstitial", "Facebook ad loaded.");
                // Overwrites whatever the slot holds, which is null unless another load finished
                // first.
                interstitialAds[0] = interstitialAd;
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Analytics.logEvent("Advertisement Tapped", "Selection",
                        "Full Page");
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                        .add(FBAnalytics.Param.AD_TYPE, "Full Page")
                        .add(FBAnalytics.Param.AD_PROVIDER, "Facebook").build());
            }
        };

        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(listener)
                        .build());
    }

    ////////////////////// End of full page ad /////////////

    public static Stack<Integer> getAdPositions(int startPos, int steps, int numAdsPerLoad)
    {
        // Builds ad positions as an arithmetic series starting at startPos. For example, startPos
        // 3, steps 5, numAdsPerLoad 2 pushes 3, 8, 13, so pops return 13, 8, 3. The stack always
        // holds numAdsPerLoad + 1 entries, and just startPos when numAdsPerLoad is zero or less.
        Stack<Integer> stack = new Stack<>();
        stack.push(startPos);
        for (int i = 0; i < numAdsPerLoad; i++) {
            stack.push(stack.lastElement() + steps);
        }
        return stack;
    }

    /**
     * Deliberately empty; instances of this class ignore ad-ready events.
     */
    @Override
    public void onAdReady(View adView, AdDataHolder adDataHolder) {

    }

    /**
     * Parses one ad JSON object into four strings. Every field stays an empty string when the
     * input is empty or invalid, and each missing key yields an empty string, so callers only ever
     * test for emptiness.
     */
    private static class AdJSON {
        private String sDFPCodeSold = "";
        private String sDFPCodeRemnant = "";
        private String sFBAdCode = "";
        private String sSectionInlineLargeSize = "";

        public AdJSON(String json)
        {
            try {
                // An empty input skips parsing, which is how the section and global fallbacks
                // represent "no config".
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    // Sold and remnant DFP codes become tiers 1 and 2; the Facebook inline
                    // placement ID is tier 3.
                    sDFPCodeSold = jsonObject.optString("dfp_code_sold");
                    sDFPCodeRemnant = jsonObject.optString("dfp_code_remnant");
                    sFBAdCode = jsonObject.optString("fb_android_section_inline_pid");
                    sSectionInlineLargeSize = jsonObject.optString("section_inline_large_size");
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        public String getDFPCodeSold()
        {
            return sDFPCodeSold;
        }
        public String getDFPCodeRemnant()
        {
            return sDFPCodeRemnant;
        }
        public String getFBAdCode()
        {
            return sFBAdCode;
        }
        public String getSectionInlineLargeSize() { return sSectionInlineLargeSize; }
    }

    /**
     * Carries the resolved IDs of one waterfall run: tier 1 and tier 2 DFP units, the Facebook
     * placement, and the size flag. The outer class reads mIsLarge directly instead of through
     * getLarge.
     */
    public static class AdDataHolder{
        private String mDFP1DAdUnit;
        private String mDFP2DAdUnit;
        private String mPlacementID;
        /**
         * Kept as a string; loadDFP and loadFBAd parse it to an int only when it is non-empty.
         */
        private String mIsLarge;

        public AdDataHolder(String DFP1DAdUnit, String DFP2DAdUnit, String PlacementID, String IsLarge)
        {
            mDFP1DAdUnit = DFP1DAdUnit;
            mDFP2DAdUnit = DFP2DAdUnit;
            mPlacementID = PlacementID;
            mIsLarge = IsLarge;

        }

        public String getDFP1DAdUnit() {
            return mDFP1DAdUnit;
        }

        public void setDFP1DAdUnit(String DFPDAdUnit) {
            this.mDFP1DAdUnit = DFPDAdUnit;
        }

        public String getDFP2DAdUnit() {
            return mDFP2DAdUnit;
        }

        public void setDFP2DAdUnit(String DFPDAdUnit) {
            this.mDFP2DAdUnit = DFPDAdUnit;
        }

        public String getPlacementID() {
            return mPlacementID;
        }

        public void setPlacementID(String PlacementID) {
            this.mPlacementID = PlacementID;
        }

        public String getLarge() {
            return mIsLarge;
        }

        public void setLarge(String IsLarge) {
            this.mIsLarge = IsLarge;
        }
    }
}
