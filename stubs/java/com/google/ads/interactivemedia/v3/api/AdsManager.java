/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void init();

    void start();

    void destroy();

    Ad getCurrentAd();

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);
}
