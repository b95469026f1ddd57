/*
 * Stand-in for the Triton Digital player SDK's TritonPlayer. It plays the station's stream with
 * android.media.MediaPlayer. The stream of a mount is found at the URL made from the system
 * property "triton.stream.url" (a format with the mount as its one %s), by default the broadcaster's
 * public mount redirect.
 */
package com.tritondigital.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

public class TritonPlayer extends MediaPlayer {
    private static final String STREAM_URL_FORMAT =
            System.getProperty("triton.stream.url", "https://playerservices.streamtheworld.com/api/livestream-redirect/%s.mp3");

    private final Bundle settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.media.MediaPlayer player;
    private int state = STATE_STOPPED;
    private OnStateChangedListener stateListener;
    private OnInfoListener infoListener;

    public TritonPlayer(Context context, Bundle settings) {
        this.settings = settings;
    }

    public void setMediaRoute(MediaRouter.RouteInfo route) {
        // Only the local route plays here.
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        // A plain stream carries no cue points.
    }

    public void setOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    public void setOnAnalyticsReceivedListener(OnAnalyticsReceivedListener listener) {
    }

    @Override
    public int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        if (stateListener != null) {
            handler.post(() -> stateListener.onStateChanged(this, newState));
        }
    }

    public void play() {
        if (player != null && state == STATE_PAUSED) {
            player.start();
            setState(STATE_PLAYING);
            return;
        }
        if (player != null) {
            return;
        }
        player = new android.media.MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(mp -> {
            mp.start();
            setState(STATE_PLAYING);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (infoListener != null) {
                infoListener.onInfo(this, what, extra);
            }
            setState(STATE_ERROR);
            return true;
        });
        player.setOnCompletionListener(mp -> setState(STATE_STOPPED));
        setState(STATE_CONNECTING);
        try {
            player.setDataSource(String.format(STREAM_URL_FORMAT, settings.getString("station_mount")));
            player.prepareAsync();
        } catch (Exception e) {
            setState(STATE_ERROR);
        }
    }

    public void pause() {
        if (player != null && state == STATE_PLAYING) {
            player.pause();
            setState(STATE_PAUSED);
        }
    }

    public void seekTo(int position) {
        // A live stream has no position to seek to.
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        setState(STATE_STOPPED);
    }
}
