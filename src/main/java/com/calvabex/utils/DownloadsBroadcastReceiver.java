package com.calvabex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.calvabex.activity.SectionFrontActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d("MF", "DownloadsBroadcastReceiver(ACTION_DOWNLOAD_COMPLETE)");
            // A missing id extra becomes 0, which matches no queued download.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();

            UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
            List<DownloadUtils> downloadQueue = new ArrayList<>();
            Set<String> downloads = userPrefs.getDownloadQueue();
            if (downloads != null) {
                // A single malformed entry ends parsing, so any entries after it are dropped and
                // are gone once the queue is rewritten.
                try {
                    // parse the download queue data we saved in shared prefs
                    for (String download : downloads) {
                        JSONObject jsonObject = new JSONObject(download);
                        String fileName = jsonObject.getString("fileName");
                        long id = jsonObject.getLong("downloadId");
                        DownloadUtils downloadUtils = new DownloadUtils();
                        downloadUtils.setDownloadId(id);
                        downloadUtils.setFileName(fileName);
                        downloadQueue.add(downloadUtils);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                Log.d("MF", "DownloadsBroadcastReceiver() download queue is null");
            }

            int indexDownloadDetails = -1;
            boolean isUserInApp = false;
            for (int i = 0; i < downloadQueue.size(); i++) {
                DownloadUtils currentDownload = downloadQueue.get(i);
                // check to see if the download event received matches the list stored of downloads
                if (currentDownload.getDownloadId() == downloadId) {
                    indexDownloadDetails = i;
                    // isUserInApp (the "Download Complete" message) ends up true only when the download is in the queue, reports
                    // STATUS_SUCCESSFUL and its file was copied into the app's files.
                    isUserInApp = true;

                    query.setFilterById(downloadId);
                    DownloadManager systemDownloader = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                    Cursor cursor = systemDownloader.query(query);
                    // check if file was successfully downloaded
                    //  if not we do nothing but remove from the queue and SharedPrefs (will happen later)
                    if (cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        // SUCCESS -- file was downloaded successfully, export it to internal storage for fast access
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(statusIndex)) {
                            String fileName = downloadQueue.get(i).getFileName();
                            File downloadedFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                            if (exportFile(MFApp.getContext(), downloadedFile, fileName)) {
                                SectionFrontActivity.refreshAudioDownloadStatus = true;
                            } else {
                                isUserInApp = false;
                            }
                        } else {
                            isUserInApp = false;
                        }
                    } else {
                        isUserInApp = false;
                    }
                    cursor.close();
                    break;
                }
            }

            // The saved queue is rewritten only when an entry was removed. Failed downloads are
            // dropped as well.
            if (indexDownloadDetails == -1) {
                // we did not find this download id in our list
                Log.d("MF", "DownloadsBroadcastReceiver() could not find download details in download queue");
            } else {
                downloadQueue.remove(indexDownloadDetails);
                Set<String> updateDownloadQueue = new HashSet<>();
                for (int i = 0; i < downloadQueue.size(); i++) {
                    updateDownloadQueue.add(downloadQueue.get(i).toJSON());
                }
                userPrefs.setDownloadQueue(updateDownloadQueue);
            }

            Intent intentLocal = new Intent();
            // the section front reads the message it shows under "toastMsg"; without one it reports a cancelled download
            intentLocal.putExtra("toastMsg", isUserInApp ? "Download Complete" : "");
            intentLocal.setAction("DOWNLOAD_COMPLETE");
            MFApp.getContext().sendBroadcast(intentLocal);
        }
    }

    /**
     * Copies the file into getFilesDir() under the same name, overwriting any existing file, and
     * deletes the external copy only once the copy succeeds. If the copy fails, the external file
     * is kept and any partial copy is removed. Returns whether the copy succeeded.
     */
    private boolean exportFile(Context context, File downloadedFile, String fileName) {
        Log.d("MF", "DownloadsBroadcastReceiver() trying to move downloaded file to app's private folder");
        File dest = new File(context.getFilesDir(), fileName);

        Log.d("MF", downloadedFile.getPath() + "  TO  " + dest.getPath());

        FileChannel src = null;
        FileChannel dst = null;
        try {
                src = new FileInputStream(downloadedFile).getChannel();
                dst = new FileOutputStream(dest).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        boolean copied = false;
        try {
            if (src != null && dst != null) {
                copied = src.transferTo(0, src.size(), dst) == src.size();
            }
        } catch(Exception cause) {
            cause.printStackTrace();
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException exc2) {
                copied = false;
                exc2.printStackTrace();
            }
            // done with the external file, delete it once copied; otherwise drop the partial copy
            if (copied) {
                downloadedFile.delete();
            } else if (dst != null) {
                dest.delete();
            }
        }
        return copied;
    }
}
