/* Part of the plain stand-in for the IMA SDK: see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    /** The manager of a VAST ad request's ads; null for a stream request. */
    AdsManager getAdsManager();

    /** The manager of a stream request's stream; null for an ads request. */
    StreamManager getStreamManager();
}
