// Stand-in for Google Mobile Ads 19.x (play-services-ads). The served library loads here, but without the Play
// services app its requests never come back, so the app's ad waterfalls could not run. Ads are a remote service
// that is not rebuilt: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered on the main thread,
// unless a test's own call (AdFill.fillForTest) lets an ad unit fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/** An Ad Manager interstitial: loaded only when a test let its unit fill; show() opens and closes it. */
public final class PublisherInterstitialAd {
    private final AdView request;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        request = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        request.setAdUnitId(adUnitId);
    }

    public String getAdUnitId() {
        return request.getAdUnitId();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        loading = true;
        request.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(errorCode);
                }
            }
        });
        request.loadAd(adRequest);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("Ads", "show " + getAdUnitId());
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
