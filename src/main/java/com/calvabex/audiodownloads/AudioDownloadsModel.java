package com.calvabex.audiodownloads;

import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.utils.MFApp;

/**
 * The audio the user has downloaded for listening offline, looked up by the audio's URL.
 */
public class AudioDownloadsModel {

    private static AudioDownloadsModel instance;

    private final AudioDownloadsTable table = new AudioDownloadsTable();

    public static synchronized AudioDownloadsModel getInstance() {
        if (instance == null) {
            instance = new AudioDownloadsModel();
        }
        return instance;
    }

    public boolean isDownloaded(String audioUrl) {
        AudioDownloadsTable.AudioDownloadItem item = getDownloadInfo(audioUrl);
        return item != null && item.getDownloadTimestamp() > 0;
    }

    /**
     * Null when the URL has not been downloaded.
     */
    public AudioDownloadsTable.AudioDownloadItem getDownloadInfo(String audioUrl) {
        return table.find(MFApp.getContext(), audioUrl);
    }

    public void deleteDownloadItem(String audioUrl) {
        table.delete(MFApp.getContext(), audioUrl);
    }
}
