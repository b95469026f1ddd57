/*
 * An ItemTouchHelper callback for the My Home section editing list that forwards each gesture to
 * an OnSectionDragDropListener by adapter position. Header rows stay fixed, while other rows drag
 * up or down and swipe right. Long-press dragging is off, so a drag starts only when
 * ItemTouchHelper.startDrag is called. During a swipe it paints its own red remove or green add
 * strip, chosen by isRowSelected, and moves the row itself.
 */
package com.calvabex.myhome_section;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.mflib_common.R;

@SuppressLint("NewApi")
public class SectionReorderCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move, swipe, selection and paint decision; it is never null-checked, so the
     * constructor argument must be set.
     */
    private OnSectionDragDropListener dragDropListener;

    public SectionReorderCallback(OnSectionDragDropListener dragDropListener){
        this.dragDropListener = dragDropListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Both header types get zero flags, so they can be neither dragged nor swiped.
        if (viewHolder instanceof MyHomeEditPageAdapter.ListHeaderViewHolder
                || viewHolder instanceof MyHomeEditPageAdapter.MoreTopicsHeaderViewHolder) {
            return 0;
        }

        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Only rightward swipes are allowed, which keeps dX non-negative in onChildDraw.
        final int swipeFlags = ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The listener's result goes back to ItemTouchHelper, which treats true as the move having
        // happened.
        return dragDropListener.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // A completed swipe commits the add or remove decision, and the listener must update the
        // adapter for that position.
        dragDropListener.onRowSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A non-idle state means a drag or swipe has just started; only section rows are reported.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder){
           dragDropListener.onRowSelected(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder){
            // Called when the gesture ends and the row's animation settles, again only for section
            // rows.
            dragDropListener.onRowCleard(viewHolder);
        }
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        // Swipes are painted here, and every other action state uses the default drawing.
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            int left = viewHolder.itemView.getLeft();
            int top = viewHolder.itemView.getTop();
            int width = (int) dX;
            int bottom = viewHolder.itemView.getBottom();
            Drawable icon;
            ColorDrawable background;
            String text;
            // Clips to the part the row has uncovered, from its left edge to dX pixels to the
            // right.
            c.clipRect(left, top, left + width, bottom);
            // A selected row is swiped to remove it, and an unselected one to add it.
            if (dragDropListener.isRowSelected(viewHolder.getAdapterPosition())) {
                background = new ColorDrawable(Color.rgb(170, 0, 0));
                icon = ContextCompat.getDrawable(recyclerView.getContext(),R.drawable.ic_remove_circle);
                text = "REMOVE SECTION";
            }else {
                background = new ColorDrawable(Color.rgb(0, 102, 0));
                icon = ContextCompat.getDrawable(recyclerView.getContext(),R.drawable.ic_add_circle);
                text = "ADD SECTION";
            }

            background.setBounds(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + width, viewHolder.itemView.getBottom());
            background.draw(c);
            // mutate keeps the white tint from altering other users of the same drawable.
            icon = icon.mutate();
            int horizontalMargin = recyclerView.getContext().getResources().getDimensionPixelOffset(R.dimen.sideMargin);
            // The icon and label appear only once the swipe has passed the side margin.
            if (dX > horizontalMargin) {
                icon.setTint(Color.WHITE);
                int iconHeight = icon.getIntrinsicHeight();
                int spaceBetweenIcon = iconHeight / 2;
                // center the icon vertically within the row
                int iconTop = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - spaceBetweenIcon);
                int iconLeft = viewHolder.itemView.getLeft() + horizontalMargin;
                int iconRight = iconLeft + icon.getIntrinsicWidth();
                int iconBottom = iconTop + icon.getIntrinsicHeight();

                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                icon.draw(c);
                int spaceBetweenText = horizontalMargin / 2;
                // consider there might be no icon exists
                if (iconHeight <= 0) {
                    spaceBetweenText = 0;
                }


                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                        recyclerView.getContext().getResources().getDisplayMetrics()));
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // The baseline sits half a text height below the row's middle; a 120 px row with
                // 54 px text gives 60 + 27 = 87 px below the top.
                double x =  ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / (double)2 + (textPaint.getTextSize()/ (double)2));
                int textBottom = (int) (viewHolder.itemView.getTop() + x);

                // The label's x position uses the icon's height in place of its width.
                c.drawText(text, iconLeft + iconHeight +
                        spaceBetweenText, textBottom, textPaint);
            }
            // The default drawing is skipped for swipes, so the row is shifted here by dX.
            viewHolder.itemView.setTranslationX(dX);
        }else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }


    /**
     * Callbacks that take adapter positions; onRowMoved returns whether the move was accepted, and
     * isRowSelected chooses between the remove and add styling.
     */
    public interface OnSectionDragDropListener {
        boolean onRowMoved(int from, int to);

        void onRowSelected(RecyclerView.ViewHolder viewHolder);

        void onRowCleard(RecyclerView.ViewHolder viewHolder);

        void onRowSwiped(int position);

        boolean isRowSelected(int position);
    }

}
