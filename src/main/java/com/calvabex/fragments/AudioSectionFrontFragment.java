package com.calvabex.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.DownloadUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The section front of an audio section (a podcast or playlist, whose items are audio): the items of
 * the current section (SectionContentModel) in a list; a tap makes them the play queue and plays the item in the
 * mini player (SectionFrontActivity.sendPlaybackRequest), offline from its download when there is one.
 */
public class AudioSectionFrontFragment extends Fragment {
    private RecyclerView recyclerView;
    private final ArrayList<ContentTable.ContentItem> contentList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ContentTable.ContentItem item = contentList.get(position);
                boolean downloaded = AudioDownloadsModel.getInstance().isDownloaded(item.getUri());
                boolean playing = AudioPlayerViewModel.getInstance().isPlaying()
                        && item.getUri().equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText((playing ? "\u25B6 " : "") + item.getTitle());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                        (downloaded ? "Downloaded \u00B7 " : "") + Html.fromHtml(String.valueOf(item.getDescription())));
                holder.itemView.setOnClickListener(v -> {
                    if (getActivity() instanceof SectionFrontActivity) {
                        // the play queue is the section's items, so Next and Previous move through them
                        AudioLibrary.getInstance().addSectionAudioItems(SectionHandler.getSection(item.getSectionID()), contentList);
                        ((SectionFrontActivity) getActivity()).sendPlaybackRequest(item, downloaded);
                    }
                });
                holder.itemView.setOnLongClickListener(v -> {
                    if (!downloaded) {
                        download(item);
                    }
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return contentList.size();
            }
        });
        loadSectionContent();
        return recyclerView;
    }

    /**
     * Queues the episode with DownloadManager for listening offline, as the older podcast list does
     * (AudioSectionAdapter.downloadAudioSegment): into the external Downloads folder under
     * "section::title::file", listed in the download queue, from which DownloadsBroadcastReceiver
     * copies it into the app's files when it completes.
     */
    private void download(ContentTable.ContentItem item) {
        // a "/" of the title would make a folder of the file name, and the copy into the app's files would fail
        String title = (item.getTitle().length() > 25 ? item.getTitle().substring(0, 25) : item.getTitle()).replace('/', '-');
        String fileName = SectionHandler.getCurrentSection() + "::" + title + "::" + Uri.parse(item.getUri()).getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getUri()))
                .setTitle(item.getTitle())
                .setDestinationInExternalFilesDir(requireContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadUtils queued = new DownloadUtils();
        queued.setDownloadId(((DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request));
        queued.setFileName(fileName);
        Set<String> queue = new HashSet<>();
        if (UserPrefs.getDownloadQueue() != null) {
            queue.addAll(UserPrefs.getDownloadQueue());
        }
        queue.add(queued.toJSON());
        UserPrefs.setDownloadQueue(queue);
        Toast.makeText(requireContext(), R.string.download_started_text, Toast.LENGTH_LONG).show();
    }

    /** Shows the current section's items; called again whenever the section's content changes. */
    public void loadSectionContent() {
        ArrayList<ContentTable.ContentItem> list = SectionContentModel.getInstance().getContentList();
        if (recyclerView == null) {
            return;
        }
        contentList.clear();
        if (list != null) {
            contentList.addAll(list);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
