/*
 * Lays out a tablet home-screen grid by setting each item's margins, padding and white rounded
 * background according to its adapter view type, and draws a one-pixel divider over type-7 items.
 * getItemOffsets runs for each item during layout. It first clears the item's GridLayoutManager
 * margins, then branches on view type. For grid types it looks ahead in the adapter to find
 * whether the item's row ends its run, which decides the rounded bottom corners and, at the end of
 * the list, the bottom margin. onDrawOver runs after the children are drawn and uses the same
 * space value as the type-7 bottom padding, and both methods do nothing without an adapter.
 */
package com.calvabex.myhome_section;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.DrawableUtils;

public class MyHomeContentItemDecorationTablet extends RecyclerView.ItemDecoration {
    /**
     * Column counts for the type 9, 18 and 22 grids, read once per instance by passing the view
     * type number to MyHomeFragment.getColumnCount; the look-ahead loops and the right-edge span
     * checks use them.
     */
    private final int MEDIA_COLUMN_COUNT = MyHomeFragment.getColumnCount(9);
    private final int CHILD_SECTION_COLUMN_COUNT = MyHomeFragment.getColumnCount(18);
    private final int MORE_CHILD_SECTION_COLUMN_COUNT = MyHomeFragment.getColumnCount(22);

    /**
     * Gap in pixels; half gaps use integer division, so a space of 15 gives 7 for a half side and
     * 15 for a full side.
     */
    int space;
    /**
     * One shared drawable whose bounds are reset for every type-7 child on every draw.
     */
    Drawable divider;

