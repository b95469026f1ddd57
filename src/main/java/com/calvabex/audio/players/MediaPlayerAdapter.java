/*
 * Wraps one Android MediaPlayer to play station and episode audio plus preroll ads, and reports
 * every state change to the PlaybackInfoListener as a PlaybackStateCompat. playFromMedia decides
 * whether to toggle the current item, request an ad through AudioAdsPlayerManager, hand off to
 * another player when the listener reports a Triton stream, or start content through playAudio.
 * For new media, playAudio rebuilds the player, picks a downloaded file or the network URL, and
 * prepares asynchronously; the prepared callback then starts playback. The ad callbacks swap
 * mCurrentMedia between generated ad metadata and the content metadata held by
 * audioAdsPlayerManager, then resume content. Every state report goes through setNewState, which
 * also derives the reported position, duration, speed and allowed actions.
 */
package com.calvabex.audio.players;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;

/*
 * A wrapper class for MediaPlayer. It notifies the PlaybackInfoListener about media completion,
 * playback state changes and ad playback.
 */
public final class MediaPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnErrorListener, ImaAdListener {

    /**
     * Registered each time playVideoAd launches a video ad; it unregisters itself on the first
     * broadcast it receives.
     */
    private final VideoAdCallbackReceiver receiveVideoAdCallbacks;

    private final Context mContext;
    private final PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Holds whichever metadata is playing now: either the content item or the ad metadata built in
     * playAudioAd.
     */
    private MediaMetadataCompat mCurrentMedia;
    /**
     * Set by setNewState on STATE_STOPPED so that the next playAudio call prepares the item again,
     * even when the URL is unchanged.
     */
    private boolean mCurrentMediaPlayedToCompletion;
    /**
     * Non-null while an ad flow is active for the current item; it keeps the content metadata that
     * is restored after the ad. Its null-ness decides what the completion listener treats as
     * finished.
     */
    private AudioAdsPlayerManager audioAdsPlayerManager;
    private MediaPlayer mMediaPlayer;
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Tracks the last non-transient state; transient updates such as connecting change only
     * mState.
     */
    private int mPrevState = PlaybackStateCompat.STATE_NONE;
    /**
     * -1 means no pending seek; any other value is the position reported until playback reaches
     * STATE_PLAYING.
     */
    private int mSeekWhileNotPlaying = -1;
    /**
     * Takes one of "none", "audio" or "video"; a value other than "none" makes playFromMedia treat
     * the item as ad-bearing without requesting another ad.
     */
    private String adType = "none";
    /**
     * Holds the URL last given to playAudio; a matching URL means resume instead of rebuilding the
     * player.
     */
    private String mAudioUrl;

