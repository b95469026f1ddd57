// Stand-in for the Facebook Audience Network SDK 6.x (com.facebook.android:audience-network-sdk; only
// up to 5.8.0 is served, without the buildLoadAdConfig() API the app calls). Ads are a remote service
// that is not rebuilt: every ad request ends in onError (no fill), a normal outcome for the app.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