    public MyHomeContentItemDecorationTablet(int space, Drawable divider) {
        this.space = space;
        this.divider = divider;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        int halfSpaceSize = space / 2;
        int childCount = parent.getChildCount();
        RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null) return;

        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            // Views being removed can report a negative position, and getItemViewType needs a real
            // one, so those children are skipped.
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0) {
                int viewType = adapter.getItemViewType(position);

                // a thin divider is drawn below items of view type 7
                if (viewType == 7) {
                    // The strip is one pixel tall and sits halfSpaceSize above the child's bottom:
                    // with space 16 and a child bottom of 400, the bounds run from 392 to 393, at
                    // the top of the bottom padding that getItemOffsets gives type 7.
                    divider.setBounds(child.getLeft(), child.getBottom() - halfSpaceSize, child.getRight(), child.getBottom() - halfSpaceSize + 1);
                    divider.draw(c);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Spacing is applied through layout param margins and view padding; outRect is written
        // only for types 19 to 21.
        if (parent.getAdapter() == null) return;

        int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int viewType = parent.getAdapter().getItemViewType(itemPosition);
        int spaceSize = space, halfSpaceSize = space / 2;

        Resources resources = parent.getContext().getResources();
        boolean orientationLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        DrawableUtils.RectDrawable drawable;
        // The cast needs the RecyclerView to use a GridLayoutManager; any other layout params
        // throw ClassCastException.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // A recycled view keeps the margins of its last position, so each call starts from none.
        layoutParams.topMargin = layoutParams.bottomMargin = 0;
        // Span size and index come from the layout params as they were last assigned by the layout
        // manager.
        int spanSize = layoutParams.getSpanSize();
        int spanIndex = layoutParams.getSpanIndex();

        if (viewType == 1 || viewType == 2 || viewType == 3) {
            layoutParams.bottomMargin = layoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
        } else if (viewType == 5) {
            layoutParams.topMargin = spaceSize;

            // The following item's type decides whether the bottom corners stay square so this
            // card joins the grid below it.
            int nextItemViewType = parent.getAdapter().getItemViewType(itemPosition + 1);

            drawable = new DrawableUtils.RectDrawable(Color.WHITE);

            // only the top corners are rounded when a grid section follows
            if (nextItemViewType == 6
                    || nextItemViewType == 7
                    || nextItemViewType == 9
                    || nextItemViewType == 18) {
                drawable.setCorners(spaceSize, spaceSize, 0, 0);
            } else {
                drawable.setCorners(spaceSize, spaceSize, spaceSize, spaceSize);
            }

            view.setBackground(drawable);
        } else if (viewType == 6 || viewType == 7) {
            // For types 6 and 7 the next two positions are checked: at position 10 with 20 items,
            // positions 11 and 12 are read. With 12 items, 12 is not below 12, so the row counts
            // as reaching the list end.
            int nextItemsInSpanGroupEndPosition = itemPosition + 2;
            boolean reachesListEnd = false, nextItemsSameType = false;
            int bottomLeftCorner = 0;
            int bottomRightCorner = 0;

            if(nextItemsInSpanGroupEndPosition < itemCount){
                //다음 아이템들이 Span 그룹에 있는 아이템들과 같은 Viewtype인지 TODO 하드코딩 되어 있는 부분 수정
                nextItemsSameType = true;
                for(int j = itemPosition + 1; j <= nextItemsInSpanGroupEndPosition; j++){
                    int nextViewType = parent.getAdapter().getItemViewType(j);
                    if(!isSameType(viewType, nextViewType)){
                        nextItemsSameType = false;
                        break;
                    }
                }
            } else {
                //다음 아이템을 모두 포함한 리스트가 전체 아이템 리스트를 넘어 가는 경우는 무조건 마지막 그룹
                reachesListEnd = true;
            }
            // The row is last in its run when the look-ahead passes the end of the list or meets
            // an item that isSameType rejects.
            boolean isLastSpanGroup = reachesListEnd || !nextItemsSameType;

            // Only type 7 reserves a bottom half gap, which is where onDrawOver places the
            // divider.
            int bottom = viewType == 7 ? halfSpaceSize : 0;

            if (spanIndex == 0) {
                // In the left column, type 6 in portrait gets a full right gap; type 7, or type 6
                // in landscape, gets a half gap.
                int right = viewType == 6 && !orientationLandscape ? spaceSize : halfSpaceSize;
                view.setPadding(spaceSize, 0, right, bottom);

                if(isLastSpanGroup){
                    if (reachesListEnd) {
                        // The bottom margin is set only when the run ends the list; a run followed
                        // by other types gets no margin from this branch.
                        layoutParams.bottomMargin = spaceSize;
                    }
                    bottomLeftCorner = spaceSize;
                }
            } else {
                view.setPadding(halfSpaceSize, 0, spaceSize, bottom);

                if(isLastSpanGroup){
                    bottomRightCorner = spaceSize;
                }
            }

            drawable = new DrawableUtils.RectDrawable(Color.WHITE);
            drawable.setCorners(0, 0, bottomRightCorner, bottomLeftCorner);
            view.setBackground(drawable);
        } else if (viewType == 9) {
            // Type 9 looks ahead a full MEDIA_COLUMN_COUNT positions and accepts only type 9
            // itself: with a count of 4 at position 8, positions 9 to 12 must all be type 9.
            int nextItemsInSpanGroupEndPosition = itemPosition + MEDIA_COLUMN_COUNT;
            boolean reachesListEnd = false, nextItemsSameType = false;
            int bottomLeftCorner = 0;
            int bottomRightCorner = 0;

            if(nextItemsInSpanGroupEndPosition < itemCount){
                nextItemsSameType = true;
                for(int j = itemPosition + 1; j <= nextItemsInSpanGroupEndPosition; j++){
                    int nextViewType = parent.getAdapter().getItemViewType(j);
                    if(viewType != nextViewType){
                        nextItemsSameType = false;
                        break;
                    }
                }
            } else {
                //다음 아이템을 모두 포함한 리스트가 전체 아이템 리스트를 넘어 가는 경우는 무조건 마지막 그룹
                reachesListEnd = true;
            }
            boolean isLastSpanGroup = reachesListEnd || !nextItemsSameType;

            if (spanIndex == 0) {
                view.setPadding(spaceSize, 0, halfSpaceSize, 0);

                if(isLastSpanGroup){
                    if (reachesListEnd) {
                        layoutParams.bottomMargin = spaceSize;
                    }
                    bottomLeftCorner = spaceSize;
                }
            }

            else if (spanIndex == MEDIA_COLUMN_COUNT - 1) {
                view.setPadding(halfSpaceSize, 0, spaceSize, 0);

                if(isLastSpanGroup){
                    bottomRightCorner = spaceSize;
                }
            }

            else if (orientationLandscape) {
                //가로
                view.setPadding(halfSpaceSize, 0, halfSpaceSize, 0);
            }

            else {
                //세로
                view.setPadding(halfSpaceSize, 0, spaceSize, 0);

                // In portrait, a middle column is handled like the right edge: it gets a full
                // right gap and a rounded bottom-right corner on the last row.
                if(isLastSpanGroup){
                    bottomRightCorner = spaceSize;
                }
            }

            drawable = new DrawableUtils.RectDrawable(Color.WHITE);
            drawable.setCorners(0, 0, bottomRightCorner, bottomLeftCorner);

            view.setBackground(drawable);
        } else if (viewType == 18) {
            int nextItemsInSpanGroupEndPosition = itemPosition + CHILD_SECTION_COLUMN_COUNT;
            boolean reachesListEnd = false, nextItemsSameType = false;
            int bottomLeftCorner = 0;
            int bottomRightCorner = 0;

            if(nextItemsInSpanGroupEndPosition < itemCount){
                nextItemsSameType = true;
                for(int j = itemPosition + 1; j <= nextItemsInSpanGroupEndPosition; j++){
                    int nextViewType = parent.getAdapter().getItemViewType(j);
                    if(viewType != nextViewType){
                        nextItemsSameType = false;
                        break;
                    }
                }
            } else {
                //다음 아이템을 모두 포함한 리스트가 전체 아이템 리스트를 넘어 가는 경우는 무조건 마지막 그룹
                reachesListEnd = true;
            }
            boolean isLastSpanGroup = reachesListEnd || !nextItemsSameType;

            if (spanIndex == 0) {
                if(isLastSpanGroup){
                    if (reachesListEnd) {
                        layoutParams.bottomMargin = spaceSize;
                    }
                    bottomLeftCorner = spaceSize;
                }
            }

            else if (spanIndex == CHILD_SECTION_COLUMN_COUNT * spanSize - spanSize) {
                if(isLastSpanGroup){
                    bottomRightCorner = spaceSize;
                }
            }

            // Every type-18 item gets the same half gaps whatever its column; only the corners
            // depend on position.
            view.setPadding(halfSpaceSize, 0, halfSpaceSize, 0);

            drawable = new DrawableUtils.RectDrawable(Color.WHITE);
            drawable.setCorners(0, 0, bottomRightCorner, bottomLeftCorner);
            view.setBackground(drawable);

        } else if (viewType == 19 || viewType == 20 || viewType == 21) {

            drawable = new DrawableUtils.RectDrawable(Color.WHITE);

            // Type 19 gets a double top gap and rounded top corners, while types 20 and 21 keep
            // square corners.
            if(viewType == 19){
                layoutParams.topMargin = spaceSize * 2;
                drawable.setCorners(spaceSize, spaceSize,  0, 0);
            } else {
                drawable.setCorners(0, 0,  0, 0);
            }
            // Only this branch writes outRect, clearing any horizontal offset.
            outRect.left = 0;
            outRect.right = 0;
            view.setBackground(drawable);

        } else if (viewType == 22) {
            int nextItemsInSpanGroupEndPosition = itemPosition + MORE_CHILD_SECTION_COLUMN_COUNT;
            boolean reachesListEnd = false, nextItemsSameType = false;
            int bottomLeftCorner = 0;
            int bottomRightCorner = 0;

            if(nextItemsInSpanGroupEndPosition < itemCount){
                // only the item at the end of the span group is checked
                int endViewType = parent.getAdapter().getItemViewType(nextItemsInSpanGroupEndPosition);
                // A type 20 or 21 at that position also keeps the run open: with a count of 4 at
                // position 5, only position 9 is read.
                nextItemsSameType = endViewType == 22 || endViewType == 21 || endViewType == 20;
            } else {
                //다음 아이템을 모두 포함한 리스트가 전체 아이템 리스트를 넘어 가는 경우는 무조건 마지막 그룹
                reachesListEnd = true;
            }
            boolean isLastSpanGroup = reachesListEnd || !nextItemsSameType;

            if (spanIndex == 0) {
                if(isLastSpanGroup){
                    if (reachesListEnd) {
                        layoutParams.bottomMargin = spaceSize;
                    }
                    bottomLeftCorner = spaceSize;
                }
            }

            else if (spanIndex == MORE_CHILD_SECTION_COLUMN_COUNT * spanSize - spanSize) {
                if(isLastSpanGroup){
                    bottomRightCorner = spaceSize;
                }
            }

            // The bottom padding follows the shared MyHomeSectionModel singleton, so a change to
            // isShowMoreImages affects only items laid out after it.
            if (MyHomeSectionModel.getInstance().isShowMoreImages()) {
                view.setPadding(halfSpaceSize, 0, halfSpaceSize, 0);
            } else {
                view.setPadding(halfSpaceSize, 0, halfSpaceSize, spaceSize);
            }

            drawable = new DrawableUtils.RectDrawable(Color.WHITE);
            drawable.setCorners(0, 0, bottomRightCorner, bottomLeftCorner);
            view.setBackground(drawable);
        }

        // The first item's top margin replaces any top margin set above: with a header height of
        // 100 and a space of 16 it becomes 116, and 132 for type 10. Types 1 to 3 use the alert
        // header height instead.
        if (itemPosition == 0) {
            int topMargin = resources.getDimensionPixelOffset(R.dimen.headerHeight);
            layoutParams.topMargin = topMargin + spaceSize;

            if (viewType == 10) {
                layoutParams.topMargin += spaceSize;
            } else if (viewType == 1
                    || viewType == 2
                    || viewType == 3) {
                layoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height_with_alert) + spaceSize;
            }
        } else if (viewType == 10) {
            // Type 10 items after the first get a single-gap top margin.
            layoutParams.topMargin = spaceSize;
        }

        // The last item always ends with a full-gap bottom margin, which replaces any bottom
        // margin a branch set earlier.
        if (itemPosition == itemCount - 1) {
            layoutParams.bottomMargin = spaceSize;
        }
    }

    /**
     * Used only by the type 6/7 look-ahead, so those two types continue one run.
     */
    private boolean isSameType(int currentViewType, int nextViewType) {
        boolean result = false;
        // view types 6 and 7 are treated as the same group
        if ((currentViewType == 6 || currentViewType == 7)
            && (nextViewType == 6 || nextViewType == 7))
            result = true;
        else if (currentViewType == nextViewType)
            result = true;
        return result;
    }
}
