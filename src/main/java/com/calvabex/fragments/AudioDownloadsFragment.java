/*
 * Lists downloaded audio files in a ListView by scanning the app's internal files directory on a
 * background thread and posting the result back to the UI thread. The adapter receives this
 * fragment as its delete listener, so each deletion calls setListView again and rebuilds the list
 * from disk. onAttach requires the hosting Context to implement DownloadFragmentClosedListener,
 * and onDestroy notifies it. The fragment can be shown as a dialog or pushed on the back stack,
 * and onClick closes it in the matching way.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.adapter.AudioDownloadsAdapter;
import com.calvabex.mflib_common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists downloaded audio files, newest first, and tells the host through DownloadFragmentClosedListener
 * when it is destroyed.
 */
public class AudioDownloadsFragment extends DialogFragment implements View.OnClickListener, AudioDownloadsAdapter.OnDownloadDeleteListener {
    /**
     * Assigned in onCreateView before setListView, which, along with its posted UI update, relies
     * on it.
     */
    private View rootView;

    /**
     * Set in onAttach; onAttach throws otherwise, so after attach it is non-null.
     */
    private DownloadFragmentClosedListener downloadEventListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.audio_downloads, container, false);

        rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.sectionName).setOnClickListener(this);

        setListView();
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Failing at attach time surfaces a host that cannot receive the close notification before
        // the fragment is ever shown.
        if (context instanceof DownloadFragmentClosedListener) {
            downloadEventListener = (DownloadFragmentClosedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DownloadFragmentClosedListener");
        }
        super.onAttach(context);
    }

    public void setListView() {
        final ListView listView = rootView.findViewById(android.R.id.list);

        // The directory is resolved on the calling thread because requireContext() throws once the
        // fragment is detached; the worker thread only uses the File.
        final File filesDir = requireContext().getFilesDir();
        new Thread(() -> {
            ArrayList<File> filteredFiles = new ArrayList<>();

            // Get the internal storage directory path
            File internalStorageDir = new File(filesDir + File.separator);

            // Get an array of files in the internal storage directory
            File[] files = internalStorageDir.listFiles();

            // Newest first, keeping only downloaded audio files (their names contain "::")
            if (files != null) {
                // The comparator puts f2 before f1, so larger modification times sort first;
                // Long.compare avoids the overflow that subtracting timestamps could cause.
                Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

                for (File file : files) {
                    // Filtering after the sort keeps the newest-first order; a null listing
                    // (unreadable directory) leaves the list empty and the empty message is shown.
                    if(file.getName().contains("::"))
                        filteredFiles.add(file);
                }
            }

            // Views may only be touched on the UI thread, so the result is posted to rootView
            // instead of applied from the worker.
            rootView.post(() -> {
                if (filteredFiles.size() != 0) {
                    listView.setVisibility(View.VISIBLE);

                    //no-download-msg
                    rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
                    // A fresh adapter is built on every scan, with this fragment passed so
                    // deletions come back to onDownloadDeleted.
                    listView.setAdapter(new AudioDownloadsAdapter(getActivity(), this, filteredFiles));
                } else {
                    listView.setVisibility(View.GONE);

                    //no-download-msg
                    rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The back arrow and the section title both close the screen.
        if(id == R.id.back || id == R.id.sectionName) {
            try {
                // Any failure while going back, such as a detached fragment, is logged and
                // ignored.
                // shown as a dialog (over the full player) it closes itself; added to the back stack, the back pops it
                if (getShowsDialog()) {
                    dismiss();
                } else {
                    requireActivity().onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("MF", "AudioDownloadsFragment.onDestroy()");

        // Notifies the host every time the fragment is destroyed, whether it was dismissed as a
        // dialog or popped from the back stack.
        if(downloadEventListener != null)
            downloadEventListener.onDownloadFragmentClosed();

        super.onDestroy();
    }

    @Override
    public void onDownloadDeleted() {
        // Rescans the directory so the deleted file drops out of the list, or the empty message
        // appears if none are left.
        setListView();
    }

    public interface DownloadFragmentClosedListener {
        void onDownloadFragmentClosed();
    }
}
