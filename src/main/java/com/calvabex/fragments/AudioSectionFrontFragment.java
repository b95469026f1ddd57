package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.ContentTable;
import com.calvabex.model.SectionContentModel;

import java.util.ArrayList;

/**
 * The episodes of an audio section (the stories of SectionContentModel). Each row carries its
 * position as tag and hands taps to the host activity's click listener, as the section front
 * lists do.
 */
public class AudioSectionFrontFragment extends Fragment {

    private RecyclerView recyclerView;
    private final ArrayList<ContentTable.ContentItem> items = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ContentTable.ContentItem item = items.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.getTitle());
                String detail = item.getAuthor() == null ? "" : item.getAuthor();
                if (AudioDownloadsModel.getInstance().isDownloaded(item.getUri())) detail = "\u2713 " + detail;
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(detail);
                holder.itemView.setTag(position);
                if (getActivity() instanceof View.OnClickListener) holder.itemView.setOnClickListener((View.OnClickListener) getActivity());
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        loadSectionContent();
        return recyclerView;
    }

    /** Shows the current stories of SectionContentModel (on the main thread). */
    public void loadSectionContent() {
        if (recyclerView == null) return;
        recyclerView.post(() -> {
            items.clear();
            if (SectionContentModel.getInstance().getContentList() != null) items.addAll(SectionContentModel.getInstance().getContentList());
            recyclerView.getAdapter().notifyDataSetChanged();
        });
    }

    public void scrollToTop() {
        if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
