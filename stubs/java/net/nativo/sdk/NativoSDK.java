// Stand-in for the Nativo SDK (vendor repository only, not served). Sponsored-content ads are a remote
// service that is not rebuilt: no ad is ever placed, and no landing page or cached ad exists.
package net.nativo.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface;
import net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface;
import net.nativo.sdk.ntvcore.NtvSectionAdapter;

import java.util.Map;

public class NativoSDK {
    private static final NativoSDK INSTANCE = new NativoSDK();

    public static NativoSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void enableErrorReporting(boolean enable) {
    }

    public void registerNativeAd(NtvNativeAdInterface nativeAd) {
    }

    public void registerLandingPage(NtvLandingPageInterface landingPage) {
    }

    /** There is never an ad to show: the landing page stays empty. */
    public void initLandingPage(View view, String sectionUrl, int containerHash, int campaignId, Class<?> landingPageClass) {
    }

    /** No ad is ever available, so none is placed. */
    public boolean placeAdInView(View view, ViewGroup container, String sectionUrl, int index,
                                 NtvSectionAdapter adapter, Map<String, String> targeting) {
        return false;
    }
}
