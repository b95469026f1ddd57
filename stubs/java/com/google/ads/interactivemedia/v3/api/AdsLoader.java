/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
    void requestAds(AdsRequest request);

    String requestStream(StreamRequest request);

    void addAdsLoadedListener(AdsLoadedListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void release();

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
