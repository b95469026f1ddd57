/*
 * Shows the expanded Cast controls and reports back to the host activity how playback ended.
 * onCreateView builds a UIMediaController, binds the image, loading indicator, position texts,
 * seek bar, captions and play/pause button to it, and registers a session and a status listener. A
 * Timer task samples the seek bar every two seconds into seekbar_progress. The host activity is
 * finished with a result when there is no session at creation, when the session ends, when
 * playback finishes or when the remote client disappears. The timer is cancelled on the last three
 * paths and in onDestroy, which also unregisters both listeners.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.calvabex.mflib_common.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for the expanded controls page.
 */
public class ExpandedControlsFragment extends Fragment {

    private static final String TAG = "ExpandedControlsFrgmnt";
    /**
     * Created in onCreateView and disposed in onDestroy; every view binding in this fragment goes
     * through it.
     */
    private UIMediaController mUIMediaController;
    /**
     * Read by the timer task on the UI thread to record the last position.
     */
    private SeekBar mSeekBar;
    /**
     * Assigned in setUpBackgroundImage, so updateSubtitle and onSendingRemoteMediaRequest depend
     * on the views having been loaded first.
     */
    private TextView mSubtitleTextView;

    /**
     * Set on the controller in onCreateView and cleared in onDestroy; drives finishing, subtitle
     * and title updates.
     */
    private final RemoteMediaClient.Listener mPostRemoteMediaClientListener =
            new RemoteMediaClientListener();

    /**
     * Added to the session manager in onCreateView and removed in onDestroy.
     */
    private final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();
    /**
     * Cancelled in onDestroy, on session end and on finished playback. A cancelled java.util.Timer
     * throws if scheduled again, so it only ever runs the one task from setUpSeekbarControls.
     */
    Timer timer = new Timer();
    /**
     * Last non-zero seek bar progress, returned to the caller as the "seekbar_progress" extra. It
     * is only written on the UI thread, so UI callbacks can read it without locking.
     */
    int seekbar_progress = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no current cast session there is nothing to control, so the host finishes with
        // RESULT_CANCELED and a resume_video extra.
        if(CastContext.getSharedInstance(getContext()).getSessionManager().getCurrentCastSession() == null) {
            getActivity().setResult(Activity.RESULT_CANCELED, new Intent().putExtra("resume_video", true));
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller must exist before loadAndSetupViews, which binds each view to it.
        mUIMediaController = new UIMediaController(getActivity());
        mUIMediaController.setPostRemoteMediaClientListener(mPostRemoteMediaClientListener);
        CastContext.getSharedInstance(getActivity()).getSessionManager()
                .addSessionManagerListener(mSessionManagerListener);

        // Inflated with the container as parent for layout params but not attached, so the
        // returned view is the inflated layout root.
        View rootView = inflater.inflate(R.layout.cast_expanded_controls_fragment,
                container, false);
        loadAndSetupViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the subtitle and title from the session as it is now; later changes arrive through
        // the listeners.
        updateSubtitle();
        updateToolbarTitle();
    }

    @Override
    public void onDestroy() {
        // Stops the polling task first so it no longer posts seek bar reads during teardown.
        if(timer != null)
            timer.cancel();
        CastContext.getSharedInstance(getActivity()).getSessionManager()
                .removeSessionManagerListener(mSessionManagerListener);

        if (mUIMediaController != null) {
            // The status listener is cleared before dispose so no further callbacks reach this
            // fragment.
            mUIMediaController.setPostRemoteMediaClientListener(null);
            mUIMediaController.dispose();
        }
        super.onDestroy();
    }

    /**
     * Returns 0 until the polling task has seen a non-zero position.
     */
    public int getSeekbarProgress() {
        return seekbar_progress;
    }

    private void loadAndSetupViews(View rootView) {
        // setUpBackgroundImage must run first because it also assigns the subtitle view used by
        // updateSubtitle.
        setUpBackgroundImage(rootView);
        setUpSeekbarControls(rootView);
        setUpTransportControls(rootView);
    }

