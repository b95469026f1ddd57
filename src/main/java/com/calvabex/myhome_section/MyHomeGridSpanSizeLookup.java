package com.calvabex.myhome_section;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * An item sizing class
 * to get item size based on {@link com.calvabex.myhome_section.MyHomeSectionModel#getContentList()}
 * for {@link androidx.recyclerview.widget.RecyclerView.LayoutManager}
 */
public class MyHomeGridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Supplies the view type for an adapter position; the span chosen depends only on that type
     * and the flags given at construction.
     */
    private final ItemTypeListener itemTypeListener;
    private final boolean isPhone;
    private final boolean isLandscape;
    private final int spanCount;

    public MyHomeGridSpanSizeLookup(ItemTypeListener itemTypeListener, boolean isPhone, boolean isLandscape, int spanCount) {
        this.itemTypeListener = itemTypeListener;
        this.isPhone = isPhone;
        this.isLandscape = isLandscape;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {

        int itemType = itemTypeListener.getItemType(position);
        // On phones only type 7 is narrowed to one span; every other type falls through to the
        // full row.
        if(isPhone && itemType == 7){
            return 1;
        }else if(!isPhone){
            if(itemType == 7)
                return 2;
            else if(itemType == 5 ||
                    itemType == 8)
                return spanCount/2;
            else if(itemType == 4)
                return isLandscape ? spanCount/2 : spanCount;
            else if(itemType == 1 ||
                    itemType == 6 ||
                    itemType == 9 ||
                    itemType == 11 ||
                    itemType == 2 ||
                    itemType == 3 ||
                    itemType == 10)
                return spanCount;
        }

        // Types not listed, and every non-7 type on phones, take the full row.
        return spanCount;
    }

    public interface ItemTypeListener {
         int getItemType(int position);
    }
}
