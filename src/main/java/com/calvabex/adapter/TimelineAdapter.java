/*
 * Binds articles into timeline list rows of one to three card cells, using a single row layout and
 * no feature row. getView takes each row from the base adapter, sets its columns and calls
 * createCell for every column. createCell maps the row and column to a list index and fills that
 * cell's image or text sub-layout, title, description and date. Positions past the end stay as
 * invisible cells rather than being collapsed, and the date line can carry the article's section
 * label.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;

import java.sql.Timestamp;
import java.util.ArrayList;

public class TimelineAdapter extends SectionFrontBaseAdapter {
    public TimelineAdapter(Context context, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList, ListView list) {
        // The timeline row is the only layout; -1 is passed for the feature-row layout.
        super(context, section, contentList, list, R.layout.timeline_row, -1);

        super.setUseCardStyleCells(true);
    }

    private void createCell(int position, int column, View cell, ViewHolder holder) {
        final int columnCount = super.getListColumnCount();
        // Row-major index with no feature-row offset: with two columns, row 3 column 1 gives 3 * 2
        // + 1 = 7.
        int index = position * columnCount + column;

        // Past the end the cell is INVISIBLE even with one column, so it keeps its share of the
        // row.
        if (index >= mContentList.size()) {
            cell.setVisibility(View.INVISIBLE);
            return;
        }

        cell.setVisibility(View.VISIBLE);
        cell.setTag(Integer.valueOf(index));
        // The index tag plus the activity as listener let a tap find this item; the cast requires
        // the context to be a SectionFrontActivity.
        cell.setOnClickListener((SectionFrontActivity)mContext);

        if (mContentList.get(index) != null ) {
            ContentTable.ContentItem item = mContentList.get(index);
            String iconPath = item.getIconPath();
            // The text "null", in any case, counts as no image.
            boolean showImage = (!TextUtils.isEmpty(iconPath)) && !iconPath.equalsIgnoreCase("null");

            if(showImage) {
                // The unused sub-layout is INVISIBLE, not GONE, so it still takes space in the
                // cell.
                cell.findViewById(R.id.cellWithoutImage).setVisibility(View.INVISIBLE);
                cell = cell.findViewById(R.id.cellWithImage);
                cell.setVisibility(View.VISIBLE);

                // These lookups overwrite the holder shared by the row's cells; a view the cell
                // lacks leaves its field null.
                holder.desc = (TextView)cell.findViewById(R.id.description);
                holder.contentType = (ImageView) cell.findViewById(R.id.type);
                holder.photoCount = (TextView) cell.findViewById(R.id.photoCount);
                holder.photosIcon = (ImageView)cell.findViewById(R.id.photos);
                holder.videoIcon = (ImageView) cell.findViewById(R.id.video);
                holder.icon = (ImageView)cell.findViewById(R.id.thumbnail);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Glide.with(holder.icon).load(iconPath).into(holder.icon);

                // Video and audio get the play badge and galleries get the gallery badge and media
                // count. Other types show the video icon when the item has video.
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
                cell.findViewById(R.id.cellWithImage).setVisibility(View.INVISIBLE);
                cell = cell.findViewById(R.id.cellWithoutImage);
                cell.setVisibility(View.VISIBLE);
                holder.desc = (TextView)cell.findViewById(R.id.description);
            }

            holder.title = (TextView)cell.findViewById(R.id.title);
            holder.pubDate = (TextView)cell.findViewById(R.id.pubDate);

            SectionHandler.NewsSection currentArticleSection = SectionHandler.getSection(item.getSectionID());

            if(item.getTitle()!= null) {
                String title = item.getTitle();
                // The lock needs both the base adapter's check on the article's own section and a
                // paid item.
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
                    // The image covers the first of two leading spaces, span 0 to 1, leaving one
                    // space before the title.
                    SpannableString ss = new SpannableString("  " + title);
                    ss.setSpan(imageSpan, 0, 1, 0);
                    holder.title.setText(ss);

                } else {
                    holder.title.setText(title);
                }
            }

            // the description is only shown in cells without an image
            if(((holder.desc != null))&& !showImage && !TextUtils.isEmpty(item.getDescription())) {
                holder.desc.setText(item.getDescription());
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
                // Local conversion needs the article's section to be unknown or have no URL, and a
                // non-empty time zone.
                if( (currentArticleSection == null || currentArticleSection.mUrl == null) && (timeZone != null && timeZone.length() > 0) ) {
                    pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
                }

                String stime = ArticleTimeStamp.getTimeStamp(mContext, pubDate, false);

                // section type TIMELINE lists articles from several sections, so prefix the section label
                if(newsSection.mSectionType == SectionType.TIMELINE && currentArticleSection != null) {
                    // The label and time are joined by a bullet with two spaces on each side and
                    // keep their case; only the plain time is upper-cased.
                    holder.pubDate.setText(currentArticleSection.mLabel + "  \u25cf  " + stime);
                } else {
                    holder.pubDate.setText(stime.toUpperCase());
                }
            } else {
                // With no date the field is emptied rather than left as it was.
                holder.pubDate.setText("");
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The row's single ViewHolder is refilled by each createCell call.
        ViewHolder holder = (ViewHolder)v.getTag();

        LinearLayout row = (LinearLayout)v;
        int columnCount = super.getListColumnCount();

        // The total weight matches the number of columns in use, and unused columns are GONE.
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

            // Every column is filled whether or not items remain; createCell hides cells past the
            // end.
            createCell(position, col, cell, holder);
        }

        // The row is returned even when all its cells are empty.
        return v;
    }
}
