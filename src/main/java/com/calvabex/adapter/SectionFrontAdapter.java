/*
 * Builds section-front list rows of one to three article cells from a shared content list. The
 * constructor inspects the content once to pick timeline or plain row layouts, and it gives both
 * to the base adapter before any row is drawn. getView takes each row from the base adapter, sets
 * up its columns and calls createCell for each column. createCell turns a row and column into a
 * list index, fills that cell and reports whether an item existed. When the base adapter enables a
 * feature row, row 0 uses separate feature cells, and this shifts later indices when there are two
 * columns.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;

public class SectionFrontAdapter extends SectionFrontBaseAdapter {
    public SectionFrontAdapter(Context context, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList, ListView list) {
        // Both layouts start as -1 and are set below. The choice reads mContentList, so it has to
        // follow this call.
        super(context, section, contentList, list, -1, -1);

        int rowLayout = 0, featureRowLayout = 0;
        if(shallUseTimelineUI()) {
            rowLayout = R.layout.timeline_row;
            featureRowLayout = R.layout.timeline_feature_row;
            super.setUseCardStyleCells(true);
        } else {
            rowLayout = R.layout.section_front_row;
            featureRowLayout = R.layout.section_front_feature_row;
        }

        super.setRowLayoutResource(rowLayout);
        super.setFeatureRowLayoutResource(featureRowLayout);
    }

    /**
     * On a phone the first item's type decides; elsewhere the result is true only when every item
     * has an icon. An empty list yields false.
     */
    private boolean shallUseTimelineUI() {
        boolean timelineUI = false;
        // Exceptions, such as get(0) on an empty list on a phone, are caught and leave the result
        // false.
        try {
            if(MFApp.isPhone()) {
                String type = mContentList.get(0).getType();
                // Case is ignored, so "Video" also selects the timeline layout; a null or empty
                // type does not.
                if(!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("photo") ||
                        type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio"))) {
                    timelineUI = true;
                }
            } else {
                int size = mContentList.size();
                // Seeding with size > 0 lets a list where every item has an icon pass, while an
                // empty list skips the loop and stays false; the first missing icon ends the scan.
                timelineUI = size > 0;
                for(int i=0; i<size; i++) {
                    String iconPath = mContentList.get(i).getIconPath();
                    if(TextUtils.isEmpty(iconPath)) {
                        timelineUI = false;
                        break;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return timelineUI;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter's row carries one ViewHolder in its tag. Every createCell call below
        // refills it, so afterwards it points at the last cell's views.
        View v = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder)v.getTag();

        int columnCount = super.getListColumnCount();
        // The feature row fills cell1, plus cell2 and cell3 when there are more than two columns.
        // With two columns it holds one item, and createCell offsets for that in later rows.
        if(position == 0 && super.shallUseFeatureRow()) {
            View cell = v.findViewById(R.id.cell1);
            // A missing cell1 is only logged; createCell returns false for a null cell, which
            // leaves the row unfilled.
            if(cell == null) {
                Log.d("getView()", "cell is null");
            }
            createCell(position, 0, cell, holder);
            if(columnCount > 2) {
                createCell(position, 1, v.findViewById(R.id.cell2), holder);
                createCell(position, 2, v.findViewById(R.id.cell3), holder);
            }

        } else {
            LinearLayout row = (LinearLayout)v;
            // The total weight matches the number of columns in use, and unused columns are GONE
            // so they take no space.
            row.setWeightSum(columnCount);

            if(columnCount == 1) {
                v.findViewById(R.id.col2).setVisibility(View.GONE);
                v.findViewById(R.id.col3).setVisibility(View.GONE);

            } else if(columnCount == 2) {
                v.findViewById(R.id.col3).setVisibility(View.GONE);

            }

            for(int col = 0; col < columnCount; col++) {
                View cell = null;
                if(col == 0) {
                    cell = v.findViewById(R.id.col1);
                } else if(col == 1) {
                    cell = v.findViewById(R.id.col2);
                } else if(col == 2) {
                    cell = v.findViewById(R.id.col3);
                }

                if(!createCell(position, col, cell, holder)) {
                    // single-column rows past the end of the list are replaced by an empty view
                    if(columnCount == 1) {
                        v = null;
                        break;
                    }
                }
            }
        }

        // This plain View appears only in the single-column case above, so positions past the last
        // item draw nothing.
        if(v == null) {
            v = new View(mContext);
        }

        return v;
    }

    private boolean createCell(int position, int column, View cell, ViewHolder holder) {
        if(cell == null) {
            return false;
        }

        final int columnCount = super.getListColumnCount();
        // Row-major index: with three columns, row 2 column 1 gives 2 * 3 + 1 = 7.
        int index = position * columnCount + column;
        // the two-column feature row holds only one item
        if (position > 0) {
            if (super.shallUseFeatureRow() && (columnCount == 2)) {
                // With two columns and a feature row, row 0 holds item 0, so row 1 gives 2 - 1 = 1
                // and 3 - 1 = 2.
                index = index - 1;
            }
        }

        // Empty cells collapse with GONE in a single column, but stay INVISIBLE in wider rows so
        // the filled cells keep their space.
        if (index >= mContentList.size()) {
            if(columnCount == 1) {
                cell.setVisibility(View.GONE);
            } else {
                cell.setVisibility(View.INVISIBLE);
            }

            return false;
        }

        cell.setVisibility(View.VISIBLE);
        // The index tag plus the activity as listener let a tap find this item; the cast requires
        // the context to be a SectionFrontActivity.
        cell.setTag(Integer.valueOf(index));
        cell.setOnClickListener((SectionFrontActivity)mContext);

        ContentTable.ContentItem item = mContentList.get(index);

        String iconPath = item.getIconPath();
        // A path equal to "null", in any case, counts as no image.
        boolean showImage = (!TextUtils.isEmpty(iconPath)) && !iconPath.equalsIgnoreCase("null");
        if(showImage) {
            // Row 0 used as the feature row fills the cell directly instead of switching between
            // with-image and without-image sub-layouts.
            if(position > 0 || !super.shallUseFeatureRow()) {
                cell.findViewById(R.id.cellWithoutImage).setVisibility(View.GONE);
                cell = cell.findViewById(R.id.cellWithImage);
                cell.setVisibility(View.VISIBLE);
            }

            holder.desc = (TextView)cell.findViewById(R.id.description);
            holder.contentType = (ImageView) cell.findViewById(R.id.type);
            holder.photoCount = (TextView) cell.findViewById(R.id.photoCount);
            holder.photosIcon = (ImageView)cell.findViewById(R.id.photos);
            holder.videoIcon = (ImageView) cell.findViewById(R.id.video);
            holder.icon = (ImageView)cell.findViewById(R.id.thumbnail);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(holder.icon).load(iconPath).into(holder.icon);

            // Video and audio get the play badge, and the photos icon only when there is more than
            // one media item. Galleries get the gallery badge and the count. Other types show the
            // video icon when the item has video.
            if(item.getType().equals("video") || item.getType().equals("audio")) {
                holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                holder.photoCount.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.contentType.setVisibility(View.VISIBLE);
                holder.contentType.setImageResource(R.drawable.play);
            } else if (item.getType().equals("gallery")) {
                holder.contentType.setVisibility(View.VISIBLE);
                holder.contentType.setImageResource(R.drawable.gallery);
                holder.photosIcon.setVisibility(View.VISIBLE);
                holder.photoCount.setVisibility(View.VISIBLE);
                holder.photoCount.setText(""+item.getMediaCount());
                holder.videoIcon.setVisibility(View.GONE);
            } else  {
                holder.photoCount.setVisibility(View.GONE);
                holder.contentType.setVisibility(View.GONE);
                holder.photosIcon.setVisibility(item.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                holder.videoIcon.setVisibility(item.hasVideo() ? View.VISIBLE : View.GONE);
            }

        } else {
            cell.findViewById(R.id.cellWithImage).setVisibility(View.GONE);
            cell = cell.findViewById(R.id.cellWithoutImage);
            cell.setVisibility(View.VISIBLE);
            holder.desc = (TextView)cell.findViewById(R.id.description);
        }

        holder.title = (TextView)cell.findViewById(R.id.title);
        holder.pubDate = (TextView)cell.findViewById(R.id.pubDate);

        // The article's own section, possibly null, decides the lock icon and the time-zone step
        // below.
        SectionHandler.NewsSection currentArticleSection = SectionHandler.getSection(item.getSectionID());

        if(item.getTitle()!= null) {
            String title = item.getTitle();
            boolean isPaidContent = super.canShowLockIcon(currentArticleSection) && item.isPaid();
            if(isPaidContent) {
                ImageSpan imageSpan;
                // ALIGN_CENTER exists from API 29; older versions use the default bottom
                // alignment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imageSpan = new ImageSpan(mContext, R.drawable.paid_content, ImageSpan.ALIGN_CENTER);

                } else {
                    imageSpan = new ImageSpan(mContext, R.drawable.paid_content);

                }
                // The lock image replaces the first of two leading spaces (span 0 to 1), leaving
                // one space before the title.
                SpannableString ss = new SpannableString("  " + title);
                ss.setSpan(imageSpan, 0, 1, 0);
                holder.title.setText(ss);

            } else {
                holder.title.setText(title);
            }
        }

        String desc = item.getDescription();
        // holder.desc is null when the cell has no description view; an empty description hides
        // the view.
        if(holder.desc != null && !TextUtils.isEmpty(desc)) {
            holder.desc.setText(desc);
            holder.desc.setVisibility(View.VISIBLE);
        } else if(holder.desc != null) {
            holder.desc.setVisibility(View.GONE);
        }

        // The modified date wins over the original publication date.
        Timestamp pubDate = item.getModifiedPubDate();
        if(pubDate == null) {
            pubDate = item.getPubDate();
        }

        if(pubDate != null) {
            String timeZone = super.getTimeZone();
            // Local conversion needs two things: the article's section must be unknown or have no
            // URL, and the base adapter must report a non-empty time zone.
            if( (currentArticleSection == null || currentArticleSection.mUrl == null) && (timeZone != null && timeZone.length() > 0) ) {
                pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
            }

            String stime = ArticleTimeStamp.getTimeStamp(mContext, pubDate, false);

            holder.pubDate.setText(stime);
        } else {
            // With no date the field is emptied rather than left as it was.
            holder.pubDate.setText("");
        }

        return true;
    }
}
