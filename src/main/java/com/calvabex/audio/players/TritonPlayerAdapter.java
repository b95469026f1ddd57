/*
 * Bridges a TritonPlayer stream player to the media-session playback contract of PlayerAdapter.
 * playFromMedia stores the station metadata, playAudio builds a player from that metadata through
 * createPlayerSettings and initializeMediaPlayer, and the player's callbacks come back into this
 * object. Triton states are mapped to PlaybackStateCompat states and pushed, together with the
 * allowed actions, to the PlaybackInfoListener, while the playing flag and metadata are mirrored
 * into the AudioPlayerViewModel singleton. mCurrentMedia must be set before a player is built,
 * because the settings are read from it.
 */
package com.calvabex.audio.players;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.Format;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.utils.MFApp;

/**
 * A MediaPlayerAdapter concrete implementation that wraps a TritonPlayer object and serves as a
 * bridge to the mediaSession playback callbacks
 */

public final class TritonPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnCuePointReceivedListener,
        MediaPlayer.OnMetaDataReceivedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnStateChangedListener,
        MediaPlayer.OnAnalyticsReceivedListener {

    private final Context mContext;
    /**
     * Station being played; null until the first playFromMedia with non-null metadata.
     */
    private MediaMetadataCompat mCurrentMedia;
    private boolean mCurrentMediaPlayedToCompletion;
    /**
     * Null whenever no player exists; release clears it, so callbacks from an old player fail the
     * identity checks below.
     */
    private TritonPlayer mMediaPlayer;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Last state reported to the listener; getAvailableActions derives the action set from it.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Follows mState except for transient states, so the BUFFERING set right after play() leaves
     * the last settled state here.
     */
    private int mPrevState = PlaybackStateCompat.STATE_NONE;
    private final PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Position of the last seek made while not playing; -1 means no such seek.
     */
    private int mSeekWhileNotPlaying = -1;

    /**
     * URL of the last stream playAudio started, compared to decide between resuming and rebuilding
     * the player.
     */
    private String mAudioUrl;

    public TritonPlayerAdapter(Context context,
                               PlaybackInfoListener listener) {
        super(context);
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter: creating TritonPlayer instance.");

        mContext = context;
        // Its selected route is read only when a player is created.
        mMediaRouter = MediaRouter.getInstance(context);
        mPlaybackInfoListener = listener;
    }

    /**
     * Expects mCurrentMedia to be non-null; the MOUNT, BROADCASTER and STATION extras come back
     * null if absent.
     */
    protected Bundle createPlayerSettings()
    {
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter: creating TritonPlayer settings.");

        // Station data from the current media metadata
        String stationMount = mCurrentMedia.getString("MOUNT");
        String stationBroadcaster = mCurrentMedia.getString("BROADCASTER");
        String stationName = mCurrentMedia.getString("STATION");

        // Radio station information to use by the media router (ex: ChromeCast)
        Bundle mediaItemMetadata = new Bundle();
        mediaItemMetadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI,
                mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        // For example broadcaster "Radio" and mount "ABC" give the title "Radio - ABC".
        mediaItemMetadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, stationBroadcaster + " - " + stationMount);

        // TritonPlayer settings
        Bundle settings = new Bundle();

        settings.putBoolean("targeting_location_tracking_enabled", true);
        settings.putBundle("mediaItemMetadata", mediaItemMetadata);
        settings.putString("station_mount", stationMount);
        settings.putString("station_broadcaster", stationBroadcaster);
        settings.putString("station_name", stationName);
        // Stream transport, timeshift and low_delay are fixed here for every station, not taken
        // from the metadata.
        settings.putString("transport", "hls");
        settings.putBoolean("timeshift_enabled", false);
        settings.putInt("low_delay", 10);

        return settings;
    }

    private void initializeMediaPlayer() {
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter:initializeMediaPlayer()");

        // Never replaces an existing player, so callers release first when the settings must
        // change.
        if (mMediaPlayer == null) {

            Bundle settings = createPlayerSettings();

            mMediaPlayer = new TritonPlayer(mContext, settings);

            // Initialise the player with the currently selected media route.
            mMediaPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
            mMediaPlayer.setOnCuePointReceivedListener(this);
            mMediaPlayer.setOnMetaDataReceivedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnStateChangedListener(this);
            mMediaPlayer.setOnAnalyticsReceivedListener(this);
        }
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {

        if (metadata == null) {
            Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
            return;
        }

        // Media counts as the same when its media URI equals the current one; a repeat request
        // then toggles playback instead of restarting.
        boolean isDifferentMedia = mCurrentMedia == null ||
                !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                        .equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));

        // A new station needs a new player, because the mount and broadcaster are baked into the
        // player's settings.
        if(isDifferentMedia)
            release();
        else {
            if (mMediaPlayer != null) {

                if (mMediaPlayer.getState() == MediaPlayer.STATE_PLAYING)
                    onPause();
                else
                    onPlay();

                // The stored metadata is re-published unchanged, since the incoming copy is not
                // kept in this branch.
                AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);

                return;

            } else if (mMediaPlayer == null)
                return;
        }

        // Must be assigned before playAudio, because createPlayerSettings reads it while building
        // the player.
        mCurrentMedia = metadata;
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);

        playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * Prepares the TritonPlayer and start tune in playback
     */
    private void playAudio(String audioUrl) {

        Log.d("TEST", "MediaPlayerAdapter.playAudio: START");

        // Same URL as last time: only resume if not already playing, keeping the existing player.
        boolean isDiffAudio = !audioUrl.equals(mAudioUrl);

        if (!isDiffAudio) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");
            if (!isPlaying())
                play();

            return;
        }

        // Release whatever we have
        release();

        // Create and initialize the TritonPlayer
        initializeMediaPlayer();

        try {

            // When offline the state becomes ERROR and the method returns before mAudioUrl is
            // saved, so a later call with the same URL rebuilds and retries instead of resuming.
            if(!MFApp.isIsOnline())
            {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                setNewState(PlaybackStateCompat.STATE_ERROR, false);
                return;
            }

            Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");

            // Start playback
            mMediaPlayer.play();

            // Marked transient; the real PLAYING or ERROR state arrives later through
            // onStateChanged.
            setNewState(PlaybackStateCompat.STATE_BUFFERING, true);


        } catch (Exception ex) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
            ex.printStackTrace();
            // Reported with code 0, which skips the rebuild branch of onError; mAudioUrl is still
            // saved after the catch.
            onError(mMediaPlayer, 0, 0);
        }

        // Keep the audio URL
        mAudioUrl = audioUrl;
    }

    /**
     * Stops playback.
     */
    @Override
    public void onStop() {
        // Changes the state.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);
        AudioPlayerViewModel.getInstance().setPlaying(false);

        // Stops and releases TritonPlayer.
        release();
    }

    /**
     * Dropping the reference also makes initializeMediaPlayer build a fresh player on the next
     * call.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.getState() == MediaPlayer.STATE_PLAYING;
    }

    @Override
    protected void onPlay() {
        // Skips when either the player or the view model already reports playing; assumes a player
        // exists.
        if (!isPlaying() && !AudioPlayerViewModel.getInstance().isPlaying()) {

            // Start playback
            mMediaPlayer.play();

            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            AudioPlayerViewModel.getInstance().setPlaying(true);
            super.play();
        }
    }

    @Override
    public void stopAd() {
    }

    @Override
    protected void onPause() {

        if (mMediaPlayer != null) {

            // A pause rejected by the player is swallowed so the session still moves to PAUSED.
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException ex)
            {
                ex.printStackTrace();
            }

            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    /**
     * Position is always reported as 0 at speed 1.0; the action set is recomputed from the new
     * state each time.
     */
    private void setNewState(@PlaybackStateCompat.State int newPlayerState, boolean isTransient) {

        mState = newPlayerState;

        if (!isTransient) mPrevState = newPlayerState;

        if (mState == PlaybackStateCompat.STATE_STOPPED)
            mCurrentMediaPlayedToCompletion = true;

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState, 0, 1.0f);

        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    private long getAvailableActions() {

        long actions;

        // Live streams cannot skip between items
        if (mCurrentMedia != null && Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE")))
            actions = getBasicActions();
        else
            actions = getBasicActions() | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        // Adds per-state actions on top of the basic set; for example a live stream in PLAYING
        // gets the basic actions plus STOP, PAUSE and SEEK_TO, and BUFFERING, ERROR or NONE fall
        // to default.
        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        }

        return actions;
    }

    private boolean canUseCustomSpeed() {
        return false;
    }

    private long getBasicActions() {
        return PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND;
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            if (!isPlaying()) {
                // The long position is cast to int, so values past Integer.MAX_VALUE wrap.
                mSeekWhileNotPlaying = (int) position;
            }

            mMediaPlayer.seekTo((int) position);

            // Set the state (to the current state) because the position changed and should
            // be reported to clients.
            setNewState(mState, false);
        }
    }

    @Override
    public void setVolume(float volume)
    {
        if (mMediaPlayer != null) mMediaPlayer.setVolume(volume);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }

    @Override
    public long getProgress() {
        // Always 0, matching the position of 0 that setNewState reports.
        return 0;
    }

    /**
     * Always returns true; only code 100 rebuilds the player, every other code keeps it and just
     * reports ERROR and not playing.
     */
    public boolean onError(TritonPlayer mediaPlayer, int what, int extra) {

        // 100: the media server died
        if(what == 100)
        {
            // Release must come first, since initializeMediaPlayer does nothing while a player is
            // still held.
            release();
            initializeMediaPlayer();
        }

        setNewState(PlaybackStateCompat.STATE_ERROR, false);
        AudioPlayerViewModel.getInstance().setPlaying(false);

        return true;
    }

    @Override
    public void onInfo(MediaPlayer mediaPlayer, int what, int extra) {
    }

    @Override
    public void onCuePointReceived(MediaPlayer tritonPlayer, Bundle bundle) {
        // Ignores cue points from a player that has since been released or replaced.
        if (mMediaPlayer == tritonPlayer) {
            if (bundle != null) {
                // Cue point data is forwarded to the listener as metadata; a null bundle is passed
                // on as null.
                mPlaybackInfoListener.onMetadataReceived(bundle);
            }
            else
            {
                mPlaybackInfoListener.onMetadataReceived(null);
            }
        }
    }

    @Override
    public void onMetaDataReceived(MediaPlayer tritonPlayer, Bundle bundle) {
        // Implementation not necessary
    }

    @Override
    public void onStateChanged(MediaPlayer tritonPlayer, int state) {
        if (mMediaPlayer == tritonPlayer) {
            // Triton codes not listed below map to STATE_NONE.
            int newState = PlaybackStateCompat.STATE_NONE;
            // Map the Triton player states to media session states
            switch (state) {
                case MediaPlayer.STATE_CONNECTING:
                    newState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case MediaPlayer.STATE_ERROR:
                    newState = PlaybackStateCompat.STATE_ERROR;
                    break;
                case MediaPlayer.STATE_PAUSED:
                    newState = PlaybackStateCompat.STATE_PAUSED;
                    break;
                case MediaPlayer.STATE_PLAYING:
                    newState = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case MediaPlayer.STATE_STOPPED:
                    newState = PlaybackStateCompat.STATE_STOPPED;
                    break;
            }

            // Reported as non-transient, so every mapped Triton state, NONE included, also updates
            // mPrevState.
            setNewState(newState, false);
        }
    }

    @Override
    public void onAnalyticsReceivedListener(MediaPlayer tritonPlayer, Format format) {
        if (mMediaPlayer == tritonPlayer) {
            // Only logged; the format change does not alter playback state.
            Log.i(getClass().getSimpleName(), "The streaming format changed to:" + format.toString());
        }
    }
}
