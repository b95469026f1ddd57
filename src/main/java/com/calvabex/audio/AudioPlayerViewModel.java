package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audiodownloads.AudioDownloadsModel;

import java.util.Observable;

/**
 * What the audio player is doing now, shared by the player adapters and the screens. Observers are
 * told of every change of item or of playing state.
 */
public class AudioPlayerViewModel extends Observable {

    private static AudioPlayerViewModel instance;

    private MediaMetadataCompat currentMediaMetadata;
    private boolean playing;
    private boolean subscriptionValidated;

    private AudioPlayerViewModel() {
    }

    public static synchronized AudioPlayerViewModel getInstance() {
        if (instance == null) {
            instance = new AudioPlayerViewModel();
        }
        return instance;
    }

    public void setMediaMetadata(MediaMetadataCompat metadata) {
        currentMediaMetadata = metadata;
        setChanged();
        notifyObservers();
    }

    public MediaMetadataCompat getCurrentMediaMetadata() {
        return currentMediaMetadata;
    }

    /**
     * The media id of the current item (its stream or media URL), or "" when there is none.
     */
    public String getNowPlayingAudioUrl() {
        String url = currentMediaMetadata == null ? null
                : currentMediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        return url == null ? "" : url;
    }

    public long getCurrentMediaSectionId() {
        return currentMediaMetadata == null ? 0 : currentMediaMetadata.getLong(AudioLibrary.KEY_SECTION_ID);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        setChanged();
        notifyObservers();
    }

    public boolean isCurrentMediaAdvt() {
        return currentMediaMetadata != null
                && currentMediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) > 0;
    }

    /**
     * The current item can play without network when it has been downloaded.
     */
    public boolean canPlayOffline() {
        return AudioDownloadsModel.getInstance().isDownloaded(getNowPlayingAudioUrl());
    }

    public void setSubscriptionValidated(boolean subscriptionValidated) {
        this.subscriptionValidated = subscriptionValidated;
    }
}
