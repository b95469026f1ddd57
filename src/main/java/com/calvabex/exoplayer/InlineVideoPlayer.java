/*
 * Owns one WhizVideoPlayer at a time, created in inline mode, and passes play, pause, resume and
 * UI setup on to it. create() has to come first, because the listener, UI-view and mute setters
 * act only on a player that already exists and are otherwise dropped.
 */
package com.calvabex.exoplayer;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * A video that plays inside a page (story media, video chat, native weather): a WhizVideoPlayer
 * in inline mode on the page's player view. Calls before create() or after onDestroy() do
 * nothing.
 */
public class InlineVideoPlayer {

    private WhizVideoPlayer player;

    public void create(FragmentActivity activity, PlayerView playerView, View progressBar, VideoInfo videoInfo) {
        // Releases any earlier player, so a second create() does not leave the old one alive
        // beside the new one.
        onDestroy();
        player = new WhizVideoPlayer(activity, true);
        player.setPlayerView(playerView);
        player.setProgressBar(progressBar);
        player.setVideoInfo(videoInfo);
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    public void pauseVideo() {
        if (player != null) {
            player.pause();
        }
    }

    public void resumeVideo() {
        if (player != null) {
            player.resumeVideo();
        }
    }

    public void onDestroy() {
        if (player != null) {
            // The player is released and then destroyed, and the field is nulled so a repeated
            // onDestroy() does nothing.
            player.release();
            player.destroy();
            player = null;
        }
    }

    public void setPlayerStateListener(WhizVideoPlayer.VideoPlayerStateListener listener) {
        if (player != null) {
            player.setPlayerStateListener(listener);
        }
    }

    /**
     * Set this after create() on each new player, since create() does not carry views over from a
     * previous one.
     */
    public void setPlayerUIViews(TextView castingStatusView, View playButton) {
        if (player != null) {
            player.setInlinePlayerViews(castingStatusView, playButton);
        }
    }

    public void setAutoPlayMute(boolean autoPlayMute) {
        if (player != null) {
            player.setAutoPlayMute(autoPlayMute);
        }
    }
}
