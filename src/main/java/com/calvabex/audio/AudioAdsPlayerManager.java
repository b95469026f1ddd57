/*
 * Lets the IMA SDK play a section's preroll ad through the app's own player. requestAd() builds an
 * AdsLoader whose display container names this object as IMA's player; once the ads load, the
 * AdsManager is started on LOADED, and IMA then calls loadAd() and playAd(), which pass the ad's
 * media to the ImaAdListener as a video or an audio ad. The adapter playing it reports back
 * through setMediaPlayer(), the buffering call and the static ended and error calls, each relayed
 * to IMA's registered callbacks. The static current field lets those static calls reach the latest
 * manager that sent a request; release() clears it.
 */
package com.calvabex.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The preroll ad of a live audio item, through the IMA SDK. The ad tag is the preroll URL of the
 * item's section. IMA hands the ad's media to the ImaAdListener (the player adapter), which plays
 * it and reports back through the static notify methods; an ad that fails to load is reported as
 * an AdErrorEvent, after which the content plays.
 */
public class AudioAdsPlayerManager implements VideoAdPlayer {
    private static final String TAG = AudioAdsPlayerManager.class.getSimpleName();

    // The manager of the ad now under way, for the static notify methods.
    private static AudioAdsPlayerManager current;

    private final Context mContext;
    private final ImaAdListener mListener;
    /**
     * IMA's callbacks, added through addCallback(); every playback report is passed to each of
     * them.
     */
    private final List<VideoAdPlayerCallback> mCallbacks = new ArrayList<>();
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    /**
     * Set by loadAd() and playAd() and cleared after an end or error report, so a non-null value
     * marks an ad under way and gates the static notify methods.
     */
    private AdMediaInfo mAdMediaInfo;
    /**
     * Set by the adapter once the ad plays; getAdProgress() reads it and pauseAd() pauses it. Null
     * between ads.
     */
    private MediaPlayer mMediaPlayer;
    private MediaMetadataCompat mContentMetadata;

    public AudioAdsPlayerManager(Context context, ImaAdListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Requests the preroll of the given content item. False when its section has no ad tag, so the
     * content plays without one.
     */
    public boolean requestAd(MediaMetadataCompat contentMetadata) {
        // Stored before the ad tag check, so getMediaMetadataCompat() answers the item even when
        // no ad is requested.
        mContentMetadata = contentMetadata;
        SectionHandler.NewsSection section = SectionHandler.getSection(contentMetadata.getLong(AudioLibrary.KEY_SECTION_ID));
        String adTagUrl = section == null ? null : section.mPrerollAdUrl;
        if (TextUtils.isEmpty(adTagUrl)) {
            return false;
        }
        // Set only when a request really goes out, so the static notify methods reach this manager
        // from here on.
        current = this;
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        // Because this object is the container's player, IMA calls loadAd(), playAd() and the
        // other VideoAdPlayer methods here.
        AdDisplayContainer container = ImaSdkFactory.createAudioAdDisplayContainer(mContext, this);
        mAdsLoader = factory.createAdsLoader(mContext, factory.createImaSdkSettings(), container);
        // Errors from the loader and from the manager both go to the listener's onAdError.
        mAdsLoader.addAdErrorListener(mListener::onAdError);
        mAdsLoader.addAdsLoadedListener(event -> {
            mAdsManager = event.getAdsManager();
            mAdsManager.addAdErrorListener(mListener::onAdError);
            mAdsManager.addAdEventListener(adEvent -> {
                if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
                    mAdsManager.start();
                } else if (adEvent.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                    mAdsManager.destroy();
                }
            });
            // init() comes after the event listener is attached, so the LOADED event it leads to
            // finds the start step in place.
            mAdsManager.init();
        });
        AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        // A live stream has no content position, so content progress is always reported as not
        // ready.
        request.setContentProgressProvider(() -> VideoProgressUpdate.VIDEO_TIME_NOT_READY);
        mAdsLoader.requestAds(request);
        return true;
    }

    public MediaMetadataCompat getMediaMetadataCompat() {
        return mContentMetadata;
    }

    /**
     * The player now playing the ad: IMA reads the ad's progress from it and hears that it plays.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        // The adapter calls this when the ad really starts; IMA is told onPlay for the ad recorded
        // by loadAd() or playAd().
        mMediaPlayer = mediaPlayer;
        for (VideoAdPlayerCallback callback : mCallbacks) {
            callback.onPlay(mAdMediaInfo);
        }
    }

    public void notifyImaSdkAboutAdBuffering() {
        for (VideoAdPlayerCallback callback : mCallbacks) {
            callback.onBuffering(mAdMediaInfo);
        }
    }

    public static void notifyImaSdkAboutAdEnded() {
        if (current != null && current.mAdMediaInfo != null) {
            AudioAdsPlayerManager manager = current;
            manager.mMediaPlayer = null;
            // Iterates over a copy, so a callback that removes itself through removeCallback()
            // while being told does not break the loop.
            for (VideoAdPlayerCallback callback : new ArrayList<>(manager.mCallbacks)) {
                callback.onEnded(manager.mAdMediaInfo);
            }
            // Clearing the ad makes a second end or error report for the same ad do nothing.
            manager.mAdMediaInfo = null;
        }
    }

    /**
     * The player's error code is only logged; IMA is told onError without it.
     */
    public static void notifyImaSdkAboutAdError(int what) {
        Log.e(TAG, "ad playback error " + what);
        if (current != null && current.mAdMediaInfo != null) {
            AudioAdsPlayerManager manager = current;
            manager.mMediaPlayer = null;
            for (VideoAdPlayerCallback callback : new ArrayList<>(manager.mCallbacks)) {
                callback.onError(manager.mAdMediaInfo);
            }
            manager.mAdMediaInfo = null;
        }
    }

    // VideoAdPlayer: the IMA SDK drives the ad through these.

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        // Only records the ad; playback begins in playAd().
        mAdMediaInfo = adMediaInfo;
    }

    @Override
    public void playAd(AdMediaInfo adMediaInfo) {
        mAdMediaInfo = adMediaInfo;
        // The current ad's content type picks the route: "video/mp4" goes to playVideoAd, while
        // "audio/mpeg", or no manager or no current ad (null type), goes to playAudioAd.
        String contentType = mAdsManager == null || mAdsManager.getCurrentAd() == null ? null
                : mAdsManager.getCurrentAd().getContentType();
        if (contentType != null && contentType.startsWith("video")) {
            mListener.playVideoAd(adMediaInfo, null);
        } else {
            mListener.playAudioAd(adMediaInfo);
        }
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
        // Only drops the player reference, so getAdProgress() answers not ready from now on.
        mMediaPlayer = null;
    }

    @Override
    public void release() {
        mCallbacks.clear();
        if (mAdsLoader != null) {
            mAdsLoader.release();
        }
        // Cleared only while it still points here, so a newer manager that has since sent its own
        // request keeps its reports.
        if (current == this) {
            current = null;
        }
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        try {
            // A zero or negative duration (not yet prepared, or a stream without length) gives not
            // ready rather than a progress of 0 of 0.
            if (mMediaPlayer != null && mMediaPlayer.getDuration() > 0) {
                return new VideoProgressUpdate(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            }
        } catch (IllegalStateException e) {
            // a released player has no progress
        }
        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    @Override
    public int getVolume() {
        // The ad volume is always reported as full.
        return 100;
    }
}
