/*
 * Wraps a concrete player with audio focus handling: play() asks for music focus and, only when it
 * is granted, registers the headphone-unplug receiver and calls onPlay(). pause() and stop() drop
 * the receiver, and usually the focus, before calling onPause() or onStop(). Focus changes come in
 * through onAudioFocusChange, which ducks the volume, pauses or resumes. The receiver flag and
 * mPlayOnAudioFocus are the state these paths share.
 */
package com.calvabex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Base of the players AudioService drives. play(), pause() and stop() hold audio focus and the
 * "becoming noisy" receiver around the player's own onPlay(), onPause() and onStop().
 */
public abstract class PlayerAdapter implements AudioManager.OnAudioFocusChangeListener {

    private static final float VOLUME_NORMAL = 1.0f;
    /**
     * Ducked volume is a fifth of full; the next AUDIOFOCUS_GAIN sets it back to 1.0 if the player
     * is still playing.
     */
    private static final float VOLUME_DUCK = 0.2f;

    private final Context mApplicationContext;
    private final AudioManager mAudioManager;
    /**
     * Lets repeated play() calls register the receiver only once, and lets pause() or stop()
     * unregister only what is registered, since unregistering an unregistered receiver throws
     * IllegalArgumentException.
     */
    private boolean mNoisyReceiverRegistered = false;
    /**
     * Set only by a transient focus loss while playing. While it is set, pause() keeps focus, and
     * the next gain calls play().
     */
    private boolean mPlayOnAudioFocus = false;

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headphones unplugged: pause rather than play out loud.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                pause();
            }
        }
    };

    public PlayerAdapter(Context context) {
        mApplicationContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    public abstract long getProgress();

    protected abstract void onPlay();

    protected abstract void onPause();

    public abstract void onStop();

    public abstract void stopAd();

    public abstract void seekTo(long position);

    public abstract void setVolume(float volume);

    public abstract void setPlaybackSpeed(float speed);

    public final void play() {
        // When focus is denied nothing happens: no receiver and no onPlay().
        if (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (!mNoisyReceiverRegistered) {
                mApplicationContext.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                mNoisyReceiverRegistered = true;
            }
            onPlay();
        }
    }

    public final void pause() {
        // A pause caused by a transient focus loss keeps focus so playback can come back.
        if (!mPlayOnAudioFocus) {
            mAudioManager.abandonAudioFocus(this);
        }
        unregisterNoisyReceiver();
        onPause();
    }

    public final void stop() {
        mAudioManager.abandonAudioFocus(this);
        unregisterNoisyReceiver();
        onStop();
    }

    private void unregisterNoisyReceiver() {
        if (mNoisyReceiverRegistered) {
            mApplicationContext.unregisterReceiver(mNoisyReceiver);
            mNoisyReceiverRegistered = false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Example: a phone call takes focus transiently while audio plays, so the flag is
                // set and pause() keeps focus; when focus comes back, play() restarts the player
                // and the flag is cleared.
                if (mPlayOnAudioFocus && !isPlaying()) {
                    play();
                } else if (isPlaying()) {
                    setVolume(VOLUME_NORMAL);
                }
                mPlayOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only the volume drops; playback goes on and the flag is left as it is.
                setVolume(VOLUME_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    mPlayOnAudioFocus = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Clearing the flag first makes pause() abandon focus, and a later gain will not
                // restart playback.
                mPlayOnAudioFocus = false;
                pause();
                break;
        }
    }
}