    private void setUpBackgroundImage(View rootView) {
        ImageView mBackgroundImageView = (ImageView) rootView.findViewById(R.id.background_imageview);
        ProgressBar mLoadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        mSubtitleTextView = (TextView) rootView.findViewById(R.id.subtitle_textview);
        // The drawable is the placeholder shown while no image for the current item is loaded.
        mUIMediaController.bindImageViewToImageOfCurrentItem(
                mBackgroundImageView,
                -1,
                R.drawable.ab_transparent_democast);
        mUIMediaController.bindViewToLoadingIndicator(mLoadingIndicator);
    }

    private void setUpSeekbarControls(View rootView) {
        TextView mStartText = (TextView) rootView.findViewById(R.id.start_text);
        TextView mEndText = (TextView) rootView.findViewById(R.id.end_text);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        mUIMediaController.bindTextViewToStreamPosition(mStartText, true);
        mUIMediaController.bindTextViewToStreamDuration(mEndText);
        // The controller drives the seek bar's progress from the remote stream and seeks when the
        // user drags it.
        mUIMediaController.bindSeekBar(mSeekBar);
        // Runs on the timer thread, so the read is posted to the UI thread where the SeekBar
        // belongs.
        TimerTask doAsynchronousTask = new TimerTask() {

            // run on another thread

            @Override

            public void run() {

                // remember the last non-zero seek bar position
                getActivity().runOnUiThread(() -> {
                    // Zero is skipped so a reset to 0 does not erase the last real position; reads
                    // of 40, 55 and then 0 leave seekbar_progress at 55.
                    if(mSeekBar != null && mSeekBar.getProgress() != 0)
                        seekbar_progress = mSeekBar.getProgress();
                });
            }

        };
        // First sample after one second, then every two seconds: at 1000, 3000, 5000 ms and so on.
        timer.schedule(doAsynchronousTask, 1000, 2000);

    }

    private void setUpTransportControls(View rootView) {
        // Only slots 1 and 3 get controls; slot 5 is hidden with INVISIBLE, which keeps its space
        // in the layout unlike GONE.
        ImageButton mClosedCaptionImageView = (ImageButton) rootView.findViewById(R.id.button_image_view_1);
        setUpClosedCaptionButton(mClosedCaptionImageView, false, mUIMediaController);

        ImageButton mPlayPauseToggleImageView = (ImageButton) rootView.findViewById(R.id.button_image_view_3);

        setUpPlayPauseToggleButton(mPlayPauseToggleImageView, true, mUIMediaController);

        ImageButton mMuteToggleImageView = (ImageButton) rootView.findViewById(R.id.button_image_view_5);
        mMuteToggleImageView.setVisibility(View.INVISIBLE);
    }

    private void setUpPlayPauseToggleButton(ImageButton btn, boolean isPlaying, UIMediaController
            controller){
        // Gives the button the theme's borderless ripple before its image is set.
        setButtonBackgroundResource(btn);
        Drawable pause, play;
            pause = ContextCompat.getDrawable(btn.getContext(),
                    R.drawable.ic_pause_circle_white_80dp);

            play = ContextCompat.getDrawable(btn.getContext(),
                    R.drawable.ic_play_circle_white_80dp);
        if(isPlaying) {
            // Starts on the play drawable; the controller then swaps between play and pause as the
            // remote player state changes. No stop drawable or loading view is passed.
            btn.setImageDrawable(play);
            controller.bindImageViewToPlayPauseToggle(btn, play, pause, null,
                    null, false);
        }
        else {
            pause = ContextCompat.getDrawable(btn.getContext(),
                    R.drawable.ic_pause_circle_white_80dp);

            play = ContextCompat.getDrawable(btn.getContext(),
                    R.drawable.ic_play_circle_white_80dp);
            btn.setImageDrawable(play);
            controller.bindImageViewToPlayPauseToggle(btn, play, pause, null,
                    null, false);
        }
    }

    private void setButtonBackgroundResource(ImageButton btn) {
        // Resolves the theme attribute for the borderless selectable background.
        int[] attr = new int[]{R.attr.selectableItemBackgroundBorderless};

        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(attr);

        // Falls back to 0 if the theme does not define the attribute, and setBackgroundResource(0)
        // then clears the background. The array is recycled right after reading; the plain int id
        // stays valid.
        int backgroundResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        btn.setBackgroundResource(backgroundResId);
    }

