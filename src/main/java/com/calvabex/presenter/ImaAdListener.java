package com.calvabex.presenter;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

/**
 * Receives the IMA audio preroll: an audio ad or a video ad to play, or an ad error.
 */
public interface ImaAdListener {
    void playAudioAd(AdMediaInfo adMediaInfo);
    void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl);
    void onAdError(AdErrorEvent adErrorEvent);
}
