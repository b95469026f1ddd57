/*
 * Keeps the bar in step with a MediaControllerCompat. The controller callback sets the maximum
 * from the item's duration and the thumb from each playback state. While the item plays, a linear
 * ValueAnimator moves the thumb between state updates. A user drag stops that animation through
 * mIsTracking, and on release it seeks the session to the bar's progress. setMediaController wires
 * in the controller and the two time views, and disconnectController undoes both the registration
 * and the animation.
 */
package com.calvabex.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calvabex.utils.Utils;

/**
 * A seek bar that follows the playback position of a media session and seeks it when the user
 * drags it, showing the elapsed time and the duration in two text views.
 */
public class MediaSeekBar extends AppCompatSeekBar {

    private MediaControllerCompat mMediaController;
    private TextView mElapsedView;
    private TextView mDurationView;
    private ValueAnimator mProgressAnimator;
    /**
     * True from touch start to touch stop; while it is set, the animator cancels itself so it does
     * not pull the thumb away from the finger.
     */
    private boolean mIsTracking = false;

    private final OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mElapsedView != null) {
                // Runs for drags and for animator updates alike, so the elapsed text follows both;
                // progress is the session position in milliseconds.
                Utils.setTextViewTime(mElapsedView, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mMediaController != null) {
                // The seek is sent only on release, so a whole drag produces a single seek.
                mMediaController.getTransportControls().seekTo(getProgress());
            }
            mIsTracking = false;
        }
    };

    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Each new state replaces any running animation, so at most one animator drives the
            // bar.
            if (mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
            if (state == null) {
                return;
            }
            int progress = (int) state.getPosition();
            setProgress(progress);
            // While playing, the bar moves on by itself up to the end of the item.
            float speed = state.getPlaybackSpeed() > 0 ? state.getPlaybackSpeed() : 1f;
            // Real time left to the end at this speed: max 60000, progress 20000 and speed 2 give
            // 20000 ms; a speed of zero or below counts as 1.
            int remaining = (int) ((getMax() - progress) / speed);
            // Paused, buffering or stopped states, and a bar already at its end, leave the thumb
            // where the position put it.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING && remaining > 0) {
                mProgressAnimator = ValueAnimator.ofInt(progress, getMax()).setDuration(remaining);
                mProgressAnimator.setInterpolator(new LinearInterpolator());
                mProgressAnimator.addUpdateListener(animation -> {
                    if (mIsTracking) {
                        // A cancelled animation is not restarted here; the next playback state,
                        // such as the one after the seek, starts a new one.
                        animation.cancel();
                    } else {
                        setProgress((int) animation.getAnimatedValue());
                    }
                });
                mProgressAnimator.start();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A missing or zero duration keeps the previous maximum and duration text.
            long duration = metadata == null ? 0 : metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if (duration > 0) {
                setMax((int) duration);
                if (mDurationView != null) {
                    Utils.setTextViewTime(mDurationView, (int) duration);
                }
            }
        }
    };

    public MediaSeekBar(Context context) {
        super(context);
        setOnSeekBarChangeListener(mSeekListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(mSeekListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(mSeekListener);
    }

    public void setMediaController(MediaControllerCompat mediaController, TextView elapsedView, TextView durationView) {
        // Drops any earlier controller's callback first, so a reused bar listens to one session.
        disconnectController();
        mMediaController = mediaController;
        mElapsedView = elapsedView;
        mDurationView = durationView;
        if (mediaController != null) {
            mediaController.registerCallback(mControllerCallback);
            // Metadata goes first so that the maximum is in place before the state handler works
            // out the remaining time from it.
            mControllerCallback.onMetadataChanged(mediaController.getMetadata());
            mControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        }
    }

    public void disconnectController() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mMediaController = null;
        }
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }
}