    /**
     * Only stores collaborators; the MediaPlayer is created lazily by initializeMediaPlayer.
     */
    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        mContext = context;
        mPlaybackInfoListener = listener;
        receiveVideoAdCallbacks = new VideoAdCallbackReceiver();
    }

    private void initializeMediaPlayer() {
        Log.d("TEST", "MediaPlayerAdapter.initializeMediaPlayer() START");
        // Does nothing when a player already exists, so callers that want a fresh player must
        // release() first, as playAudio and onError do.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);

            mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
                Log.e(getClass().getSimpleName(), "onInfo(): " + what + ", " + extra);
                // MEDIA_INFO_BUFFERING_START moves to buffering and MEDIA_INFO_BUFFERING_END back to
                // playing; either becomes an error instead when the device is offline.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setNewState(MFApp.isIsOnline() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_ERROR, false);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setNewState(MFApp.isIsOnline() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_ERROR, false);
                }
                // Returning true marks every info event as handled.
                return true;
            });

            // Only logs; playAudio replaces this listener with one that reports ad buffering.
            mMediaPlayer.setOnBufferingUpdateListener(((mp, percent) -> Log.e(getClass().getSimpleName(), "onBufferingUpdate(): " + percent + "%")));

            mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                // Without an ad manager, the content itself has ended.
                if(audioAdsPlayerManager==null){
                    mPlaybackInfoListener.onPlaybackCompleted();
                }else{
                    AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
                    // stopAd restores the content metadata into mCurrentMedia and clears the
                    // manager, so the URI read below is the content's URI, not the ad's.
                    stopAd();
                    mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);

                    // TO Trigger Play Command when Ad playback completed.
                    if (!StationsModel.getInstance().canUseTritonPlayer()) {
                        playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                    }
                }
            });
            adType = "none";
        }
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        if (metadata == null) {
            Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
            return;
        }
        // Treated as a new item when nothing was loaded, the last attempt failed, or the media URI
        // differs; clearing mAudioUrl forces playAudio to build a fresh player.
        if (mCurrentMedia == null || mState == PlaybackStateCompat.STATE_ERROR
                || !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
            mAudioUrl = null;
            release();
            adType = "none";
        } else {
            // Same item again: the request acts as a play/pause toggle on the existing player.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    onPause();
                } else {
                    play();
                }
                AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
                return;
            } else if (mMediaPlayer == null && audioAdsPlayerManager != null) {
                return;
            }
        }
        mCurrentMedia = metadata;
        String IS_LIVE = mCurrentMedia.getString("IS_LIVE");

        // A positive NO_PREROLL value turns off ads for this item, whatever IS_LIVE says.
        boolean skipPreroll = (mCurrentMedia.getLong("NO_PREROLL") > 0);
        // Ads apply only to live items outside car UI mode; for example IS_LIVE "true", NO_PREROLL
        // 0 and no car mode leads to an ad request.
        boolean isMediaForAds = (!Utils.isCarUiMode(mContext) && !TextUtils.isEmpty(IS_LIVE) && IS_LIVE.equals("true"));

        if (skipPreroll)
            isMediaForAds = false;

        if (!skipPreroll && isMediaForAds) {
            audioAdsPlayerManager = new AudioAdsPlayerManager(mContext, this);
            // With an ad already running (adType not "none") the item stays ad-bearing without a
            // new request; otherwise the result of requestAd decides.
            isMediaForAds = (!adType.equals("none")) || audioAdsPlayerManager.requestAd(mCurrentMedia);
        }
        if (isMediaForAds) {
            // Transient connecting state; content waits for an ad callback or ad error to start
            // it.
            setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
        } else{
            // For a Triton stream this adapter plays nothing and asks the listener to switch
            // players.
            if(mPlaybackInfoListener.isTritonStream()){
                mPlaybackInfoListener.onPlayerChangeRequested();
            } else{
                audioAdsPlayerManager = null;
                AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
                playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            }
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    private void playAudio(String audioUrl) {
        Log.d("TEST", "MediaPlayerAdapter.playAudio: START");

        // Playing a different URL from the last one means the player must be rebuilt.
        boolean isNewMediaToPlay = !audioUrl.equals(mAudioUrl);
        // After a stop the same URL is prepared again, because the released player cannot resume.
        if (mCurrentMediaPlayedToCompletion) {
            mCurrentMediaPlayedToCompletion = false;
            isNewMediaToPlay = true;
        }

        // Same URL and not stopped: start the existing player if it is idle, without preparing
        // again.
        if (!isNewMediaToPlay) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");
            if (!isPlaying()) {
                play();
            }
            return;
        }

        // Any old player is released before a fresh one is built with the listeners from
        // initializeMediaPlayer.
        release();
        initializeMediaPlayer();

        try {
            AudioDownloadsTable.AudioDownloadItem audioDownloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(audioUrl);
            // A positive download timestamp marks a finished download; its stored path is relative
            // to the app's files directory.
            if (audioDownloadItem != null && audioDownloadItem.getDownloadTimestamp() > 0) {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playing offline media");

                String filePath = new File(mContext.getFilesDir(), audioDownloadItem.getLocalFilePath()).getPath();
                mMediaPlayer.setDataSource(mContext, Uri.parse(filePath));
            } else if (!MFApp.isIsOnline()) {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");

                setNewState(PlaybackStateCompat.STATE_ERROR, false);
                return;
            } else {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");

                mMediaPlayer.setDataSource(mContext, Uri.parse(audioUrl));
            }
        } catch (Exception e) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");

            e.printStackTrace();
            onError(mMediaPlayer, 0, 0);
            return;
        }

        try {
            // User speed applies only to non-ad, non-live items; live streams and ads stay at 1x.
            if (canUseCustomSpeed()) {
                float speed = UserPrefs.getAudioPlaybackSpeed(1f);
                mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            }

            // Reporting PLAYING first moves mState off STATE_CONNECTING, which onPlay otherwise
            // refuses.
            mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
                setNewState(PlaybackStateCompat.STATE_PLAYING, false);
                play();
            });

            // Replaces the logging buffering listener; during an ad it tells the IMA SDK that the
            // ad is buffering.
            mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                if(audioAdsPlayerManager!=null){
                    audioAdsPlayerManager.notifyImaSdkAboutAdBuffering();
                }
            });


            mMediaPlayer.prepareAsync();

            // Transient connecting state until the prepared callback moves it to PLAYING.
            setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
        } catch (Exception e) {
            e.printStackTrace();
            onError(mMediaPlayer, 0, 0);
        }

        // Recorded even when preparation threw, so the next request for this URL takes the resume
        // path.
        mAudioUrl = audioUrl;
    }

    private boolean canUseCustomSpeed() {
        // Returns false with no media, for an advertisement, or for live items. It returns true
        // when IS_LIVE is empty or "false", and false for example when IS_LIVE is "true".
        if (mCurrentMedia == null)
            return false;

        if (mCurrentMedia.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) > 0) {
            return false;
        }
        String is_live = mCurrentMedia.getString("IS_LIVE");
        return TextUtils.isEmpty(is_live) || is_live.equals("false");
    }

    @Override
    public void onStop() {
        // Regardless of whether or not the MediaPlayer has been created / started, the state must
        // be updated.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);
        // The state is reported while the player still exists, and the STOPPED state marks the
        // item for re-preparation; only then is the player released.
        release();
    }

    @Override
    public void stopAd() {
        // Does nothing outside an ad flow.
        if(audioAdsPlayerManager!=null){
            AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
            adType = "none";
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
            // Pauses and releases the ad player before the content metadata is restored and the
            // manager is dropped.
            onPause();
            release();
            // The content metadata is read from the manager before the manager field is cleared on
            // the next line.
            mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
            audioAdsPlayerManager = null;
            AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
            mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, false);
        }
    }

    private void release() {
        // Safe to call repeatedly; after release the next playback always needs
        // initializeMediaPlayer.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            // Nothing plays once the player is released, so the next item's start is not skipped.
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public long getProgress() {
        // Returns 0 with no player, in the error state, or when getCurrentPosition throws.
        if (mMediaPlayer != null && mState != PlaybackStateCompat.STATE_ERROR) {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    protected void onPlay() {
        // While preparing, start is deferred to the prepared listener.
        if (mMediaPlayer != null && mState == PlaybackStateCompat.STATE_CONNECTING) {
            return;
        }
        // Starts only when both the player and the shared view model report that nothing is
        // playing.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !AudioPlayerViewModel.getInstance().isPlaying()) {
            // During an ad, the manager receives the current player instance before it starts.
            if(audioAdsPlayerManager!=null)
                audioAdsPlayerManager.setMediaPlayer(mMediaPlayer);
            mMediaPlayer.start();
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            AudioPlayerViewModel.getInstance().setPlaying(true);
        }
    }

    @Override
    protected void onPause() {
        if (mMediaPlayer != null) {
            try {
                // An invalid-state pause is caught, so the PAUSED state is still reported below.
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    // This is the main reducer for the player state machine.
    private void setNewState(int newPlayerState, boolean isTransientState) {
        // Every state report in this class passes through here, including re-reports of the same
        // state after a seek.
        mState = newPlayerState;

        // A transient state like buffering doesn't replace the last settled state.
        if (!isTransientState) {
            mPrevState = mState;
        }

        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            // When transitioning to the stopped state, mark the current item as played to
            // completion so the next play request prepares it again.
            mCurrentMediaPlayedToCompletion = true;
        }

        Bundle bundle = null;
        // Duration is attached only for playing, paused and stopped, and is nonzero only while the
        // player is actually playing.
        if (newPlayerState == PlaybackStateCompat.STATE_PLAYING
                || newPlayerState == PlaybackStateCompat.STATE_PAUSED
                || newPlayerState == PlaybackStateCompat.STATE_STOPPED) {
            long duration = (mMediaPlayer != null && mMediaPlayer.isPlaying()) ? mMediaPlayer.getDuration() : 0;
            bundle = new Bundle(1);
            bundle.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }

        // Work around for MediaPlayer.getCurrentPosition() when it changes while not playing.
        final long reportPosition;
        // A pending seek keeps being reported until playback starts. For example, seekTo(30000)
        // while paused reports 30000 until the state becomes PLAYING, and then the value is
        // cleared.
        if (mSeekWhileNotPlaying >= 0) {
            reportPosition = mSeekWhileNotPlaying;
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else {
            reportPosition = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
        }

        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        if (bundle != null)
            stateBuilder.setExtras(bundle);

        // Matches the speed playAudio applied, so clients extrapolate the position at the real
        // rate.
        float playbackSpeed = 1f;
        if (canUseCustomSpeed()) {
            playbackSpeed = UserPrefs.getAudioPlaybackSpeed(1f);
        }

        stateBuilder.setState(mState,
                reportPosition,
                playbackSpeed);
        // parseBoolean treats a missing IS_LIVE as false, so those items get the 10-second rewind
        // and skip actions.
        if (mCurrentMedia != null && !Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"))) {
            stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("Go back 10 seconds", "Go back 10 seconds", R.drawable.ic_action_rewind).build());
            stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("Skip ahead 10 seconds", "Skip ahead 10 seconds", R.drawable.ic_action_forward).build());
        }

        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Set the current capabilities available on this session. Note: If a capability is not
     * listed in the bitmask of capabilities then the MediaSession will not handle it. For
     * example, if you don't want ACTION_STOP to be handled by the MediaSession, then don't
     * included it in the bitmask that's returned.
     */
    private long getAvailableActions() {
        long actions;
        // Live items drop skip next and previous; other items add both to the basic set.
        if (mCurrentMedia != null && Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"))) {
            actions = getBasicActions();
        } else {
            actions = getBasicActions()
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        // State-specific actions are OR-ed onto that base; for example, PLAYING adds stop, pause
        // and seek.
        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
        }
        return actions;
    }

    /**
     * Seeks to a long position in the media..
     */
    @Override
    public void seekTo(long position) {
        // Ignored when no player exists.
        if (mMediaPlayer != null) {
            // The target is remembered only while not playing, because setNewState reports it
            // instead of getCurrentPosition until playback starts.
            if (!mMediaPlayer.isPlaying()) {
                mSeekWhileNotPlaying = (int) position;
            }
            mMediaPlayer.seekTo((int) position);

            // Set the state (to the current state) because the position changed and should
            // be reported to clients.
            setNewState(mState, false);
        }
    }

    /**
     * Sets the volume, where 1.0 is the maximum volume.
     */
    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float currentSpeed) {
        if (mMediaPlayer != null) {
            // Speed changes are skipped when stopped or before any state was set.
            if (mState != PlaybackStateCompat.STATE_STOPPED && mState != PlaybackStateCompat.STATE_NONE)
                mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(currentSpeed));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // During an ad flow the IMA SDK is told of the error first; a failure while notifying
            // it is only logged.
            if (audioAdsPlayerManager != null)
                AudioAdsPlayerManager.notifyImaSdkAboutAdError(what);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A dead media server leaves the player unusable, so it is replaced with a fresh one.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            release();
            initializeMediaPlayer();
        }
        setNewState(PlaybackStateCompat.STATE_ERROR, false);
        AudioPlayerViewModel.getInstance().setPlaying(false);
        // Returning true keeps MediaPlayer from also calling the completion listener.
        return true; // true indicates we handled the error
    }

    @Override
    public void playAudioAd(AdMediaInfo info) {
         // An ad media callback without an active ad flow is ignored.
         if(audioAdsPlayerManager==null){
             return;
         }
         MediaMetadataCompat bMediaMetadata = audioAdsPlayerManager.getMediaMetadataCompat();
         // Album art comes from the content item. IS_LIVE "true" and the advertisement flag keep
         // speed at 1x and hide the skip and seek actions while the ad plays.
         MediaMetadataCompat mediaMetadataCompat= new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, info.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Advertisement")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, info.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, bMediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString("IS_LIVE", String.valueOf(true))
                .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT,1)
                .build();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mediaMetadataCompat);
        mCurrentMedia = mediaMetadataCompat;
        mPlaybackInfoListener.onAdPlaybackStarted(mediaMetadataCompat);
        playAudio(info.getUrl());
        // Set after playAudio, so a later playFromMedia sees an ad in progress.
        adType = "audio";
    }

    @Override
    public void playVideoAd(AdMediaInfo info, String cta) {
        Log.d("test", "Ad URL: "+info.getUrl());
        Intent videoPlayerIntent = new Intent(mContext, VideoAdPlayer.class);
        videoPlayerIntent.putExtra("url", info.getUrl());
        videoPlayerIntent.putExtra("clickThroughUrl", cta);
        // Starting activity from background need this
        if (!(mContext instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            videoPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        mContext.startActivity(videoPlayerIntent);

        adType = "video";

        IntentFilter filter = new IntentFilter();
        filter.addAction(VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
        // The result of the video ad arrives as a broadcast handled by VideoAdCallbackReceiver.
        mContext.registerReceiver(receiveVideoAdCallbacks, filter);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Sometimes ads may not be available, so ensure content plays even if no ads are available
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        stopAd();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);

        // Start content playback after the failed ad.
        if (!StationsModel.getInstance().canUseTritonPlayer()) {
            // Content starts here unless the Triton player is usable.
            playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        }

        audioAdsPlayerManager = null;
    }


    private class VideoAdCallbackReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Unregistering here pairs each registration in playVideoAd with one broadcast.
            context.unregisterReceiver(receiveVideoAdCallbacks);
            // A missing is_ad_finished extra counts as not fully completed.
            onVideoAdCompleted(intent.getBooleanExtra("is_ad_finished", false));
        }
    }

    public void onVideoAdCompleted(boolean isFullyCompleted) {
        adType = "none";
        // Restores content metadata from the ad manager before it is cleared at the end.
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);

        // A finished ad resumes content unless the Triton player is usable; an interrupted one
        // goes through stopAd.
        if(isFullyCompleted){
            if (!StationsModel.getInstance().canUseTritonPlayer()) {
                playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            }
        }else{
            stopAd();
        }
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, isFullyCompleted);
        audioAdsPlayerManager = null;
    }

    private long getBasicActions() {
        // Actions offered in every state, live or not; getAvailableActions adds the rest.
        return PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }
}
