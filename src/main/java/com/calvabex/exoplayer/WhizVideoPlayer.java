/*
 * Wraps a SimpleExoPlayer for a FragmentActivity. It handles local playback, optional IMA ads
 * loaded by reflection, a caption track dialog, audio focus, and hand-off of the same stream to a
 * Cast device. The host passes views, a VideoInfo and listeners through setters, then calls
 * play(). play() runs initPlayer, which builds the track selector, player, control dispatcher and
 * media source, then seeks to any saved resume point. releasePlayer stores play-when-ready and the
 * resume window and position in fields, so the next initPlayer continues from there. Player events
 * drive the progress bar, CC button and error recovery, and Cast session events pause local
 * playback and load the URL remotely.
 */
package com.calvabex.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Plays three roles for its PlayerView: click listener for the mute and CC buttons, playback
 * preparer so the view's retry control rebuilds the player through initPlayer, and controller
 * visibility listener that keeps the header and footer in step with the controls.
 */
public class WhizVideoPlayer  implements  View.OnClickListener, PlaybackPreparer,
        PlayerControlView.VisibilityListener{
    /**
     * Shared by all instances; the constructor installs it as the process-wide default
     * CookieHandler, so cookies from media servers are kept for later requests that consult the
     * default handler.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER accepts a cookie only when its domain matches the host that sent
        // it.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Set by buildMediaSource from the inferred content type and read by buildMediaInfo, so it
     * describes the URL the local player last prepared.
     */
    private boolean mIsLiveVideo = false;
    private boolean mShouldAutoPlay = true;
    private boolean mAutoPlayMute = false;
    private ImageButton mMuteButton;
    /**
     * Set by onPlayerError and cleared at the end of a successful initPlayer; while it is set, a
     * seek updates the saved resume point.
     */
    private boolean mInErrorState;
    /**
     * Held only for a reference comparison in onTracksChanged; initPlayer resets it to null so the
     * first track set of a new player always counts as new.
     */
    private TrackGroupArray mLastSeenTrackGroupArray;

    /**
     * Stops a second dialog from opening while one is shown; the dialog's dismiss listener clears
     * it.
     */
    private boolean mIsShowingTrackSelectionDialog;
    private View mCCbutton;

    private DataSource.Factory mMediaDataSourceFactory;
    private SimpleExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;
    private DefaultTrackSelector.Parameters mTrackSelectorParameters;
    private PlayerView mPlayerView;
    private VideoInfo mVideoInfo;
    /**
     * Set once play() has built a player; releasePlayer clears it, so the next play() rebuilds the
     * player instead of only setting play-when-ready.
     */
    private boolean mIsStreamRequested;
    /**
     * Scratch object reused by getCurrentPositionPeriod, so a position read allocates no new
     * Period.
     */
    private Timeline.Period mPeriod = new Timeline.Period();
    /**
     * Gates seeks coming from the controller through the control dispatcher; seek calls made
     * directly on this class are not gated.
     */
    private boolean mCanSeek;


    /**
     * Owned by this class; buildDrmSessionManagerV18 releases the old instance before creating a
     * new one.
     */
    private FrameworkMediaDrm mMediaDrm;
    private AdsLoader mAdsLoader;
    /**
     * Ad tag URI that the current mAdsLoader was created for; a different tag URI forces a new
     * loader.
     */
    private Uri mLoadedAdTagUri;
    private ViewGroup mAdsFrameLayout;
    private WhizVideoPlayerCallback mPlayerCallback;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;


    private int mSeekPosition;
    private boolean mIsInlinePlayer;
    private View mHeaderLayout;
    private View mFooterLayout;
    private View mProgressBar;
    private VideoPlayerStateListener mPlayerStateListener;

    /**
     * Resume point used by initPlayer; mResumeWindow equal to C.INDEX_UNSET means there is none,
     * and the position is then ignored.
     */
    private long mResumePosition;
    private int mResumeWindow;
    /* Chromecast code */
    static final int CHROME_CAST = 4;

    // Chromecast session
    private CastSession mCastSession;
    // Chromecast
    private SessionManager mSessionManager;
    // Chromecast
    private SessionManagerListener<CastSession> mSessionManagerListener;

    private TextView mCastingStatusTextView;
    private View mPlayButton;
    /**
     * Supplies the application, strings and fragment manager, and receives the result of the
     * expanded Cast controls activity.
     */
    private FragmentActivity mParentActivity;

    /**
     * Runs before any views are set: it records the inline flag, clears the resume point and gets
     * a data source factory from the application. The application must be an MFApp, or the cast
     * throws ClassCastException. When Cast is configured, it also registers the session listener.
     */
    public WhizVideoPlayer(FragmentActivity activity, boolean isInlineFragment) {

        super();
        mIsInlinePlayer = isInlineFragment;

        mParentActivity = activity;
        mCanSeek = true;
        clearResumePosition();
        mMediaDataSourceFactory = ((MFApp) mParentActivity.getApplication()).buildDataSourceFactory();


        // Replaces the JVM-wide default cookie handler for the whole process, not just this
        // player; the identity check avoids setting the same manager again.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
            setupCastListener();
            try {
                // Picks up a session that connected before this player existed, so the first
                // play() can cast straight away.
                mCastSession = mSessionManager.getCurrentCastSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setAutoPlayMute(boolean autoPlayMute) {
        mAutoPlayMute = autoPlayMute;
    }

    /**
     * Returns false at once for any error type other than TYPE_SOURCE. Otherwise it walks the
     * cause chain of the source exception, so a BehindLiveWindowException nested at any depth is
     * found.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }


    /**
     * Non-static, so it reads and replaces the outer player and view state directly; each player
     * built by initPlayer gets its own instance.
     */
    private class PlayerEventListener implements Player.EventListener {
        // region Player.EventListener methods
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            try {
                // The bar is brought to the front so it draws above the video surface; if no
                // progress bar was set, the NullPointerException is caught below and the CC update
                // is skipped.
                if (playbackState == Player.STATE_BUFFERING) {
                    mProgressBar.bringToFront();
                    mProgressBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    // With a state listener, the host decides what follows completion, and the
                    // resume point is cleared so a later initPlayer starts at the default
                    // position; the early return also skips updateCCButton.
                    if (mPlayerStateListener != null) {
                        mPlayerStateListener.onPlaybackComplete();
                        clearResumePosition();
                        return;
                    } else {
                        // The ended player is released here and mPlayer set to null before
                        // initPlayer() so release() inside it skips saving flags and position from
                        // a player that already reached the end; the new player is left paused and ready.
                        mPlayer.release();
                        mPlayer = null;
                        initPlayer();
                        mPlayer.setPlayWhenReady(false);
                    }
                } else {
                    // Ready and idle states both hide the progress bar.
                    mProgressBar.setVisibility(View.GONE);
                }

                updateCCButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (mInErrorState) {
                // This will only occur if the user has performed a seek whilst in the error state. Update the
                // resume position so that if the user then retries, playback will resume from the position to
                // which they seeked.
                updateResumePosition();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Only decoder initialization failures produce a message; every other error leaves
            // this null, so onPlaybackError can receive null.
            String errorString = null;
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder could be chosen; the branches tell apart a
                    // failed decoder query, a missing secure decoder and a missing decoder for the
                    // MIME type. With codecInfo set, the named codec was found but failed to
                    // start.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = mParentActivity.getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    mParentActivity.getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    mParentActivity.getString(R.string.error_no_decoder,
                                            decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                mParentActivity.getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo.name);
                    }
                }
            }
            if (errorString != null) {
                showSnackbarMessage(errorString);
            }
            mInErrorState = true;
            // Falling behind a live window is recovered at once: with the resume point cleared,
            // initPlayer prepares with a position reset, so the stream restarts at its default
            // live position. Other errors only save the position, and the view's retry control
            // resumes there through preparePlayback.
            if (isBehindLiveWindow(e)) {
                releasePlayer();
                clearResumePosition();
                initPlayer();
            } else {
                updateResumePosition();
                if (mPlayerStateListener != null) {
                    mPlayerStateListener.onPlaybackError(errorString);
                }
            }
        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Track groups are compared by reference, so the unsupported-track warnings appear
            // once per new track set rather than on every selection change. A new track set (the
            // content after a preroll comes without a state change) also updates the CC button.
            if (trackGroups != mLastSeenTrackGroupArray && mTrackSelector != null) {
                // Mapped track info can be null before the track selector has made its first
                // selection.
                MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_video));
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_audio));
                    }
                }
                mLastSeenTrackGroupArray = trackGroups;
                updateCCButton();
            }
        }
    }

    /**
     * Must run before play(), because initPlayer, snackbars, ads and key dispatch all use this
     * view; the mute button is optional and is looked up inside the view.
     */
    public void setPlayerView(PlayerView playerView){
        mPlayerView = playerView;
        mMuteButton = mPlayerView.findViewById(R.id.btnMute);
        if (mMuteButton != null) {
            mMuteButton.setOnClickListener(this);
        }

    }
    /**
     * showCastingStatus toggles these two views together, so the play button must be set whenever
     * the status text view is.
     */
    public void setInlinePlayerViews(TextView castingStatusTextView, View playButton){
        mCastingStatusTextView = castingStatusTextView;
        mPlayButton = playButton;

    }
    public void setHeaderLayout(View header){
        mHeaderLayout = header;
    }
    public void setFooterLayout(View footer){
        mFooterLayout = footer;
    }
    public void setProgressBar(View progressBar){
        mProgressBar = progressBar;
    }
    public void setPlayerStateListener(VideoPlayerStateListener stateListener) {
        mPlayerStateListener = stateListener;
    }
    /**
     * The view must not be null; it is also the identity onClick compares against.
     */
    public void setCCbutton(View ccbutton){
        mCCbutton = ccbutton;
        mCCbutton.setOnClickListener(this);
    }

    public void setVideoInfo(VideoInfo videoInfo){
        mVideoInfo = videoInfo;
    }
    /**
     * Needs setVideoInfo first; the new URL takes effect on the next initPlayer, since
     * createMediaSource reads it there.
     */
    public void setStreamUrl(String streamUrl) {
        mVideoInfo.setVideoUrl(streamUrl);
    }

    public void setSeekPosition(int seekPosition){
        mSeekPosition = seekPosition;
    }

    public void setShouldAutoPlay(boolean shouldAutoPlay){
        mShouldAutoPlay = shouldAutoPlay;
    }


    /**
     * Rebuilds the whole player. release() first saves the old player's play-when-ready flag and
     * resume point, then a new selector, player, listeners and dispatcher are wired to
     * mPlayerView, the media source is prepared and the saved mute setting is applied. Any
     * exception, such as a missing view or an unsupported URL type, is printed and leaves
     * mInErrorState unchanged.
     */
    private void initPlayer() {
        release();

        try {
            mLastSeenTrackGroupArray = null;


            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            mTrackSelector = new DefaultTrackSelector(trackSelectionFactory);
            // Starts each player from default track selector parameters.
            mTrackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            mTrackSelector.setParameters(mTrackSelectorParameters);


            mPlayer = new SimpleExoPlayer.Builder(mParentActivity).setTrackSelector(mTrackSelector)
                    .setLoadControl(new DefaultLoadControl()).build();
            mPlayer.addListener(new PlayerEventListener());
            // Applies the flag saved by releasePlayer, so a player that was paused when released
            // comes back paused.
            mPlayer.setPlayWhenReady(mShouldAutoPlay);
            // EventLogger writes player and track-selection events to the log.
            mPlayer.addAnalyticsListener(new EventLogger(mTrackSelector));

            mPlayerView.setControllerVisibilityListener(this);
            mPlayerView.requestFocus();
            mPlayerView.setPlayer(mPlayer);
            // Returning true tells the controller the action was handled. Repeat, shuffle and stop
            // return false, so those controls do nothing. While mCanSeek is false, seeks are
            // dropped but still reported as handled. When a callback is set, it receives the seek
            // in place of the player, so the host decides where playback goes.
            mPlayerView.setControlDispatcher(new DefaultControlDispatcher() {
                @Override
                public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
                    player.setPlayWhenReady(playWhenReady);
                    return true;
                }

                @Override
                public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
                    if (mCanSeek) {
                        if (mPlayerCallback != null)
                            mPlayerCallback.onSeek(windowIndex, positionMs);
                        else
                            player.seekTo(windowIndex, positionMs);
                    }
                    return true;
                }

                @Override
                public boolean dispatchSetRepeatMode(Player player, int repeatMode) {
                    return false;
                }

                @Override
                public boolean dispatchSetShuffleModeEnabled(Player player, boolean shuffleModeEnabled) {
                    return false;
                }

                @Override
                public boolean dispatchStop(Player player, boolean reset) {
                    return false;
                }
            });

            // ID3 TXXX frames carry user-defined text; each one's value is logged and passed to
            // the callback, and every other metadata entry is ignored.
            mPlayer.addMetadataOutput(metadata -> {
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof TextInformationFrame) {
                        TextInformationFrame textFrame = (TextInformationFrame) entry;
                        if ("TXXX".equals(textFrame.id)) {
                            Utils.log("Received user text: " + textFrame.value);
                            if (mPlayerCallback != null)
                                mPlayerCallback.onUserTextReceived(textFrame.value);
                        }
                    }
                }
            });

            // Lets the view's retry control call preparePlayback, which rebuilds the player after
            // an error.
            mPlayerView.setPlaybackPreparer(this);
            // For example, after an error at window 0 and 42000 ms, the new player seeks to (0,
            // 42000) before it is prepared.
            boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
            if (haveResumePosition) {
                mPlayer.seekTo(mResumeWindow, mResumePosition);
            }

            getAudioFocus();

            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

            MediaSource mediaSource = createMediaSource();

            // resetPosition is false when a resume seek was made, so preparing keeps that
            // position; with no resume point, the player starts from the default position.
            mPlayer.prepare(mediaSource, !haveResumePosition, false);
            // Must follow player creation, since muteAudio returns early while mPlayer is null.
            muteAudio(mAutoPlayMute);
            // Reached only when every step above succeeded.
            mInErrorState = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily gets the session manager and current session. Only when nothing is casting and the
     * player still has play-when-ready set does it restate that flag and request audio focus
     * again, which a permanent focus loss gives up.
     */
    public void resumeVideo(){
       if(mParentActivity != null) {
            if (mSessionManager == null && ChromeCastUtils.isChromeCastConfigured(mParentActivity))
                mSessionManager = CastContext.getSharedInstance(mParentActivity).getSessionManager();

            if (mCastSession == null && mSessionManager != null)
                mCastSession = mSessionManager.getCurrentCastSession();

            if (mCastSession == null && mPlayer != null && mPlayer.getPlayWhenReady()) {
                mPlayer.setPlayWhenReady(true);
                getAudioFocus();
            }
        }

    }

    /**
     * The first call builds the player and, when a cast session is connected, sends the stream to
     * the cast device from position 0. Later calls only set play-when-ready, until releasePlayer
     * clears mIsStreamRequested.
     */
    public void play(){
        //Don't init and play if already requested
        if (mIsStreamRequested)
            mPlayer.setPlayWhenReady(true);
        else {
            initPlayer();

            // Play on the connected cast device
            if (mCastSession != null && mCastSession.isConnected()) {
                loadRemoteMedia(0, true);
            }
            mIsStreamRequested = true;
        }
    }
    /**
     * Returns early without a player. Muting sets volume 0 and shows the unmute icon; unmuting
     * shows the mute icon and sets the volume from the music stream volume.
     */
    void muteAudio(boolean mute){
        if(mPlayer == null)
            return;

        if (mMuteButton != null){
            mMuteButton.setImageResource(mute ? R.drawable.video_unmute_button:
                    R.drawable.video_mute_button);
        }
        if(mute)
            mPlayer.setVolume(0f);
        else {
            try {
                AudioManager audio = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
                int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                mPlayer.setVolume(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no effect when there is no player or it is already paused.
     */
    public void pause(){
        if (mPlayer != null && mPlayer.getPlayWhenReady())
            mPlayer.setPlayWhenReady(false);
    }

    /**
     * Both seek overloads need a live player and bypass the mCanSeek gate.
     */
    public void seekTo(long seekPositionInMs){
        mPlayer.seekTo(seekPositionInMs);
    }
    public void seekTo(int windowIndex, long seekPositionInMs){
        mPlayer.seekTo(windowIndex, seekPositionInMs);
    }

    /**
     * Releases only the player; the ads loader and the Cast listener stay until destroy().
     */
    public void release(){
        releasePlayer();
    }

    /**
     * Showing or hiding the controller and setting the seek gate happen together here; setCanSeek
     * changes only the gate.
     */
    public void enableControls(boolean canSeek){
        if(canSeek)
            mPlayerView.showController();
        else
            mPlayerView.hideController();

        mCanSeek = canSeek;
    }

    public boolean getCanSeek(){
        return mCanSeek;
    }

    public void setCanSeek(boolean canSeek){
        mCanSeek = canSeek;
    }

    /**
     * Reports play-when-ready, which is also true while buffering, not whether frames are
     * currently playing.
     */
    public boolean isPlaying(){
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean isStreamRequested(){
        return mIsStreamRequested;
    }

    public void setWhizVideoPlayerCallback(WhizVideoPlayerCallback callback){
        mPlayerCallback = callback;
    }

    /**
     * Converts window position to period position by subtracting the period's offset in the
     * window. For example, with the player at 5000 ms and a period offset of -60000 ms, the result
     * is 65000 ms. With an empty timeline, the raw position is returned.
     */
    public long getCurrentPositionPeriod(){
        long duration = mPlayer.getCurrentPosition();
        Timeline timeline = mPlayer.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            Timeline.Period period = timeline.getPeriod(mPlayer.getCurrentPeriodIndex(), mPeriod);
            duration -= period.getPositionInWindowMs();
        }
        return duration;
    }

    public long getDuration(){
        return mPlayer.getDuration();
    }

    /**
     * Builds a player first if needed and makes the view visible again, undoing the hiding done
     * for inline casting. A playing player is paused and its position saved, and a buffering one
     * is told to play; a paused-ready or ended player is left as it is.
     */
    public void updatePlayPauseButton(){
        try {
            if (mPlayer == null) {
                initPlayer();
            }
            mPlayerView.setVisibility(View.VISIBLE);
            if (mPlayer.isPlaying()) {
                mPlayer.setPlayWhenReady(false);
                updateResumePosition();
            } else if (mPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                mPlayer.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player but keeps the ads loader and Cast listener; because mIsStreamRequested
     * is cleared, the next play() rebuilds the player.
     */
    public void onStop() {
        releasePlayer();
    }
    /**
     * Final teardown of the Cast listener and ads loader; the player itself is released only by
     * onStop, release or the error and completion paths.
     */
    public  void destroy(){
        /* Remove chromecast listener */
        removeCastListener();
        //remove ima ad loader
        releaseAdsLoader();
    }

    /**
     * A null device name restores the local play button and hides the status; otherwise the status
     * shows the device name and the play button is hidden.
     */
    private void showCastingStatus(String deviceName) {
        try {
            if (mCastingStatusTextView != null) {
                if (deviceName == null) {
                    mCastingStatusTextView.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                } else {
                    mCastingStatusTextView.setVisibility(View.VISIBLE);
                    mCastingStatusTextView.setText(mParentActivity.getString(R.string.casting_to_device,
                            deviceName));
                    mPlayButton.setVisibility(View.GONE);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View view) {
        if(mCCbutton != null && view.getId() == mCCbutton.getId()) {
                // The dialog opens only when none is showing and the selector has tracks to offer;
                // the dismiss listener re-enables it.
                if (!mIsShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(mTrackSelector)) {
                    mIsShowingTrackSelectionDialog = true;
                    TrackSelectionDialog trackSelectionDialog =
                            TrackSelectionDialog.createForTrackSelector(
                                    mTrackSelector,
                                    /* onDismissListener= */ dismissedDialog -> mIsShowingTrackSelectionDialog = false);
                    trackSelectionDialog.show(mParentActivity.getSupportFragmentManager(), /* tag= */ null);
                }
        }
        else if (mMuteButton != null && view.getId() == mMuteButton.getId()){
            if (mPlayer != null)
               muteAudio(mPlayer.getVolume() > 0.0f);
        }
    }
    /**
     * Called by PlayerView's retry control; the rebuild resumes from the saved resume point.
     */
    @Override
    public void preparePlayback() {
        initPlayer();
    }

    /**
     * Header and footer take the controller's visibility value directly, so they show and hide
     * with the controls.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if(mHeaderLayout != null)
            mHeaderLayout.setVisibility(visibility);
        if(mFooterLayout != null)
            mFooterLayout.setVisibility(visibility);
    }

    @SuppressWarnings("unchecked")
    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the URI path with no extension override. For example, a path
        // ending in .m3u8 gives HLS, .mpd gives DASH, and an unrecognized one gives TYPE_OTHER,
        // which plays progressively. The default branch throws IllegalStateException, which
        // initPlayer catches.
        int type = Util.inferContentType(uri, null);
        // Live video arrives as HLS, so an HLS stream is cast as a live one.
        mIsLiveVideo = type == C.TYPE_HLS;
        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(uri);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(uri);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return mediaSource;
    }

    /**
     * Builds a license callback with the application's HTTP data source factory and extra key
     * request headers, then replaces any previous MediaDrm with one for the given scheme UUID.
     */
    private DefaultDrmSessionManager buildDrmSessionManagerV18(
            UUID uuid,
            String licenseUrl,
            String[] keyRequestPropertiesArray,
            boolean multiSession)
            throws UnsupportedDrmException {
        HttpDataSource.Factory licenseDataSourceFactory = ((MFApp) (mParentActivity.getApplication())).buildHttpDataSourceFactory();
        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);
        if (keyRequestPropertiesArray != null) {
            // Entries are read as name and value pairs. For example, a length of 5 uses indices 0
            // and 1 and indices 2 and 3, and the fifth entry is ignored.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                        keyRequestPropertiesArray[i + 1]);
            }
        }
        releaseMediaDrm();
        mMediaDrm = FrameworkMediaDrm.newInstance(uuid);
        return new DefaultDrmSessionManager(uuid, mMediaDrm, drmCallback, null, multiSession);

    }
    private void releaseMediaDrm() {
        if (mMediaDrm != null) {
            mMediaDrm.release();
            mMediaDrm = null;
        }
    }
    /**
     * Saves play-when-ready, track selector parameters and the resume point before releasing, so
     * the next initPlayer can restore them; audio focus is given up with the player.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mShouldAutoPlay = mPlayer.getPlayWhenReady();
            updateTrackSelectorParameters();
            updateResumePosition();
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            mIsStreamRequested = false;

            abandonAudioFocus();
        }
        // The ads loader is only detached, not released, so createMediaSource can reuse it when
        // the ad tag is unchanged.
        if (mAdsLoader != null) {
            mAdsLoader.setPlayer(null);
        }
    }

    /**
     * Sets only the position. initPlayer seeks only when mResumeWindow is set, for example by
     * updateResumePosition; otherwise this value is ignored.
     */
    public void setResumePosition(int resumePositionInMs){
        mResumePosition = resumePositionInMs;
    }
    /**
     * Needs a live player; content position leaves out ad time, and it is clamped so a negative
     * value is stored as 0.
     */
    private void updateResumePosition() {
        mResumeWindow = mPlayer.getCurrentWindowIndex();
        mResumePosition = Math.max(0, mPlayer.getContentPosition());
    }

    /**
     * INDEX_UNSET makes initPlayer skip the resume seek and prepare with a position reset.
     */
    public void clearResumePosition() {
        mResumeWindow = C.INDEX_UNSET;
        mResumePosition = C.TIME_UNSET;
    }

    /**
     * With an ad tag, the content source is wrapped in an ads source. When no ads source can be
     * built, the content plays alone and a message is shown. Without an ad tag, any existing
     * loader is released.
     */
    private MediaSource createMediaSource() {
        MediaSource mediaSource = buildMediaSource(Uri.parse(mVideoInfo.getVideoUrl()));
        if (mVideoInfo.getAdTagUrl() != null) {
            Uri adTagUri = Uri.parse(mVideoInfo.getAdTagUrl());
            // Uri equality compares the full URI, so the same tag keeps its loader and any tag
            // change releases it first.
            if (!adTagUri.equals(mLoadedAdTagUri)) {
                releaseAdsLoader();
                mLoadedAdTagUri = adTagUri;
            }
            MediaSource adsMediaSource = createAdsMediaSource(mediaSource, adTagUri);
            if (adsMediaSource != null)
                mediaSource = adsMediaSource;
            else
                showSnackbarMessage(mParentActivity.getString(R.string.ima_not_loaded));
        } else {
            releaseAdsLoader();
        }
        return mediaSource;

    }

    /**
     * The IMA loader is loaded by reflection, so the extension is optional. A missing class
     * returns null, and any other failure is wrapped in a RuntimeException, which initPlayer
     * catches. An existing loader is reused, and it is attached to the current player each time.
     */
    private MediaSource createAdsMediaSource(MediaSource mediaSource, Uri adTagUri) {
        try {
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");

            if (mAdsLoader == null) {
                mAdsLoader = loaderClass.asSubclass(AdsLoader.class).getConstructor(Context.class, Uri.class).newInstance(mParentActivity, adTagUri);
            }
            MediaSourceFactory adMediaSourceFactory = new DefaultMediaSourceFactory(mMediaDataSourceFactory);
            mAdsLoader.setPlayer(mPlayer);
            return new AdsMediaSource(mediaSource, new DataSpec(adTagUri), adTagUri, adMediaSourceFactory, mAdsLoader, mPlayerView);
        } catch (ClassNotFoundException e) {
            // IMA extension not loaded.
            Utils.log(e.getMessage());
            return null;
        } catch (Exception e) {
            Utils.log(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Also clears the tag URI and the overlay frame where the ad UI was drawn; needs mPlayerView
     * while a loader exists.
     */
    public void releaseAdsLoader() {
        if (mAdsLoader != null) {
            mAdsLoader.release();
            mAdsLoader = null;
            mLoadedAdTagUri = null;
            mPlayerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    /**
     * Needs mPlayerView, which anchors the Snackbar.
     */
    private void showSnackbarMessage(String message) {
      Snackbar.make(mPlayerView, message, Snackbar.LENGTH_LONG).show();
    }
    /**
     * Creates the focus listener lazily and requests full focus for the music stream; the result
     * is logged and returned, but initPlayer and resumeVideo ignore it.
     */
    private int getAudioFocus() {
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = focusChange -> {
                // A transient loss pauses. A permanent loss also gives up focus, which nulls the
                // listener so the next request builds a new one. Any other change is ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    mPlayer.setPlayWhenReady(false);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    mPlayer.setPlayWhenReady(false);
                    abandonAudioFocus();
                }
            };
        }

        int result =  ((AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Utils.log("requestAudioFocus() result: " + result);

        return result;
    }

    /**
     * Nulling the listener marks focus as given up, so a repeated call does nothing.
     */
    private void abandonAudioFocus(){
        if (mAudioFocusChangeListener != null) {
            AudioManager audio = (AudioManager)
                    MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            audio.abandonAudioFocus(mAudioFocusChangeListener);
            mAudioFocusChangeListener = null;
        }
    }
    /**
     * Makes the CC button visible when any text renderer has at least one track group. This method
     * never hides the button, so it keeps its visibility across later track changes. It needs
     * mTrackSelector and mPlayer.
     */
    private void updateCCButton() {
        if (mCCbutton == null)
            return;

        MappingTrackSelector.MappedTrackInfo mTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        if (mTrackInfo == null) {
            return;
        }
        for (int i = 0; i < mTrackInfo.getRendererCount(); i++) {
            if (mTrackInfo.getTrackGroups(i).length != 0) {
                if (mPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    mCCbutton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Keeps the last parameters of the selector before releasePlayer drops it.
     */
    private void updateTrackSelectorParameters() {
        if (mTrackSelector != null) {
            mTrackSelectorParameters = mTrackSelector.getParameters();
        }
    }
    /**
     * Needs mPlayerView; returns whether the view handled the key.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mPlayerView.dispatchKeyEvent(event);
    }

    /**
     * onPlaybackError may receive null when the error was not a decoder initialization failure.
     */
    public interface VideoPlayerStateListener {
        void onPlaybackComplete();
        void onPlaybackError(String errorString);
    }


    /**
     * onSeek replaces the player seek for controller seeks; onUserTextReceived gets each ID3 TXXX
     * value.
     */
    public interface WhizVideoPlayerCallback{
        void onSeek(int windowIndex, long positionMs);
        void onUserTextReceived(String text);
    }

    /* Setup Chromecast Listener*/
    private void setupCastListener() {
        // Started and resumed sessions take over playback. Ended, failed and suspended sessions
        // hand playback back locally. The starting, ending and resuming callbacks do nothing.
        mSessionManager = CastContext.getSharedInstance(mParentActivity).getSessionManager();
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                onApplicationDisconnected();
            }


            private void onApplicationConnected(CastSession castSession) {
                try {
                    mCastSession = castSession;
                    if (mVideoInfo.getVideoUrl() != null) {
                        // Pause the local player and continue from its position on the cast device
                        updatePlayPauseButton();
                        // A negative current position is sent as 0.
                        long seekPosition = mPlayer.getCurrentPosition() > 0 ? mPlayer.getCurrentPosition() : 0;
                        loadRemoteMedia(seekPosition, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Restores the local play button and view; updatePlayPauseButton may build a player if
            // none exists.
            private void onApplicationDisconnected() {
                showCastingStatus(null);
                updatePlayPauseButton();
            }
        };
        prepareCastListener();
    }

    /**
     * Refreshes the current session and registers the listener; needs mSessionManager, so
     * setupCastListener or resumeVideo must have run, and any exception is printed.
     */
    public void prepareCastListener() {

        try {
            if(ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {

                mCastSession = mSessionManager.getCurrentCastSession();
                mSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Unregisters the listener and forgets the session when Cast is configured; a later
     * prepareCastListener can register it again.
     */
    public void removeCastListener(){
        try {
            if(ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
                mSessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession.class);
                mCastSession = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * load the media to Chromecast
     */
    private void loadRemoteMedia(long seekPosition, boolean autoPlay) {
        // Returns silently without a session or remote client.
        if (mCastSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        // The cast device always starts playing at the given position.
        MediaLoadOptions options = new MediaLoadOptions.Builder()
                .setAutoplay(true)
                .setPlayPosition(seekPosition).build();

        remoteMediaClient.load(buildMediaInfo(), options);

        // Inline players hide and pause the local view and show the device name; otherwise the
        // expanded controls activity is started with request code CHROME_CAST, and its result
        // returns to the parent activity.
        if (mIsInlinePlayer) {
            mPlayerView.setVisibility(View.GONE);
            pause();
            showCastingStatus(mCastSession.getCastDevice().getFriendlyName());
            mProgressBar.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent(mParentActivity,ExpandedControlsActivity.class);
            mParentActivity.startActivityForResult(intent, CHROME_CAST);
        }


    }

    /**
     * build media info to chromecast
     * @return MediaInfo object
     */
    private MediaInfo buildMediaInfo() {
        // Uses mIsLiveVideo from the last buildMediaSource. Live streams are sent as HLS with TV
        // show metadata and no captions. Other streams are sent as buffered MP4 with one caption
        // track, id 1, when a captions URL exists. A thumbnail and a title are added when present.
        try {
            MediaInfo.Builder builder;

            MediaMetadata movieMetadata;

            builder = new MediaInfo.Builder(mVideoInfo.getVideoUrl());
            if (mIsLiveVideo) {
                movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
                builder.setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegURL");
            } else {
                movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType("video/mp4");
                if (!TextUtils.isEmpty(mVideoInfo.getCaptionsUrl())) {
                    ArrayList<MediaTrack> tracks = new ArrayList<>();
                    tracks.add(new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                            .setContentId(mVideoInfo.getCaptionsUrl()).build());
                    builder.setMediaTracks(tracks);
                }
            }
            if (!TextUtils.isEmpty(mVideoInfo.getThumbnailUrl()))
                movieMetadata.addImage(new WebImage(Uri.parse(mVideoInfo.getThumbnailUrl())));
            String title = mVideoInfo.getVideoTitle();
            if (!TextUtils.isEmpty(title)) {
                // For example, a 50-character title becomes its first 39 characters plus "...", 42
                // characters in total.
                if (title.length() > 40) {
                    title = title.substring(0, 39) + "...";
                }
                movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
            }
            builder.setMetadata(movieMetadata);
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }



}
