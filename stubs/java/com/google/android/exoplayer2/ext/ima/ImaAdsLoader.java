/*
 * Plain stand-in for the ExoPlayer IMA extension's ImaAdsLoader (extension-ima is not served, and the IMA SDK
 * needs a WebView that the JVM host lacks). It reads the VAST document at the ad tag and hands ExoPlayer one
 * preroll ad group playing the URI of its first MediaFile; once the player leaves the ad, the ad counts as played.
 * A VAST that cannot be read or names no media file is reported as an ad load error, and the content plays alone.
 * As IMA's media load timeout does, an ad that has not started playing within 8 seconds of play being asked fails
 * and the content goes on (a player waiting for content that cannot load never starts a short ad).
 * No tracking, clicks, skipping, wrappers or companion ads.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.w3c.dom.Element;

import stubs.Vast;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private static final long MEDIA_LOAD_TIMEOUT_MS = 8000;
    private final Uri adTagUri;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Player player;
    private Player listenedPlayer;
    private EventListener eventListener;
    private AdPlaybackState adPlaybackState;
    private boolean adStarted;

    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPositionDiscontinuity(int reason) {
            // The preroll comes before any content, so a position outside an ad means it is over.
            if (adPlaybackState != null && adPlaybackState.adGroupCount > 0 && listenedPlayer != null
                    && !listenedPlayer.isPlayingAd()
                    && adPlaybackState.adGroups[0].states[0] == AdPlaybackState.AD_STATE_AVAILABLE) {
                update(adPlaybackState.withPlayedAd(0, 0));
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            adStarted |= isPlaying && listenedPlayer != null && listenedPlayer.isPlayingAd();
        }
    };

    private final Runnable mediaLoadTimeout = new Runnable() {
        @Override
        public void run() {
            if (adStarted || adPlaybackState == null || adPlaybackState.adGroupCount == 0
                    || adPlaybackState.adGroups[0].states[0] != AdPlaybackState.AD_STATE_AVAILABLE) {
                return;
            }
            if (listenedPlayer != null && !listenedPlayer.getPlayWhenReady()) {
                // the time counts only while the player is asked to play
                mainHandler.postDelayed(this, MEDIA_LOAD_TIMEOUT_MS);
            } else {
                update(adPlaybackState.withAdLoadError(0, 0));
            }
        }
    };

    public ImaAdsLoader(Context context, Uri adTagUri) {
        this.adTagUri = adTagUri;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        mainHandler.removeCallbacks(mediaLoadTimeout);
        stopListening();
        eventListener = null;
        adPlaybackState = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        stopListening();
        if (player != null) {
            listenedPlayer = player;
            listenedPlayer.addListener(playerListener);
        }
        if (adPlaybackState != null) {
            // A new player of the same ad tag keeps what was played.
            eventListener.onAdPlaybackState(adPlaybackState);
            return;
        }
        new Thread(() -> {
            String mediaFile = null;
            Exception error = null;
            try {
                Element file = Vast.firstMediaFile(adTagUri.toString());
                if (file != null) {
                    mediaFile = file.getTextContent().trim();
                } else {
                    error = new IOException("No media file in the VAST document at " + adTagUri);
                }
            } catch (Exception e) {
                error = e;
            }
            String uri = mediaFile;
            Exception loadError = error;
            mainHandler.post(() -> {
                if (this.eventListener != eventListener) {
                    return;
                }
                if (uri == null) {
                    update(new AdPlaybackState(adsId));
                    eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(loadError), adTagDataSpec);
                } else {
                    update(new AdPlaybackState(adsId, 0).withAdCount(0, 1).withAdUri(0, 0, Uri.parse(uri)));
                    mainHandler.postDelayed(mediaLoadTimeout, MEDIA_LOAD_TIMEOUT_MS);
                }
            });
        }).start();
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        stopListening();
        this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
        if (adPlaybackState != null) {
            update(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
        }
    }

    private void update(AdPlaybackState state) {
        adPlaybackState = state;
        if (eventListener != null) {
            eventListener.onAdPlaybackState(state);
        }
    }

    private void stopListening() {
        if (listenedPlayer != null) {
            listenedPlayer.removeListener(playerListener);
            listenedPlayer = null;
        }
    }
}
