/*
 * Stand-in for the Triton Digital player SDK (com.tritondigital.player), which no registry serves:
 * the base player type and the listener interfaces TritonPlayerAdapter uses.
 */
package com.tritondigital.player;

import android.os.Bundle;

import com.google.android.exoplayer2.Format;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_STOPPED = 205;
    public static final int STATE_PAUSED = 206;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMetaDataReceivedListener {
        void onMetaDataReceived(MediaPlayer player, Bundle metadata);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int what, int extra);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnAnalyticsReceivedListener {
        void onAnalyticsReceivedListener(MediaPlayer player, Format format);
    }

    public abstract int getState();
}
