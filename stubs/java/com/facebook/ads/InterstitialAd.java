// Stand-in for the Facebook Audience Network SDK 6.x (com.facebook.android:audience-network-sdk; only
// up to 5.8.0 is served, without the buildLoadAdConfig() API the app calls). Ads are a remote service
// that is not rebuilt: every ad request ends in onError (no fill), a normal outcome for the app.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadConfig config) {
        AdError.noFill(this, config.listener);
    }

    /** Nothing is ever loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    public static class InterstitialLoadConfig {
        private final InterstitialAdListener listener;

        InterstitialLoadConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static class InterstitialLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadConfig build() {
            return new InterstitialLoadConfig(listener);
        }
    }
}
