/*
 * A single callback that hands over the RecyclerView row whose drag should begin.
 */
package com.calvabex.myhome_section;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
