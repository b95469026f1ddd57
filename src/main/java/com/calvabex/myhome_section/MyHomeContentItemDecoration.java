/*
 * Styles a RecyclerView of mixed home-screen items that uses GridLayoutManager layout params.
 * getItemOffsets runs for each item and reads its view type and the types after it. From these it
 * sets margins, padding and a white rectangle background whose corners are rounded only where a
 * group ends, so a section header and the items below it form one card. Media items are handled as
 * two columns, and onDrawOver draws a one-pixel divider under each small-story and slideshow item.
 */
package com.calvabex.myhome_section;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.DrawableUtils;

public class MyHomeContentItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * These view-type codes are not in ItemType, and the adapter has to report these exact values
     * for those items to get their styling.
     */
    private static final int ITEM_TYPE_SLIDE_SHOW = 8;
    private static final int ITEM_TYPE_DFP_SECTION = 10;
    private static final int ITEM_TYPE_AD_SECTION = 11;

    int space;
    Drawable divider;
    /**
     * columnCount is how many following items decide whether a card continues, and
     * mediaColumnCount is the number of media items per row.
     */
    int columnCount = 1;
    int mediaColumnCount = 2;

    public MyHomeContentItemDecoration(int space, Drawable divider) {
        this.space = space;
        this.divider = divider;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Half the configured space is the inset here; for example, space 16 draws a 1 px divider
        // 8 px above the child's bottom edge.
        int space = this.space / 2;

        int childCount = parent.getChildCount();
        RecyclerView.Adapter adapter = parent.getAdapter();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            if (position >= 0) {
                int itemViewType = adapter.getItemViewType(position);
                if (itemViewType == ItemType.SMALL_STORY || itemViewType == ITEM_TYPE_SLIDE_SHOW) {
                    divider.setBounds(child.getLeft(), child.getBottom() - space, child.getRight(), child.getBottom() - space + 1);
                    divider.draw(c);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }

        Resources resources = parent.getContext().getResources();

        int itemCount = parent.getAdapter().getItemCount();

        int position = parent.getChildAdapterPosition(view);
        int itemViewType = parent.getAdapter().getItemViewType(position);

        int bottom = 0;
        int right = 0;
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // A recycled view keeps the margins of its last position, so each call starts from none.
        layoutParams.topMargin = layoutParams.bottomMargin = 0;
        // With columnCount 1, lastPos is just the next position, so only the item that follows
        // decides whether the card continues.
        int lastPos = position + columnCount;
        int nextItemType = 0;
        // true when the following items up to lastPos continue the same group
        boolean isEndOfRow = false;

        // Skipped for media items and when lastPos is past the end of the list, which leaves
        // isEndOfRow false and nextItemType 0.
        if (itemViewType != ItemType.MEDIA_ITEM && lastPos < itemCount) {
            isEndOfRow = true;

            for (int j = position + 1; j <= lastPos; j++) {
                nextItemType = parent.getAdapter().getItemViewType(j);
                if (!isSameType(itemViewType, nextItemType)) {
                    isEndOfRow = false;

                    break;
                }
            }
        }

        if (itemViewType == ItemType.ALERT_ITEM) {
            layoutParams.topMargin = layoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
            layoutParams.leftMargin = layoutParams.rightMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_horizontal_margin);
        } else if (itemViewType == ItemType.WEATHER || itemViewType == ITEM_TYPE_DFP_SECTION ||
                itemViewType == ITEM_TYPE_AD_SECTION) {
            layoutParams.leftMargin = layoutParams.rightMargin = space;
        } else if (itemViewType == ItemType.SECTION_HEADER) {
            layoutParams.leftMargin = space;
            layoutParams.rightMargin = space;
            layoutParams.topMargin = space;
            DrawableUtils.RectDrawable bg = new DrawableUtils.RectDrawable(Color.WHITE);
            // nextItemType here is the item just after the header, or 0 at the list end. Unless
            // that item is a story, slideshow or media item, all four corners are set to space.
            // Otherwise the last two are zero so the card can carry on below.
            if (nextItemType != ItemType.FEATURE_STORY &&
                    nextItemType != ItemType.SMALL_STORY &&
                    nextItemType != ItemType.MEDIA_ITEM &&
                    nextItemType != ITEM_TYPE_SLIDE_SHOW)
                bg.setCorners(space, space, space, space);
            else
                bg.setCorners(space, space, 0, 0);

            view.setBackground(bg);
        } else if (itemViewType == ItemType.FEATURE_STORY ||
                itemViewType == ItemType.SMALL_STORY || itemViewType == ITEM_TYPE_SLIDE_SHOW) {
            layoutParams.leftMargin = layoutParams.rightMargin = space;
            DrawableUtils.RectDrawable bg = new DrawableUtils.RectDrawable(Color.WHITE);

            // Inside a run of stories the corners stay at zero. The last story before a different
            // type gets its last two corners set to space, which closes the card.
            if (isEndOfRow)
                bg.setCorners(0, 0, 0, 0);
            else
                bg.setCorners(0, 0, space, space);

            view.setBackground(bg);

            // Small stories also get bottom padding of half the space, for example 8 px when space
            // is 16.
            if (itemViewType == ItemType.SMALL_STORY)
                view.setPadding(space, 0, space, space / 2);
            else
                view.setPadding(space, 0, space, 0);
        } else if (itemViewType == ItemType.MEDIA_ITEM) {
            // spanIndex 0 is the left media column and 1 the right. Checking the next
            // mediaColumnCount items shows whether another media row follows.
            int spanIndex = layoutParams.getSpanIndex();
            int mediaLastPos = position + mediaColumnCount;
            boolean isLastRow = false;
            boolean isNextRowSame = false;

            if (mediaLastPos < itemCount) {
                isNextRowSame = true;

                for (int j = position + 1; j <= mediaLastPos; j++) {
                    if (itemViewType != parent.getAdapter().getItemViewType(j)) {
                        isNextRowSame = false;
                        break;
                    }
                }
            } else {
                isLastRow = true;
            }

            int halfSpace = this.space / 2;

            // The left item closes its corner when no media row follows, and only a row near the
            // list end also gets a bottom margin. The right item sets the other corner.
            if (spanIndex == 0) {
                view.setPadding(space, 0, halfSpace, 0);

                if (isLastRow || !isNextRowSame) {
                    if (isLastRow)
                        layoutParams.bottomMargin = this.space;

                    bottom = this.space;
                }

                outRect.left = this.space;
                outRect.right = 0;
            } else if (spanIndex == 1) {
                view.setPadding(halfSpace, 0, space, 0);

                if (isLastRow || !isNextRowSame) {
                    right = this.space;
                }

                outRect.left = 0;
                outRect.right = this.space;
            }

            DrawableUtils.RectDrawable bg = new DrawableUtils.RectDrawable(Color.WHITE);
            bg.setCorners(0, 0, right, bottom);
            view.setBackground(bg);
        }

        // The first item is pushed down by a fixed header height, which replaces any top margin
        // set above.
        if (position == 0) {
            layoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height);
        }

        // The last item's bottom margin becomes space, replacing the media last-row margin when
        // both apply.
        if (position == itemCount - 1) {
            layoutParams.bottomMargin = space;
        }
    }

    /**
     * Feature and small stories count as one group, so a mix of them forms one card, while every
     * other type matches only itself.
     */
    private boolean isSameType(int itemType, int nextItemType) {
        if (itemType == ItemType.FEATURE_STORY || itemType == ItemType.SMALL_STORY) {
            return nextItemType == ItemType.FEATURE_STORY || nextItemType == ItemType.SMALL_STORY;
        }

        return itemType == nextItemType;
    }
}