    private void setUpClosedCaptionButton(ImageButton btn, boolean isSelected, UIMediaController
            controller) {
        setButtonBackgroundResource(btn);
        btn.setImageDrawable(ContextCompat.getDrawable(btn.getContext(),
                R.drawable.cc));
        // The controller handles clicks and enabled state for the caption button based on the
        // remote media.
        controller.bindViewToClosedCaption(btn);
    }

    /**
     * Only the end of a session is handled; the other callbacks do nothing.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener {

        @Override
        public void onSessionEnded(Session session, int error) {
            if(timer != null)
                timer.cancel();
            // Reports the last sampled position so the caller can continue from it locally.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("seekbar_progress", getSeekbarProgress()));
            getActivity().finish();
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
        }

        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }
    }

    private class RemoteMediaClientListener implements RemoteMediaClient.Listener {

        @Override
        public void onStatusUpdated() {
            try {
                // A null client means no connected cast session, so the host finishes with
                // RESULT_CANCELED. The method does not return here, so updateSubtitle still runs
                // afterwards.
                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                    if(timer != null)
                        timer.cancel();
                }
                updateSubtitle();
                if(remoteMediaClient!= null) {
                    // Idle because the media finished means playback reached the end, so 100 is
                    // reported in place of the sampled progress.
                    if (remoteMediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && remoteMediaClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                        if (timer != null)
                            timer.cancel();
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("seekbar_progress", 100));
                        getActivity().finish();
                    }
                }
            }
            catch(Exception e) {
                // Any exception during the status update is printed and ignored so the callback
                // never throws.
                e.printStackTrace();
            }
        }

        @Override
        public void onAdBreakStatusUpdated() {}

        @Override
        public void onMetadataUpdated() {
            // New metadata may carry a new title, so the action bar is refreshed.
            updateToolbarTitle();
        }
        @Override
        public void onPreloadStatusUpdated() {}
        @Override
        public void onQueueStatusUpdated() {}
        @Override
        public void onSendingRemoteMediaRequest() {
            // Shown while a request is pending; the next status update replaces it through
            // updateSubtitle.
            mSubtitleTextView.setText(getResources().getString(R.string.loading));
        }

    }

    private void updateToolbarTitle() {
        // The title is left unchanged unless a connected client has a media session with media
        // info and metadata.
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();

        if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                MediaMetadata metadata = mediaInfo.getMetadata();
                // Turns on title display in the support action bar, which needs the host to be an
                // AppCompatActivity, then shows the metadata title.
                if (metadata != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                            metadata.getString(MediaMetadata.KEY_TITLE));
                }
            }
        }
    }

    /**
     * Returns a {@link RemoteMediaClient} only when a valid cast session exists.
     * Note: This is just a convenience method.
     * @return A RemoteMediaClient if a valid cast session exists or null if not
     */
    private RemoteMediaClient getRemoteMediaClient() {
        // Stays null both when there is no session and when the session exists but is not yet
        // connected.
        RemoteMediaClient remoteMediaClient = null;
        CastSession castSession =
                CastContext.getSharedInstance(getContext()).getSessionManager()
                        .getCurrentCastSession();
        if (castSession != null && castSession.isConnected()) {
            remoteMediaClient = castSession.getRemoteMediaClient();
        }
        return remoteMediaClient;
    }

    private void updateSubtitle() {
        // Tracks whether a device name was shown so the text can be cleared otherwise, keeping a
        // stale device name from staying on screen.
        boolean hasSubtitle = false;
        CastSession castSession =
                CastContext.getSharedInstance(getContext()).getSessionManager()
                        .getCurrentCastSession();
        if (castSession != null) {
            CastDevice device = castSession.getCastDevice();
            if (device != null) {
                String friendlyName = device.getFriendlyName();
                // An empty or null friendly name counts as no subtitle.
                if (!TextUtils.isEmpty(friendlyName)) {
                    mSubtitleTextView.setText(getResources().getString(R.string
                            .cast_casting_to_device, friendlyName));
                    hasSubtitle = true;
                }
            }

        }
        if (!hasSubtitle) {
            mSubtitleTextView.setText("");
        }
    }

}
