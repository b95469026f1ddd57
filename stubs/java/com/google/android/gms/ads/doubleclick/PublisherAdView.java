// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdView;

/** An Ad Manager banner: the stand-in's banner view. */
public final class PublisherAdView extends AdView {
    public PublisherAdView(Context context) {
        super(context);
    }
}
