package com.calvabex.audio;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

/**
 * The live stream that starts by itself (at app start, when enabled, and for the radio alarm):
 * the first favourite station, else the live audio section.
 */
public class AudioAutoStartHelper {

    /**
     * Null when there is no live stream to start.
     */
    public static MediaMetadataCompat getAudioMetaData() {
        ArrayList<Station> favorites = StationsModel.getInstance().getFavoriteStationsList();
        SectionHandler.NewsSection stationsSection = StationsModel.getInstance().getSection();
        if (favorites != null && !favorites.isEmpty() && stationsSection != null) {
            Station station = favorites.get(0);
            return liveMetadata(station.getStreamUrlAndroid(), stationsSection.mSectionId, station.getDisplayName(),
                    station.getDescription(), station.getIconUrl());
        }
        SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection();
        if (section == null) {
            return null;
        }
        return liveMetadata(section.mUrl, section.mSectionId, section.mLabel, "", section.mIconUrl);
    }

    private static MediaMetadataCompat liveMetadata(String url, long sectionId, String title, String subtitle, String iconUrl) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
                .putLong(AudioLibrary.KEY_SECTION_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl)
                .putString(AudioLibrary.KEY_IS_LIVE_STREAM, String.valueOf(true))
                .build();
    }

    /**
     * Whether the live stream starts at app start: never when the app turns the feature off; the
     * first time it does and switches the setting on; after that, as the user has set it.
     */
    public static boolean isAutoPlayEnabled(Context context) {
        if (!context.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)) {
            return false;
        }
        if (!UserPrefs.isLiveAudioAutoPlayDailogShown()) {
            UserPrefs.setLiveAudioAutoPlayDailogShown(true);
            UserPrefs.setLiveAudioAutoPlayEnabled(true);
            return true;
        }
        return UserPrefs.isLiveAudioAutoPlayEnabled();
    }
}
