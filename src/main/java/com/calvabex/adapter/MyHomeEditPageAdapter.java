/*
 * Backs a reorderable list where the user picks the sections of a personal home page and sets
 * their order. All rows live in one list: a header, then the chosen sections, then a second
 * header, then every other leaf section. lastSelectedSectionIndex holds the position of that
 * second header, so it splits the chosen rows from the offered ones. Drags, swipes and add/remove
 * taps all move rows by adjacent swaps, and each shifts that index by one when a row crosses the
 * header. getSelectedSections reads the chosen block back out.
 */
package com.calvabex.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyHomeEditPageAdapter extends RecyclerView.Adapter implements SectionReorderCallback.OnSectionDragDropListener {

    /**
     * Headers are stored in the list as these Integer values, which is how getItemViewType tells
     * them apart from sections.
     */
    private final int LIST_HEADER = 1;        // simple list-title header
    private final int MORE_TOPICS_HEADER = 2; // simple list-title header
    private final int NEWS_SECTION = 3;
    private ArrayList<Object> allSectionsList;
    private OnStartDragListener onStartDragListener;
    /**
     * Position of the more-topics header; chosen sections occupy positions 1 up to this value
     * minus one. With three sections chosen it is 4.
     */
    private int lastSelectedSectionIndex;

    public MyHomeEditPageAdapter(OnStartDragListener onStartDragListener) {
        allSectionsList = new ArrayList<>();
        this.onStartDragListener = onStartDragListener;
        allSectionsList.add(LIST_HEADER); //header
        ArrayList<SectionHandler.NewsSection> selectedSectionsList = MyHomeSectionModel.getInstance().getSectionList();
        if (selectedSectionsList != null && selectedSectionsList.size() > 0) {
            allSectionsList.addAll(selectedSectionsList);
        }
        // Taken before the second header is added, so it equals that header's index.
        lastSelectedSectionIndex = allSectionsList.size();
        allSectionsList.add(MORE_TOPICS_HEADER); //header
        // If the parent section represents a group means we will not add it to the list ,rather we will add all its child's.
        List<SectionHandler.NewsSection> sectionsList = SectionHandler.getSectionList();
        for (SectionHandler.NewsSection section : sectionsList) {
            // MY_HOME sections are not offered here.
            if (section.mSectionType == SectionType.MY_HOME) {
                // MY_HOME sections are not offered here.
                continue;
            }
            if (section.mSubSectionList == null || section.mSubSectionList.size() == 0) {
                // Sections that are already chosen are skipped, so none appears in both blocks.
                if (!allSectionsList.contains(section)) {
                    allSectionsList.add(section);
                }
            } else {
                for (SectionHandler.NewsSection subSection : section.mSubSectionList) {
                    if (!allSectionsList.contains(subSection)) {
                        allSectionsList.add(subSection);
                    }
                }

            }
        }
    }

    public ArrayList<SectionHandler.NewsSection> getSelectedSections() {
        // A value of 1 means the second header sits right after the first. Then nothing is chosen,
        // and null is returned instead of an empty list.
        if (lastSelectedSectionIndex > 1) {
            ArrayList<SectionHandler.NewsSection> sectionList = new ArrayList<>();
            for (int i = 1; i < lastSelectedSectionIndex; i++) {
                sectionList.add((SectionHandler.NewsSection) allSectionsList.get(i));
            }
            return sectionList;
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout, and every row that is not a header becomes a
        // section row.
        if (viewType == LIST_HEADER) { //header at first position
            return new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_header, parent, false));
        } else if (viewType == MORE_TOPICS_HEADER) {
            return new MoreTopicsHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_more_topics_header, parent, false));
        }
        return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == NEWS_SECTION) {
            // Whether a row counts as selected comes from its position relative to the header; it
            // is not stored on the section.
            boolean isSelected = (position < lastSelectedSectionIndex);
            ((SectionViewHolder) holder).bindViewHolder(position, isSelected);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the list header; any other Integer is taken to be the more-topics
        // header.
        if (position == 0) {
            return LIST_HEADER;
        } else if (allSectionsList.get(position) instanceof Integer) {
            return MORE_TOPICS_HEADER;
        } else {
            return NEWS_SECTION;
        }
    }

    @Override
    public int getItemCount() {
        return allSectionsList.size();
    }

    @Override
    public boolean onRowMoved(int fromPosition, int toPosition) {
        // Only allow moving onto a section row; headers cannot be targets.
        if (getItemViewType(toPosition) == NEWS_SECTION) {
            // Taking care if we are dragging to the another block(my topics and more topics) then we have to update the count also, the count can be (lastSelectedSectionIndex , section size)
            if (fromPosition < lastSelectedSectionIndex && toPosition > lastSelectedSectionIndex) {
                --lastSelectedSectionIndex;
            } else if (toPosition < lastSelectedSectionIndex && fromPosition > lastSelectedSectionIndex) {
                ++lastSelectedSectionIndex;
            }
            swapItems(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRowSelected(int position) {
        // The position is within the selected section block.
        return position < lastSelectedSectionIndex;
    }

    @Override
    public void onRowSwiped(int position) {
        // A swipe moves the row to the other block, just as the add/remove button does.
        onSelectionChanged(position);
    }

    // fired before drag-n-drop starts
    @Override
    public void onRowSelected(RecyclerView.ViewHolder holder) {
        ((SectionViewHolder) holder).onRowSelected();
    }

    // fired when drag-n-drop ends
    @Override
    public void onRowCleard(RecyclerView.ViewHolder holder) {
        ((SectionViewHolder) holder).onRowCleared();
    }

    private void onSelectionChanged(int position) {
        // Rows before the header are chosen, so a tap removes them; rows after it are added.
        if (position < lastSelectedSectionIndex) {
            removeMySection(position);
        } else {
            addMySection(position);
        }
    }

    private void removeMySection(int position) {
        // Moving the row to the header's position pushes the header up by one, which leaves the
        // row first in the offered block. Example: with the index at 4, removing row 2 ends with
        // the header at 3 and the row at 4.
        swapItems(position, lastSelectedSectionIndex);
        --lastSelectedSectionIndex;
        notifyDataSetChanged(); // to make the previous position (now 'more topic' section) draggable if more than one item was dragged.
    }

    private void addMySection(int position) {
        // Moving the row up to the header's position pushes the header down by one, which leaves
        // the row last in the chosen block. Example: with the index at 4, adding row 7 puts it at
        // 4 and the header at 5.
        swapItems(position, lastSelectedSectionIndex);
        ++lastSelectedSectionIndex;
        notifyDataSetChanged(); // to make the previous position (now 'my topic' section) un-draggable if more than one item was dragged.
    }

    /**
     * Moves the row at positionOne to positionTwo through adjacent swaps and notifies each step.
     * The rows in between each shift one place toward the moved row's old position; the row does
     * not simply trade places with the one at the target.
     */
    private void swapItems(int positionOne, int positionTwo) {
        int from;
        int to;
        if (positionOne < positionTwo) {
            from = positionOne;
            to = positionTwo;
            while (from < to) {
                Collections.swap(allSectionsList, from, from + 1);
                notifyItemMoved(from, from + 1);
                ++from;
            }
        } else {
            from = positionOne;
            to = positionTwo;
            while (from > to) {
                Collections.swap(allSectionsList, from, from - 1);
                notifyItemMoved(from, from - 1);
                --from;
            }
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivAddRemoveButton;
        private AppCompatTextView tvSectionName;
        private AppCompatTextView tvParentSectionName;
        private AppCompatImageView ivDragHandle;

        public SectionViewHolder(View itemView) {
            super(itemView);
            ivAddRemoveButton = itemView.findViewById(R.id.ivAddRemoveButton);
            tvSectionName = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionName = itemView.findViewById(R.id.tvParentSectionName);
            ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
        }

        public void bindViewHolder(int currentPosition, boolean isSelected) {
            Log.d("bindViewHolder()", "bindViewHolder(" + currentPosition + ", " + isSelected + ")");
            // Set the section name and parent section.
            SectionHandler.NewsSection sectionItem = (SectionHandler.NewsSection) allSectionsList.get(currentPosition);
            if (sectionItem != null) {
                tvSectionName.setText(sectionItem.mLabel);
                if (TextUtils.isEmpty(sectionItem.mParentLabel)) {
                    tvParentSectionName.setVisibility(View.GONE);
                    tvSectionName.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    tvSectionName.setGravity(Gravity.BOTTOM);
                    tvParentSectionName.setVisibility(View.VISIBLE);
                    tvParentSectionName.setText(sectionItem.mParentLabel);
                }
            }
            // Set the add/remove button and drag handler.
            if (isSelected) {
                ivAddRemoveButton.setImageResource(R.drawable.ic_remove_circle);
                // The handle shows only when at least two sections are chosen, since a single row
                // has nothing to reorder.
                ivDragHandle.setVisibility(lastSelectedSectionIndex > 2 ? View.VISIBLE : View.GONE);
            } else {
                ivAddRemoveButton.setImageResource(R.drawable.ic_add_circle);
                ivDragHandle.setVisibility(View.GONE);
            }
            // Create listener for the Add/Remove button.
            ivAddRemoveButton.setOnClickListener((View view) -> {
                // The live adapter position is read when the click happens, because rows move
                // after binding and the bound position can go stale.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onSelectionChanged(position);
                }
            });
            // Create listener for the drag handler.
            ivDragHandle.setOnTouchListener((View view, MotionEvent event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onStartDragListener.onStartDrag(SectionViewHolder.this);
                }
                // Returning false lets the touch carry on to the view after the listener has been
                // asked to start the drag.
                return false;
            });
        }

        public void onRowSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        public void onRowCleared() {
            // A drag may carry the row across the header, so the add/remove icon is chosen again
            // from the row's final position.
            ivAddRemoveButton.setImageResource(getAdapterPosition() < lastSelectedSectionIndex ? R.drawable.ic_remove_circle : R.drawable.ic_add_circle);
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    public class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public ListHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class MoreTopicsHeaderViewHolder extends RecyclerView.ViewHolder {
        public MoreTopicsHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
