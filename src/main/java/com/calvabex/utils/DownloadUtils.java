package com.calvabex.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio download queue kept in UserPrefs: the DownloadManager id and the file name.
 */
public class DownloadUtils {
    private long downloadId;
    private String fileName;

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The stored form, read back as {"fileName":…,"downloadId":…}. */
    public String toJSON() {
        try {
            return new JSONObject().put("fileName", fileName).put("downloadId", downloadId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
