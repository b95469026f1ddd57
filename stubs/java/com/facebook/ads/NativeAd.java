// Stand-in for the Facebook Audience Network SDK 6.x (com.facebook.android:audience-network-sdk; only
// up to 5.8.0 is served, without the buildLoadAdConfig() API the app calls). Ads are a remote service
// that is not rebuilt: every ad request ends in onError (no fill), a normal outcome for the app.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
    }

    public NativeLoadConfigBuilder buildLoadAdConfig() {
        return new NativeLoadConfigBuilder();
    }

    public void loadAd(NativeLoadConfig config) {
        AdError.noFill(this, config.listener);
    }

    /** No ad is ever loaded, so there is no ad text. */
    public String getAdvertiserName() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public static class NativeLoadConfig {
        private final NativeAdListener listener;

        NativeLoadConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public static class NativeLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        public NativeLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadConfig build() {
            return new NativeLoadConfig(listener);
        }
    }
}
