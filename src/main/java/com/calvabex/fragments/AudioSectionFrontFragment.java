package com.calvabex.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.ContentTable;
import com.calvabex.model.SectionContentModel;

import java.util.ArrayList;

/**
 * The section front of an audio section (a podcast or playlist, whose items are audio): the items of
 * the current section (SectionContentModel) in a list; a tap plays the item in the mini player
 * (SectionFrontActivity.sendPlaybackRequest), offline from its download when there is one.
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
                        ((SectionFrontActivity) getActivity()).sendPlaybackRequest(item, downloaded);
                    }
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
