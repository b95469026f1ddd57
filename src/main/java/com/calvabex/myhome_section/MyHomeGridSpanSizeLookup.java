package com.calvabex.myhome_section;

import androidx.recyclerview.widget.GridLayoutManager;

import com.calvabex.adapter.MyHomeSectionAdapter.RowType;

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
        // On phones only MEDIA_ITEM is narrowed to one span; every other type falls through to the
        // full row.
        if(isPhone && itemType == RowType.MEDIA_ITEM){
            return 1;
        }else if(!isPhone){
            if(itemType == RowType.MEDIA_ITEM)
                return 2;
            else if(itemType == RowType.SMALL_STORY ||
                    itemType == RowType.AUDIO_ITEM)
                return spanCount/2;
            else if(itemType == RowType.FEATURE_STORY)
                return isLandscape ? spanCount/2 : spanCount;
            else if(itemType == RowType.ALERT_ITEM ||
                    itemType == RowType.WEATHER ||
                    itemType == RowType.AD_CELL ||
                    itemType == RowType.ADD_SECTIONS ||
                    itemType == RowType.LIST_HEADER ||
                    itemType == RowType.SECTION_HEADER ||
                    itemType == RowType.OTHER_SECTION)
                return spanCount;
        }

        // Types not listed, and every type but MEDIA_ITEM on phones, take the full row.
        return spanCount;
    }

    public interface ItemTypeListener {
         int getItemType(int position);
    }
}
