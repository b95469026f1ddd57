/*
 * Chooses between an IMA DAI stream and a plain fallback stream for one WhizVideoPlayer, and
 * bridges IMA's VideoStreamPlayer to that player. requestAndPlayAds either plays the fallback at
 * once or builds an AdsLoader whose stream request, once loaded, yields a StreamManager. After
 * init(), IMA starts the stitched stream through the bridge's loadUrl. Any loader or
 * stream-manager error drops to playFallback. The StreamManager, when present, converts between
 * stream time and content time for the starting seek and for getContentTime. release() tears down
 * the manager, the loader and the registered callbacks.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a video through IMA dynamic ad insertion when it has a DAI asset key: IMA gives the
 * stream with its ads stitched in, and positions are told in content time (without the ads).
 * A video without a key, or one whose stream request fails, plays the fallback URL (with the
 * player's own preroll).
 */
public class VideoAdsWrapper {

    public interface Logger {
        void log(String message);
    }

    private final Activity mActivity;
    private final WhizVideoPlayer mVideoPlayer;
    private final ViewGroup mAdUiContainer;
    /**
     * Filled by IMA through addCallback; every ID3 text the player reports is forwarded to each
     * entry.
     */
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> mPlayerCallbacks = new ArrayList<>();
    private String mFallbackUrl;
    private Logger mLogger;
    private AdsLoader mAdsLoader;
    private StreamManager mStreamManager;

    public VideoAdsWrapper(Activity activity, WhizVideoPlayer videoPlayer, ViewGroup adUiContainer) {
        mActivity = activity;
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
        // ID3 text in the stream carries IMA's ad timing.
        mVideoPlayer.setWhizVideoPlayerCallback(new WhizVideoPlayer.WhizVideoPlayerCallback() {
            @Override
            public void onSeek(int windowIndex, long positionMs) {
                // Seeks from the player callback go straight back to the player with their window
                // index.
                mVideoPlayer.seekTo(windowIndex, positionMs);
            }

            @Override
            public void onUserTextReceived(String text) {
                for (VideoStreamPlayer.VideoStreamPlayerCallback callback : mPlayerCallbacks) {
                    callback.onUserTextReceived(text);
                }
            }
        });
    }

    public void setFallbackUrl(String fallbackUrl) {
        mFallbackUrl = fallbackUrl;
    }

    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    private void log(String message) {
        if (mLogger != null) {
            mLogger.log(message);
        }
    }

    /**
     * contentPositionMs is the resume point in content time; 0 or below starts from the beginning.
     */
    public void requestAndPlayAds(String assetKey, String apiKey, long contentPositionMs) {
        if (TextUtils.isEmpty(assetKey)) {
            playFallback(contentPositionMs);
            return;
        }
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        // The bridge captures contentPositionMs so loadUrl can seek once IMA supplies the URL.
        StreamDisplayContainer container = ImaSdkFactory.createStreamDisplayContainer(mAdUiContainer, createStreamPlayer(contentPositionMs));
        mAdsLoader = factory.createAdsLoader(mActivity, factory.createImaSdkSettings(), container);
        mAdsLoader.addAdErrorListener(event -> {
            log("DAI stream failed: " + event.getError().getMessage());
            playFallback(contentPositionMs);
        });
        mAdsLoader.addAdsLoadedListener(event -> {
            // Kept in a field so loadUrl, getContentTime, playFallback and release can reach it.
            mStreamManager = event.getStreamManager();
            mStreamManager.addAdErrorListener(error -> {
                log("DAI ad error: " + error.getError().getMessage());
                playFallback(contentPositionMs);
            });
            mStreamManager.addAdEventListener(adEvent -> log("DAI event: " + adEvent.getType()));
            mStreamManager.init();
        });
        // Success or failure arrives later through the listeners added above, not from this call.
        mAdsLoader.requestStream(factory.createLiveStreamRequest(assetKey, apiKey));
    }

    private void playFallback(long contentPositionMs) {
        // Destroying the manager also makes getContentTime return raw stream time, which is right
        // for the ad-free fallback.
        if (mStreamManager != null) {
            mStreamManager.destroy();
            mStreamManager = null;
        }
        // Without a fallback URL, the player plays whatever stream it already has.
        if (!TextUtils.isEmpty(mFallbackUrl)) {
            mVideoPlayer.setStreamUrl(mFallbackUrl);
        }
        mVideoPlayer.play();
        // The fallback has no stitched ads, so the content position is used directly as a stream
        // position.
        if (contentPositionMs > 0) {
            mVideoPlayer.seekTo(contentPositionMs);
        }
    }

    private VideoStreamPlayer createStreamPlayer(long contentPositionMs) {
        return new VideoStreamPlayer() {
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                mVideoPlayer.setStreamUrl(url);
                mVideoPlayer.play();
                if (contentPositionMs > 0 && mStreamManager != null) {
                    // IMA works in seconds, hence /1000.0 and *1000. Example: if IMA places a 30 s
                    // ad before the content, a saved 60000 ms maps to about 90 s of stream, so the
                    // seek goes to about 90000 ms.
                    mVideoPlayer.seekTo((long) (mStreamManager.getStreamTimeForContentTime(contentPositionMs / 1000.0) * 1000));
                }
            }

            @Override
            public void pause() {
                mVideoPlayer.pause();
            }

            @Override
            public void resume() {
                mVideoPlayer.play();
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback callback) {
                mPlayerCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback callback) {
                mPlayerCallbacks.remove(callback);
            }

            @Override
            public void onAdBreakStarted() {
                // Ads cannot be skipped by seeking.
                mVideoPlayer.enableControls(false);
            }

            @Override
            public void onAdBreakEnded() {
                mVideoPlayer.enableControls(true);
            }

            @Override
            public void onAdPeriodStarted() {
            }

            @Override
            public void onAdPeriodEnded() {
            }

            @Override
            public void seek(long timeMs) {
                mVideoPlayer.seekTo(timeMs);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                // Before the player has a stream, IMA is told the time is not ready instead of
                // being given position zero.
                if (!mVideoPlayer.isStreamRequested()) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPositionPeriod(), mVideoPlayer.getDuration());
            }

            @Override
            public int getVolume() {
                // Always reports full volume to IMA.
                return 100;
            }
        };
    }

    /**
     * The playing position in content time (ads taken out) in ms, for the bookmark of the video.
     */
    public long getContentTime() {
        if (!mVideoPlayer.isStreamRequested()) {
            // With no stream requested there is no position to bookmark.
            return 0;
        }
        long streamTimeMs = mVideoPlayer.getCurrentPositionPeriod();
        if (mStreamManager == null) {
            // Without a manager, as after a fallback, stream time is returned as content time.
            return streamTimeMs;
        }
        // Example: 95000 ms into a stream with a 30 s ad before the content gives 95.0 s, about
        // 65.0 s of content, so 65000 ms.
        return (long) (mStreamManager.getContentTimeForStreamTime(streamTimeMs / 1000.0) * 1000);
    }

    public void release() {
        if (mStreamManager != null) {
            mStreamManager.destroy();
            mStreamManager = null;
        }
        if (mAdsLoader != null) {
            mAdsLoader.release();
            mAdsLoader = null;
        }
        // The player callback from the constructor stays on the player, so clearing the list stops
        // its ID3 text from reaching released IMA callbacks.
        mPlayerCallbacks.clear();
    }
}
