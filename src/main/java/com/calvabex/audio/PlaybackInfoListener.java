package com.calvabex.audio;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * What a PlayerAdapter reports to the service that owns it: state changes, completion, preroll ads
 * and Triton stream metadata.
 */
public interface PlaybackInfoListener {

    void onPlaybackStateChange(PlaybackStateCompat state);

    void onPlaybackCompleted();

    void onAdPlaybackStarted(MediaMetadataCompat adMetadata);

    /**
     * The content item behind the ad, and whether the ad played to its end.
     */
    void onAdPlaybackCompleted(MediaMetadataCompat contentMetadata, boolean fullyPlayed);

    /**
     * True when the item being started streams through the Triton player.
     */
    boolean isTritonStream();

    /**
     * The current adapter asks to hand its item over to the Triton player.
     */
    void onPlayerChangeRequested();

    /**
     * Cue-point metadata of a Triton stream; null when a cue point carries none.
     */
    void onMetadataReceived(Bundle metadata);
}
