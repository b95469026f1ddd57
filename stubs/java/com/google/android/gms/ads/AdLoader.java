// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/** Loads a native ad for a unit: no fill, or an empty UnifiedNativeAd when a test let the unit fill. */
public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        AdFill.answer(builder.adUnitId, request, builder.listener, () -> {
            if (builder.nativeListener != null) {
                builder.nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad of " + builder.adUnitId));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener) {
            this.nativeListener = nativeListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
