// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** The native ad layout's root: it keeps the views it is given and the ad. */
public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView;
    private View imageView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAd = ad;
    }
}
