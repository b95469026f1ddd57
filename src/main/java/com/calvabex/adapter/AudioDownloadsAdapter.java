/*
 * Lists downloaded audio files in a list view, with a delete button on each row. Each row shows a
 * title and a file name parsed from that file's name. Deleting first asks for confirmation in a
 * dialog. It then removes the matching file from the app's internal files directory and tells the
 * registered listener, so the owner can refresh the list.
 */
package com.calvabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class AudioDownloadsAdapter extends ArrayAdapter {
    Context mContext;
    ArrayList mFilesList ;
    OnDownloadDeleteListener downloadDeleteListener;

    /**
     * The list is kept in mFilesList rather than passed to super, so getCount and getView read it
     * directly. The context must be an Activity, because the delete dialog casts it to one.
     */
    public AudioDownloadsAdapter(Context context, OnDownloadDeleteListener listener, ArrayList<File> playList) {
        super(context, 0);
        this.mContext = context;
        this.downloadDeleteListener = listener;
        this.mFilesList = playList;
    }

    @Override
    public int getCount() {
        return mFilesList.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        try {
            AudioDowloadsHolder holder = null;
            // A recycled view that carries no holder tag is dropped and inflated again below.
            if (convertView != null) {
                holder = (AudioDowloadsHolder) convertView.getTag();
                if (holder == null) {
                    convertView = null;
                }
            }
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.audio_downloads_cell, null);
                holder = new AudioDowloadsHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.filename = (TextView) convertView.findViewById(R.id.fileName);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
                convertView.setTag(holder);
            }
            String filename = ((File) mFilesList.get(position)).getName();
            if (!TextUtils.isEmpty(filename)) {
                // Names take the form title::file, with an optional third part. For
                // "Song::a.mp3::Show" the title is "Song" and the second line reads "Show
                // (a.mp3)". At least two parts are needed, because data[1] is always read.
                String[] data = filename.split("::");
                holder.title.setText(data[0]); // set title
                String fileName = data[1];
                if (data.length > 2 && data[2] != null && data[2].length() > 0) {
                    fileName = data[2] + " (" + fileName + ")";
                }
                holder.filename.setText(fileName);
            }
            holder.deleteIcon.setOnClickListener(v -> {
                Runnable r = () -> {
                    // The file is looked up by name in the app's files directory. The listener
                    // runs only if the file existed there, so nothing is reported when no file was
                    // removed.
                    File file = new File(mContext.getFilesDir(), ((File)mFilesList.get(position)).getName());
                    if(file.exists()){
                        file.delete();
                        if (downloadDeleteListener != null) {
                            downloadDeleteListener.onDownloadDeleted();
                        }
                    }
                };
                Utils.showDialog((Activity) mContext, R.string.delete,
                        R.string.delete_podacst_msg, R.string.delete,
                        android.R.string.cancel, r, null);
            });

            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public interface OnDownloadDeleteListener {
        void onDownloadDeleted();
    }

    public class AudioDowloadsHolder {
        public TextView title;
        public TextView filename;
        public ImageView deleteIcon;
    }
}
