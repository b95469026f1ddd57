package com.calvabex.androidautodataloader.businessmodel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the publication's car feed (config "carplay" feed_url) for the Android Auto browse tree: a copy
 * of the feed in the app's files, replaced on each successful download and deleted when the config
 * drops the feed.
 */
public class AndroidAutoDataLoader {
    private static final String TAG = "AndroidAutoDataLoader";
    private static final String DATA_FILE = "android_auto_feed";

    private final File dataFile;

    public AndroidAutoDataLoader(Context context) {
        dataFile = new File(context.getFilesDir(), DATA_FILE);
    }

    /**
     * Downloads the feed and keeps it; a failed download keeps the copy already held. Blocks, so it is
     * called off the main thread. Returns whether a new copy was stored.
     */
    public boolean loadData(String feedUrl) {
        HttpURLConnection connection = null;
        File partial = new File(dataFile.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "car feed " + feedUrl + " answered " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return partial.renameTo(dataFile);
        } catch (Exception e) {
            Log.w(TAG, "car feed " + feedUrl + " not loaded: " + e);
            partial.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void deleteData(Context context) {
        new File(context.getFilesDir(), DATA_FILE).delete();
    }
}
