/*
 * Tests the ad rules by running AdUtils and ForegroundAd against the test fill switch
 * AdFill.fillForTest and reading the resulting ad-service steps back from ShadowLog through
 * steps(). Each waterfall or load is followed by idling the main looper so that its callbacks and
 * log lines land before the checks. State is shared through statics: the fill target, UserPrefs'
 * story count, AppConfig and the ForegroundAd singleton. The After hook clears the fill, and the
 * foreground test resets the singleton itself.
 */
package com.calvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The ad rules: the banner waterfall's order and fallbacks, the interstitial frequency, CCPA flags. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {
    /**
     * One plain activity per test serves as the context for every ad call.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void noFill() {
        // Clears the filled ad unit so a fill set in one test cannot reach the next.
        AdFill.fillForTest(null);
    }

    /** The ad service's answers and the app's last waterfall step (a Facebook error), in order. */
    private static List<String> steps() {
        // Keeps lines tagged Ads with their trailing extras text cut off, so the same request
        // compares equal whatever its extras, and prefixes Facebook banner lines with "facebook:
        // ".
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Ads")) {
                steps.add(item.msg.replaceFirst(", extras .*", ""));
            } else if (item.tag.endsWith("FBBannerAd:")) {
                steps.add("facebook: " + item.msg);
            }
        }
        return steps;
    }

    private List<View> runWaterfall(String sold, String remnant, String facebook) {
        // Collects each view the waterfall hands to its ready callback, so an empty list means
        // nothing filled.
        List<View> ready = new ArrayList<>();
        AdUtils.startBannerAdWaterfall(activity, new AdUtils.AdDataHolder(sold, remnant, facebook, "0"),
                (adView, holder) -> ready.add(adView), false);
        shadowOf(Looper.getMainLooper()).idle();
        return ready;
    }

    @Test
    public void bannerWaterfallGoesSoldRemnantFacebookAndStopsAtTheFirstFill() {
        // With no fill, all three sources are tried in order: sold, remnant, then Facebook.
        assertEquals(0, runWaterfall("/1/sold", "/1/remnant", "fb1").size());
        assertEquals("[request /1/sold: no fill, request /1/remnant: no fill, facebook: FB banner ad not loaded.No fill]",
                steps().toString());

        ShadowLog.clear();
        // Empty sold and Facebook ids are skipped, so only the remnant unit is requested.
        assertEquals(0, runWaterfall("", "/2/remnant", "").size());
        assertEquals("[request /2/remnant: no fill]", steps().toString());

        ShadowLog.clear();
        // Filling the sold unit stops the waterfall after its first request.
        AdFill.fillForTest("/3/sold");
        List<View> ready = runWaterfall("/3/sold", "/3/remnant", "fb3");
        assertEquals("/3/sold", ((PublisherAdView) ready.get(0)).getAdUnitId());
        assertEquals("[request /3/sold: filled]", steps().toString());
    }

    @Test
    public void interstitialShowsAfterEveryNthStoryOnceOneIsLoaded() {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        // Frequency 2 means an ad is due once the story count reaches 2.
        section.mInterstitialAdJson = "{\"dfp_code_sold\": \"/4/full\", \"app_content_freq\": \"2\"}";
        AdUtils.showFullPageAdIfRequired(activity, section);
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(2, UserPrefs.getStoryViewCount()); // nothing loaded yet: the count goes on

        // Once an ad is loaded, the count of 2 triggers a show and resets to 0; after a reload,
        // the next story raises it to 1 (no show), and the one after that shows again.
        AdFill.fillForTest("/4/full");
        AdUtils.startInterstitialAdWaterfall(activity, section);
        shadowOf(Looper.getMainLooper()).idle();
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(0, UserPrefs.getStoryViewCount());

        AdUtils.startInterstitialAdWaterfall(activity, section);
        shadowOf(Looper.getMainLooper()).idle();
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals(1, UserPrefs.getStoryViewCount());
        AdUtils.showFullPageAdIfRequired(activity, section);
        assertEquals("[request /4/full: filled, show /4/full, request /4/full: filled, show /4/full]", steps().toString());
    }

    @Test
    public void adRequestsCarryTheReadersCcpaChoice() throws Exception {
        // A non-empty ccpa block with display set yields AdMob extras: rdp 0 before the reader
        // opts out, 1 after, each with its own privacy string.
        AppConfig.readFromJson(new JSONObject().put("ccpa", "{\"ccpa_display\": \"1\"}"));
        Bundle optedIn = AdUtils.createDFPAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals(0, optedIn.getInt("rdp"));
        assertEquals("1YNN", optedIn.getString("IABUSPrivacy_String"));

        CCPAHelper.setOptInPrefs(true);
        Bundle optedOut = AdUtils.createDFPAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals(1, optedOut.getInt("rdp"));
        assertEquals("1YYN", optedOut.getString("IABUSPrivacy_String"));

        // An empty ccpa value leaves the request without any AdMob extras bundle.
        AppConfig.readFromJson(new JSONObject().put("ccpa", ""));
        assertNull(AdUtils.createDFPAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void foregroundAdShowsOnReturnAtMostOncePerInterval() throws Exception {
        // Clears the static singleton through reflection so that initForegroundAd starts from a
        // fresh instance.
        Field instance = ForegroundAd.class.getDeclaredField("foregroundAd");
        instance.setAccessible(true);
        instance.set(null, null); // as in a new process
        // The interval here is 30 and the foreground ad unit is the one filled below.
        AppConfig.readFromJson(new JSONObject().put("interstitial_ads",
                "{\"app_foreground_freq\": \"30\", \"dfp_app_foreground_code\": \"/5/foreground\"}"));
        AdFill.fillForTest("/5/foreground");
        ForegroundAd.getInstance(activity).initForegroundAd(activity);
        shadowOf(Looper.getMainLooper()).idle();

        ForegroundAd.getInstance(activity).showForegroundAd(activity, false);
        shadowOf(Looper.getMainLooper()).idle(); // the next one loads at once
        // The log shows a single show followed by a reload, so this second return within the
        // interval must not show the ad.
        ForegroundAd.getInstance(activity).showForegroundAd(activity, false); // back again within 30 minutes

        assertEquals("[request /5/foreground: filled, show /5/foreground, request /5/foreground: filled]",
                steps().toString());
    }
}
