/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public interface StreamManager {
    void init();

    void destroy();

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    double getStreamTimeForContentTime(double contentTime);

    double getContentTimeForStreamTime(double streamTime);
}
