/*
 * Feeds a RecyclerView home screen from a mixed list of alert items, sections, content items, an
 * "ADD_SECTION" string and boxed row-type integers. The constructor copies the list and inserts
 * banner-ad rows between section rows, then requests one ad view per inserted row, up to five.
 * getItemViewType maps each object to a RowType. That mapping drives holder creation and binding,
 * and each holder reads its data back from the shared list by adapter position and forwards taps
 * to OnAdapterCallbackListener. Ad views arrive through onAdContainerReady into a fixed array. The
 * array and the nextAdIndex cursor are shared by every BannerAdViewHolder, which hands the views
 * out round-robin.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.Weather;
import com.calvabex.weather.HourlyForecastViewAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * The adapter is also the ad-ready callback passed to AdUtils, so every banner requested in the
 * constructor reports back here. Its own onClick is empty; taps are handled inside each holder.
 */
public class MyHomeSectionAdapter extends RecyclerView.Adapter implements onAdContainerReadyListener, View.OnClickListener {

    /**
     * These values are the view types RecyclerView receives. AD_CELL is also stored directly in
     * the content list as a boxed Integer, which getItemViewType returns unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RowType.UNKNOWN, RowType.ALERT_ITEM, RowType.LIST_HEADER, RowType.SECTION_HEADER, RowType.FEATURE_STORY,
            RowType.SMALL_STORY, RowType.WEATHER, RowType.MEDIA_ITEM, RowType.AUDIO_ITEM,
            RowType.AD_CELL, RowType.OTHER_SECTION, RowType.ADD_SECTIONS, RowType.EMPTY_CELL })
    public @interface RowType {
        // This is returned for positions outside the list and for content items whose type string
        // is null. onCreateViewHolder gives it the list-header layout, and onBindViewHolder binds
        // nothing for it.
        int UNKNOWN = 0;
        int ALERT_ITEM = 1;
        int LIST_HEADER = 2;
        int SECTION_HEADER = 3;
        int FEATURE_STORY = 4;
        int SMALL_STORY = 5;
        int WEATHER = 6;
        int MEDIA_ITEM = 7;
        int AUDIO_ITEM = 8;
        // Besides real ad rows, this is the fallback for any unrecognised object and for any
        // unknown content type string.
        int AD_CELL = 9;
        int OTHER_SECTION = 10;
        int ADD_SECTIONS = 11;
        int EMPTY_CELL = 12;
    }

    private final Context mContext;
    /**
     * This is the adapter's own copy of the model list. Ad rows are inserted into it, so positions
     * here differ from positions in MyHomeSectionModel.
     */
    private final ArrayList<Object> myHomeSectionContentList;

    /**
     * This may be null; every holder checks it before forwarding a tap, except where noted.
     */
    private final OnAdapterCallbackListener adapterCallbackListener;
    /**
     * There is one slot per requested banner, and slots fill in arrival order. The array is null
     * when no ads were requested, which BannerAdViewHolder treats as "show nothing".
     */
    private final View[] arrBannerAdViews;
    /**
     * This is a round-robin cursor into arrBannerAdViews shared by all ad holders. It advances
     * each time an ad is attached, not once per position.
     */
    private int nextAdIndex = 0;

    public MyHomeSectionAdapter(Context context, OnAdapterCallbackListener listener) {
        mContext = context;
        adapterCallbackListener = listener;
        myHomeSectionContentList = new ArrayList<>();
        // The list is copied rather than referenced, because the code below inserts ad rows into
        // it.
        myHomeSectionContentList.addAll(MyHomeSectionModel.getInstance().getContentList());

        // Insert banner ad rows between the sections at the configured frequency
        SectionHandler.NewsSection adSection = SectionHandler.findSectionByType(SectionType.MY_HOME);
        // This caps the number of ad requests at five, however many ad rows are inserted. Extra ad
        // rows reuse the same views through the round-robin in BannerAdViewHolder.
        int maxCardsPerAd = 5;
        int adCount = 0;
        try {
            // Section-level ad settings come from the MY_HOME section's banner JSON. Global
            // settings come from AppConfig. Each setting is taken from the section first and from
            // the global settings when the section's value is empty.
            AdProperties sectionAdProperties = adSection != null && !TextUtils.isEmpty(adSection.mBannerAdJson)
                    ? new AdProperties(adSection.mBannerAdJson) : new AdProperties("");
            AdProperties globalAdProperties = TextUtils.isEmpty(AppConfig.getBannerAds()) ? new AdProperties("")
                    : new AdProperties(AppConfig.getBannerAds());

            String adFreqStr = !TextUtils.isEmpty(sectionAdProperties.getSectionInlineFreq())
                    ? sectionAdProperties.getSectionInlineFreq()
                    : globalAdProperties.getSectionInlineFreq();
            // Integer.parseInt throws on a non-numeric string. The catch below absorbs that before
            // any row is inserted, so adCount stays 0 and no ads appear.
            int adFreq = !TextUtils.isEmpty(adFreqStr) ? Integer.parseInt(adFreqStr)
                    : mContext.getResources().getInteger(R.integer.adFrequency);

            // A frequency of zero or less disables inline ads entirely.
            if (adFreq > 0) {
                String adStartRowStr = TextUtils.isEmpty(sectionAdProperties.getSectionInlineStartRow())
                        ? globalAdProperties.getSectionInlineStartRow()
                        : sectionAdProperties.getSectionInlineStartRow();
                // The start row falls back to a resource integer when neither the section nor the
                // global config supplies one.
                int adStartRow = !TextUtils.isEmpty(adStartRowStr)
                        ? Integer.parseInt(adStartRowStr)
                        : mContext.getResources().getInteger(R.integer.firstAdRowNumber);
                int listSize = myHomeSectionContentList.size();
                int itemCount = 0;
                // The scan starts at row 1, skips any run of alert rows, moves two rows further,
                // and then walks forward to the first section-type row. For example, with alerts
                // at rows 1–2 the first loop stops at 3, the skip gives 5, and the second loop
                // stops at the first header, weather or other-section row at 5 or later.
                int nextSectionIndex = 1;
                while (nextSectionIndex < listSize && getItemViewType(nextSectionIndex) == RowType.ALERT_ITEM) {
                    nextSectionIndex++;
                }
                nextSectionIndex += 2;  // Skip two rows past the alert items
                // If no section row follows, this ends with nextSectionIndex equal to listSize.
                while (nextSectionIndex < listSize) {
                    int viewType = getItemViewType(nextSectionIndex);
                    if (viewType == RowType.SECTION_HEADER || viewType == RowType.WEATHER || viewType == RowType.OTHER_SECTION) {
                        break;
                    }
                    nextSectionIndex++;
                }
                // The first ad is placed only if the configured start row does not lie past that
                // first section row. Math.min keeps the insert inside the list. For example, with
                // size 10 and nextSectionIndex 10, the ad goes in at 9, before the last row.
                if (adStartRow <= nextSectionIndex) {
                    myHomeSectionContentList.add(Math.min(nextSectionIndex, myHomeSectionContentList.size() - 1), RowType.AD_CELL);
                    itemCount = 1;
                }
                // This counts section rows seen since the last ad. An ad goes in front of the
                // section found when the count equals adFreq, so with adFreq 2 sections #1 and #2
                // increment the count and #3 receives an ad and resets it.
                int maxArticleCount = 0;
                while (nextSectionIndex < myHomeSectionContentList.size()) {
                    // After an insert the section row sits one place later. This search starts
                    // just past the ad, so it lands on that same section, which then counts as 1
                    // toward the next run.
                    nextSectionIndex = getNextSectionIndex(nextSectionIndex);
                    if (nextSectionIndex >= myHomeSectionContentList.size())
                        break;

                    if (maxArticleCount == adFreq) {
                        // When the found section is the final row, the ad goes one row earlier,
                        // before the row preceding that section.
                        if (nextSectionIndex >= myHomeSectionContentList.size() - 1)
                            myHomeSectionContentList.add(nextSectionIndex - 1, RowType.AD_CELL);
                        else
                            myHomeSectionContentList.add(nextSectionIndex, RowType.AD_CELL);
                        maxArticleCount = 0;
                        itemCount++;
                    } else {
                        maxArticleCount++;
                    }
                }
                // itemCount is the number of ad rows inserted. Only up to maxCardsPerAd banners
                // are requested.
                adCount = Math.min(itemCount, maxCardsPerAd);

                for (int i = 0; i < adCount; i++) {
                    // Each call starts one banner request with this adapter as listener. Each
                    // delivered view arrives in onAdContainerReady and fills one slot.
                    AdUtils.initBannerAdWaterFall(mContext, adSection, this, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The array length matches the number of requests made, so onAdContainerReady never has
        // more slots than views it can receive.
        arrBannerAdViews = adCount > 0 ? new View[adCount] : null;
    }

    /**
     * This returns the index of the first SECTION_HEADER, WEATHER or OTHER_SECTION row strictly
     * after index. It returns the list size when there is none, which callers use as the stop
     * signal.
     */
    private int getNextSectionIndex(int index) {
        do {
            index++;
            if (index >= myHomeSectionContentList.size())
                return myHomeSectionContentList.size();
        } while (getItemViewType(index) != RowType.SECTION_HEADER
                && getItemViewType(index) != RowType.WEATHER
                && getItemViewType(index) != RowType.OTHER_SECTION);
        return index;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each layout is inflated without attaching it to the parent, as RecyclerView requires.
        // UNKNOWN, EMPTY_CELL and any other value fall through to the list-header layout.
        switch (viewType) {
            case RowType.ALERT_ITEM:
                return new AlertViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_alert_item, parent, false));
            case RowType.LIST_HEADER:
                return new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_list_header_item, parent, false));
            case RowType.SECTION_HEADER:
                return new SectionHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_section_header_item, parent, false));
            case RowType.FEATURE_STORY:
                return new FeatureStoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_feature_story_item, parent, false));
            case RowType.SMALL_STORY:
                return new SmallStoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_small_story_item, parent, false));
            case RowType.WEATHER:
                return new WeatherViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_weather_item, parent, false));
            case RowType.MEDIA_ITEM:
                return new MediaItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_media_item, parent, false));
            case RowType.AUDIO_ITEM:
                return new AudioItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_audio_item, parent, false));
            case RowType.AD_CELL:
                return new BannerAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_banner_ad_item, parent, false));
            case RowType.OTHER_SECTION:
                return new OtherSectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_other_section_item, parent, false));
            case RowType.ADD_SECTIONS:
                return new AddSectionsViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_add_section_item, parent, false));
            default:
                return new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.myhome_list_header_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < 0)
            return;
        // The type is recomputed from the list rather than taken from the holder. LIST_HEADER and
        // ADD_SECTIONS need no data binding.
        switch (getItemViewType(position)) {
            case RowType.ALERT_ITEM:
                // Alert and section rows are checked with instanceof before the cast. Story-type
                // holders read and cast their own row from the position.
                if (myHomeSectionContentList.get(position) instanceof AlertTableItem)
                    ((AlertViewHolder) holder).bindViewHolder((AlertTableItem) myHomeSectionContentList.get(position));
                break;
            case RowType.LIST_HEADER:
                break;
            case RowType.SECTION_HEADER:
                if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection)
                    ((SectionHeaderViewHolder) holder).bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                break;
            case RowType.FEATURE_STORY:
                ((FeatureStoryViewHolder) holder).bindViewHolder(position);
                break;
            case RowType.SMALL_STORY:
                ((SmallStoryViewHolder) holder).bindViewHolder(position);
                break;
            case RowType.WEATHER:
                ((WeatherViewHolder) holder).bindViewHolder(position);
                break;
            case RowType.MEDIA_ITEM:
                ((MediaItemViewHolder) holder).bindViewHolder(position);
                break;
            case RowType.AUDIO_ITEM:
                ((AudioItemViewHolder) holder).bindViewHolder(position);
                break;
            case RowType.AD_CELL:
                // The log shows which array slot the next ad attach will try. The holder may still
                // skip it if the container already has an ad.
                Log.d("MF", "Trying to load banner ad: " + nextAdIndex + " at position: " + position);
                ((BannerAdViewHolder) holder).bindViewHolder();
                break;
            case RowType.OTHER_SECTION:
                if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection)
                    ((OtherSectionViewHolder) holder).bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                break;
        }
    }

    @RowType
    @Override
    public int getItemViewType(int position) {
        // The checks cover positions outside the list and also the constructor, which calls this
        // while ad rows are still being inserted.
        if (myHomeSectionContentList == null || position < 0 || position >= myHomeSectionContentList.size())
            return RowType.UNKNOWN;

        Object item = myHomeSectionContentList.get(position);
        // Boxed integers are rows whose type was stored directly, such as inserted ad rows.
        if (item instanceof Integer)
            return (int) item;
        if (item instanceof AlertTableItem) {
            return RowType.ALERT_ITEM;
        } else if (item instanceof SectionHandler.NewsSection) {
            // A weather-type section only becomes a WEATHER row when WeatherInfo is attached.
            // Without it, the same section renders as an OTHER_SECTION row.
            SectionHandler.NewsSection mNewsSection = (SectionHandler.NewsSection) item;
            // Section type LIST is a header row. Types NATIVE_WEATHER and BARON_WEATHER count as weather only when weather
            // data is attached; otherwise they render as a plain other-section row.
            if (mNewsSection.mSectionType == SectionType.LIST)
                return RowType.SECTION_HEADER;
            else if (mNewsSection.mExtraInfo instanceof Weather.WeatherInfo
                    && (mNewsSection.mSectionType == SectionType.NATIVE_WEATHER
                    || mNewsSection.mSectionType == SectionType.BARON_WEATHER))
                return RowType.WEATHER;
            else
                return RowType.OTHER_SECTION;
        } else if (item instanceof ContentTable.ContentItem) {
            ContentTable.ContentItem contentItem = (ContentTable.ContentItem) item;
            // A content item with section ID -1 is a placeholder row. It borrows the view type of
            // the nearest real content item one or two rows above, so it gets the same cell
            // layout, and StoryViewHolder then binds it as invisible. If neither row above is a
            // real content item, its own type string decides.
            if (contentItem.getSectionID() == -1) {
                item = myHomeSectionContentList.get(position-1);
                if (item instanceof ContentTable.ContentItem) {
                    ContentTable.ContentItem mItem = ((ContentTable.ContentItem) item);
                    if (mItem.getSectionID() != -1)
                        return getContentItemType(mItem, position-1);
                    else {
                        item = myHomeSectionContentList.get(position - 2);  // In case the item is a duplicate and there's an empty row before it
                        if (item instanceof ContentTable.ContentItem && ((ContentTable.ContentItem) item).getSectionID() != -1) {
                            // Passing position-2 makes getContentItemType inspect the rows above
                            // the real item, not the placeholder's own neighbours.
                            return getContentItemType((ContentTable.ContentItem) item, position-2);
                        }
                    }
                }
            }
            return getContentItemType(contentItem, position);
        } else if (item instanceof String && item.equals("ADD_SECTION")) {
            return RowType.ADD_SECTIONS;
        }
        // Any other object, including unrecognised classes, is treated as an ad row.
        return RowType.AD_CELL;
    }

    @RowType
    private int getContentItemType(ContentTable.ContentItem contentItem, int position) {
        String itemType = contentItem.getType();
        if (itemType == null)
            return RowType.UNKNOWN;
        SectionHandler.NewsSection mSection = SectionHandler.getSection(contentItem.getSectionID());
        Object prevItem = myHomeSectionContentList.get(position-1);
        int type;
        // Type strings map to local codes: story 0, audio 1, gallery 2, photo 3, video 4, and
        // anything else -1.
        switch (itemType) {
            case "audio":
                type = 1;
                break;
            case "gallery":
                type = 2;
                break;
            case "photo":
                type = 3;
                break;
            case "story":
                type = 0;
                break;
            case "video":
                type = 4;
                break;
            default:
                type = -1;
                break;
        }

        switch (type) {
            case 0:     //Story Item
                // On phones, a story is a feature only when it starts a run of content, meaning
                // the row above is not a content item, and its section enables feature stories.
                if (MFApp.isPhone()) {
                    return (!(prevItem instanceof ContentTable.ContentItem) && mSection != null && mSection.mUseFeatureStory)
                            ? RowType.FEATURE_STORY : RowType.SMALL_STORY;
                }
                else if (mSection != null && mSection.mUseFeatureStory) {
                    if (prevItem instanceof SectionHandler.NewsSection) {
                        return RowType.FEATURE_STORY;
                    } else if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Object item = myHomeSectionContentList.get(position-2);
                        if ((item instanceof SectionHandler.NewsSection)) {
                            return RowType.FEATURE_STORY;
                        }
                    }
                }
                return RowType.SMALL_STORY;

            case 1:
                return RowType.AUDIO_ITEM;      //Audio Item

            case 2:
            case 3:
            case 4:
                // Gallery, photo and video items share the media layout. StoryViewHolder tells
                // them apart again by type string.
                return RowType.MEDIA_ITEM;      //Gallery or Media Item

            default:
                return RowType.AD_CELL;       //Unknown Item Type
        }
    }

    @Override
    public int getItemCount() {
        return myHomeSectionContentList.size();
    }

    public Object getItem(int position) {
        // This returns null for the last row as well as for any position beyond it, because the
        // bound is size-1.
        if (position < myHomeSectionContentList.size() - 1)
            return myHomeSectionContentList.get(position);
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The four holder subclasses add nothing. Their class identity selects the media or audio
     * branches in bindViewHolder, and the view type selects the click callback.
     */
    public class FeatureStoryViewHolder extends StoryViewHolder {

        public FeatureStoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SmallStoryViewHolder extends StoryViewHolder {

        public SmallStoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class MediaItemViewHolder extends StoryViewHolder {

        public MediaItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class AudioItemViewHolder extends StoryViewHolder {

        public AudioItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Several views are optional depending on the layout inflated, hence the null checks. tvTitle
     * is used without a check, and so is tvPubDate when a date exists.
     */
    public abstract class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivThumbnail;
        protected TextView tvTitle;
        protected TextView tvPhotoCount;
        protected ImageView ivPlayIcon;
        private TextView tvPubDate;
        private ImageView ivVideoIcon;
        private ImageView ivGalleryIcon;

        public StoryViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPhotoCount = itemView.findViewById(R.id.tvPhotoCount);
            tvPubDate=itemView.findViewById(R.id.tvPubDate);
            ivPlayIcon = itemView.findViewById(R.id.ivPlayIcon);
            ivVideoIcon = itemView.findViewById(R.id.ivVideoIcon);
            ivGalleryIcon = itemView.findViewById(R.id.ivGalleryIcon);
            itemView.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {
            ContentTable.ContentItem contentItem = (ContentTable.ContentItem) myHomeSectionContentList.get(position);
            // Placeholder rows hide every view with INVISIBLE rather than GONE, so the cell keeps
            // its size next to the real item whose layout it borrowed.
            if (contentItem.getSectionID() == -1) {
                hideAllViews(View.INVISIBLE);
                return;
            }
            // Views are reset to VISIBLE because a recycled holder may last have shown a
            // placeholder.
            hideAllViews(View.VISIBLE);
            if (ivThumbnail != null) {
                String iconPath = contentItem.getIconPath();
                // A literal "null" string from the data is treated the same as an empty path, so
                // no image is loaded.
                if (!TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null")) {
                    ivThumbnail.setVisibility(View.VISIBLE);
                    Glide.with(ivThumbnail).load(iconPath).into(ivThumbnail);
                }
                else
                    ivThumbnail.setVisibility(View.GONE);
            }

            tvTitle.setText(contentItem.getTitle());
            // The modified publish date wins over the original when both exist.
            Timestamp pubDate = contentItem.getModifiedPubDate();
            if (pubDate == null)
                pubDate = contentItem.getPubDate();
            if (pubDate != null) {
                String timeZone = AppConfig.getTimeZone();
                SectionHandler.NewsSection mSection = SectionHandler.getSection(contentItem.getSectionID());
                // The date is converted to the app's configured time zone only when one is set and
                // the item's section exists with no URL.
                if (!TextUtils.isEmpty(timeZone) && mSection != null && mSection.mUrl == null)
                    pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
                String publishTime = ArticleTimeStamp.getTimeStamp(mContext, pubDate, false);

                // If there is no date, tvPubDate is cleared below.
                tvPubDate.setText(publishTime);
            } else if (tvPubDate != null) {
                tvPubDate.setText("");
            }
            if (tvPhotoCount != null) {
                int mediaCount = contentItem.getMediaCount();
                if (mediaCount > 0) {
                    tvPhotoCount.setVisibility(View.VISIBLE);
                    tvPhotoCount.setText(String.valueOf(mediaCount));
                } else
                    tvPhotoCount.setVisibility(View.GONE);
            }

            String itemType = contentItem.getType();
            // Media rows swap the overlay icon. Galleries get a white-tinted photos icon plus the
            // gallery badge, and videos get a play arrow with the badge hidden. Photo items change
            // neither icon.
            if (this instanceof MediaItemViewHolder) {
                if (itemType.equals("gallery")) {
                    ivPlayIcon.setImageResource(R.drawable.photos);
                    ivPlayIcon.setColorFilter(Color.WHITE);
                    ivGalleryIcon.setVisibility(View.VISIBLE);
                } else if (itemType.equals("video")) {
                    ivPlayIcon.setImageResource(R.drawable.ic_play_arrow);
                    ivGalleryIcon.setVisibility(View.GONE);
                }
            } else {
                if (ivThumbnail != null) {
                    String iconPath = contentItem.getIconPath();
                    // Thumbnail visibility is re-evaluated with the same rule used above.
                    ivThumbnail.setVisibility((!TextUtils.isEmpty(iconPath) && !iconPath.equalsIgnoreCase("null")) ? View.VISIBLE : View.GONE);
                }
                // Audio holders keep their layout's play icon. Other holders show it only for
                // items with video.
                if (ivPlayIcon != null && !(this instanceof AudioItemViewHolder))
                    ivPlayIcon.setVisibility(contentItem.hasVideo() ? View.VISIBLE : View.GONE);
                if (ivVideoIcon != null)
                    ivVideoIcon.setVisibility(contentItem.hasVideo() ? View.VISIBLE : View.GONE);
                if (ivGalleryIcon != null)
                    ivGalleryIcon.setVisibility(contentItem.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * This applies one visibility to every optional view. It is called with INVISIBLE for
         * placeholders and with VISIBLE to undo that on rebinding.
         */
        private void hideAllViews(int visibility) {
            if (ivPlayIcon != null)
                ivPlayIcon.setVisibility(visibility);
            if (tvPhotoCount != null)
                tvPhotoCount.setVisibility(visibility);
            if (tvTitle != null)
                tvTitle.setVisibility(visibility);
            if (ivThumbnail != null)
                ivThumbnail.setVisibility(visibility);
            if (ivVideoIcon != null)
                ivVideoIcon.setVisibility(visibility);
            if (ivGalleryIcon != null)
                ivGalleryIcon.setVisibility(visibility);
            if (tvPubDate != null)
                tvPubDate.setVisibility(visibility);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is -1, so this ignores taps on a holder that is being removed or is not
            // yet laid out.
            if (adapterCallbackListener != null && (getAdapterPosition() >= 0)) {
                Object object = myHomeSectionContentList.get(getAdapterPosition());
                if (object instanceof ContentTable.ContentItem) {
                    ContentTable.ContentItem contentItem = (ContentTable.ContentItem) object;
                    // Placeholder rows ignore taps.
                    if (contentItem.getSectionID() == -1)
                        return;
                    // storyPos counts the unbroken run of content rows directly above this one,
                    // excluding row 0. For example, with a header at 3 and stories at 4–6, tapping
                    // 6 counts rows 5 and 4 and stops at 3, giving 2. Placeholder rows in the run
                    // are counted too.
                    int storyPos = 0;
                    int index = getAdapterPosition() - 1;
                    while (index > 0 && myHomeSectionContentList.get(index) instanceof ContentTable.ContentItem) {
                        storyPos++;
                        index--;
                    }

                    // The callback follows the holder's view type: media rows and audio rows have
                    // their own callbacks, and all other stories report section ID and position.
                    if (getItemViewType() == RowType.MEDIA_ITEM)
                        adapterCallbackListener.onMediaItemClicked(contentItem);
                    else {
                        if (getItemViewType() == RowType.AUDIO_ITEM)
                            adapterCallbackListener.onAudioItemClicked(contentItem);
                        else
                            adapterCallbackListener.onStoryClicked(contentItem.getSectionID(), storyPos);
                    }
                }
            }
        }
    }

    public class WeatherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatImageView ivWeatherThumbnail;
        private AppCompatTextView tvLocation;
        private AppCompatTextView tvConditionText;
        private AppCompatTextView tvTemperature;
        private AppCompatTextView tvMinMaxTemp;
        private RecyclerView rvHourlyForecast;
        /**
         * This is the time of the last animated scroll for this holder. 0 means it has never
         * auto-scrolled.
         */
        private long lastAutoScrollTimestamp = 0;

        public WeatherViewHolder(View itemView) {
            super(itemView);
            ivWeatherThumbnail = itemView.findViewById(R.id.ivWeatherThumbnail);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvConditionText = itemView.findViewById(R.id.tvConditionText);
            tvTemperature = itemView.findViewById(R.id.tvTemperature);
            tvMinMaxTemp = itemView.findViewById(R.id.tvMinMaxTemp);
            rvHourlyForecast = itemView.findViewById(R.id.rvHourlyForecast);

            rvHourlyForecast.setHasFixedSize(true);
            SmoothScrollLinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(rvHourlyForecast.getContext());
            // The forecast strip is horizontal and stacks from its end.
            layoutManager.setStackFromEnd(true);
            rvHourlyForecast.setLayoutManager(layoutManager);
            itemView.setOnClickListener(this);
            rvHourlyForecast.setClickable(true);
            // Making the nested list clickable routes taps on the strip to the same section
            // callback as the row.
            rvHourlyForecast.setOnClickListener(this);
        }

        public void bindViewHolder(int position) {
            Object object = myHomeSectionContentList.get(position);
            if (object instanceof SectionHandler.NewsSection) {
                SectionHandler.NewsSection mNewsSection = (SectionHandler.NewsSection) object;
                if (mNewsSection.mExtraInfo instanceof Weather.WeatherInfo) {
                    Weather.WeatherInfo weatherInfo = (Weather.WeatherInfo) mNewsSection.mExtraInfo;
                    //Set the current weather information
                    Glide.with(ivWeatherThumbnail).load(weatherInfo.currentWeatherInfo.weatherIconUrl).into(ivWeatherThumbnail);
                    tvTemperature.setText(String.format("%s°", weatherInfo.currentWeatherInfo.tempF));
                    tvConditionText.setText(weatherInfo.currentWeatherInfo.weatherDesc);
                    tvLocation.setText(weatherInfo.currentWeatherInfo.location);
                    // The low temperature is always shown, and the high is appended only when
                    // present. For example, low "40" and high "55" give "40° / 55°", while an
                    // empty high gives "40°".
                    tvMinMaxTemp.setText(String.format("%s°", weatherInfo.currentWeatherInfo.tempLow)
                            + (TextUtils.isEmpty(weatherInfo.currentWeatherInfo.tempHigh) ? "" : String.format(" / %s°", weatherInfo.currentWeatherInfo.tempHigh)));

                    // A new forecast adapter is created on every bind, with this holder as its
                    // click listener.
                    rvHourlyForecast.setAdapter(new HourlyForecastViewAdapter(weatherInfo.hourWeathers, this));
                    // At most once every 120 seconds the strip animates back to position 0, 100 ms
                    // after binding. Other binds jump there instantly. The timestamp is recorded
                    // only when the delayed scroll runs.
                    if (lastAutoScrollTimestamp == 0 || (new Date().getTime() - lastAutoScrollTimestamp > (120 * 1000L))) {
                        rvHourlyForecast.postDelayed(() -> {
                            rvHourlyForecast.smoothScrollToPosition(0);
                            lastAutoScrollTimestamp = new Date().getTime();
                        }, 100);
                    } else {
                        rvHourlyForecast.scrollToPosition(0);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Row 0 is excluded by the > 0 test. The row object is cast to NewsSection without a
            // type check.
            if (adapterCallbackListener != null && (getAdapterPosition() > 0)) {
                Object object = myHomeSectionContentList.get(getAdapterPosition());
                adapterCallbackListener.onWeatherSectionClicked((SectionHandler.NewsSection) object);
            }
        }

        /**
         * This layout manager slows programmatic smooth scrolls. The speed depends only on screen
         * density.
         */
        public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

            public SmoothScrollLinearLayoutManager(Context context) {
                super(context, HORIZONTAL, false);
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                               int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(
                        recyclerView.getContext()) {
                    //This controls the direction in which smoothScroll looks
                    //for your view
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    //This returns the milliseconds it takes to
                    //scroll one pixel.
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The scroller spends 150/densityDpi ms per pixel. At 480 dpi that is
                        // 0.3125 ms per pixel, so a 1000-pixel scroll takes about 313 ms.
                        return 150f / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        }

    }

    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatTextView tvSectionTitle;
        private AppCompatTextView tvParentSectionTitle;
        private AppCompatTextView tvMore;
        private AppCompatImageView ivMore;

        public SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            tvMore = itemView.findViewById(R.id.tvMore);
            ivMore = itemView.findViewById(R.id.ivMore);
            // The "more" arrow is tinted with the app colour once, at creation.
            UIUtils.setAppColor(ivMore);
        }

        public void bindViewHolder(SectionHandler.NewsSection section) {
            tvSectionTitle.setText(section.mLabel);
            // Without a parent label the title is vertically centred. With one it moves to the
            // top, leaving room for the parent label.
            if (TextUtils.isEmpty(section.mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(section.mParentLabel);
            }

            // Only the "more" text and arrow respond to taps; the rest of the header row does not.
            tvMore.setOnClickListener(this);
            ivMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps reach onSectionClicked only for positions above 0, and only when the row still
            // holds a NewsSection.
            if (adapterCallbackListener != null && (getAdapterPosition() > 0)) {
                Object object = myHomeSectionContentList.get(getAdapterPosition());
                if (object instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onSectionClicked((SectionHandler.NewsSection) object);
                }
            }
        }
    }

    public class OtherSectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatImageView ivPreviewImage;
        private AppCompatTextView tvSectionTitle;
        private AppCompatTextView tvParentSectionTitle;

        public OtherSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            UIUtils.setAppColor((AppCompatImageView) itemView.findViewById(R.id.ivMore));
        }

        public void bindViewHolder(SectionHandler.NewsSection section) {
            // A BARON_WEATHER section whose URL is "map" gets the map thumbnail, and every other section
            // gets the app icon.
            if (section.mSectionType == SectionType.BARON_WEATHER && !TextUtils.isEmpty(section.mUrl) && section.mUrl.equals("map"))
                ivPreviewImage.setImageResource(R.drawable.map_thumb);
            else
                ivPreviewImage.setImageResource(R.drawable.app_icon);

            tvSectionTitle.setText(section.mLabel);
            if (TextUtils.isEmpty(section.mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(section.mParentLabel);
            }

            // The whole row is the tap target, and the listener is set on each bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null && (getAdapterPosition() > 0)) {
                Object object = myHomeSectionContentList.get(getAdapterPosition());
                if (object instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onOtherSectionClicked((SectionHandler.NewsSection) object);
                }
            }
        }
    }

    public class AddSectionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AddSectionsViewHolder(@NonNull View itemView) {
            super(itemView);
            AppCompatTextView tvTitle = itemView.findViewById(R.id.tvTitle);
            // The compound drawable of the title is tinted with the app colour scheme.
            TextViewCompat.setCompoundDrawableTintList(tvTitle, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null)
                adapterCallbackListener.onEditHomeClicked();
        }
    }

    public class ListHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ListHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            AppCompatImageView ivEdit = itemView.findViewById(R.id.ivEdit);
            // The edit icon is tinted with the app colour. A tap anywhere on the row opens home
            // editing.
            ivEdit.setColorFilter(AppConfig.getAppColorScheme());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null)
                adapterCallbackListener.onEditHomeClicked();
        }
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView tvAlertText;
        private View vLeftView, vRightView;

        public AlertViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAlertText = itemView.findViewById(R.id.tvAlertText);
            vLeftView = itemView.findViewById(R.id.leftView);
            vRightView = itemView.findViewById(R.id.rightView);
        }

        public void bindViewHolder(AlertTableItem item) {
            // Color.parseColor throws IllegalArgumentException for a malformed colour string, and
            // nothing here catches it.
            int bgColor = Color.parseColor(item.getAlertBgColor());
            int titleColor = Color.parseColor(item.getAlertTitleColor());
            int textColor = Color.parseColor(item.getTextColor());
            int alertBgColor = Color.parseColor(item.getAlertTableBgColor());

            String alertTitle = item.getAlertTitle();
            if (!TextUtils.isEmpty(alertTitle)) {
                // The title span covers the two leading spaces, the title, and two of the four
                // spaces after it. For example, "Storm" (5 characters) gives titleEnd 9 in "
                // Storm    …", so the description colour begins at 10.
                int titleEnd = alertTitle.length() + 4;
                SpannableString spannableString = new SpannableString("  " + alertTitle + "    " + item.getAlertDescriptionText());
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, titleEnd, 0);
                // The title is drawn 4 pixels larger than the view's text size; false means the
                // size is in pixels.
                spannableString.setSpan(new AbsoluteSizeSpan((int)tvAlertText.getTextSize() + 4, false), 0, titleEnd, 0);
                spannableString.setSpan(new BackgroundColorSpan(bgColor), 0, titleEnd, 0);
                spannableString.setSpan(new ForegroundColorSpan(titleColor), 0, titleEnd, 0);
                spannableString.setSpan(null, titleEnd, spannableString.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(textColor), titleEnd + 1, spannableString.length(), 0);
                tvAlertText.setText(spannableString);
                // With an empty title, tvAlertText keeps whatever text and background it had
                // before.
                tvAlertText.setBackgroundColor(alertBgColor);
            }

            // The side strips use the sidePadding dimension as corner radius. The left strip takes
            // the title background colour and the right strip the table background colour, with
            // complementary corners rounded.
            int themeGap = vLeftView.getContext().getResources().getDimensionPixelSize(R.dimen.sidePadding);
            vLeftView.setBackground(new DrawableUtils.RectDrawable(bgColor).setCorners(themeGap, 0, 0, themeGap));
            vRightView.setBackground(new DrawableUtils.RectDrawable(alertBgColor).setCorners(0, themeGap, themeGap, 0));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while the holder has no adapter position, and only AlertTableItem
            // rows are reported.
            if (getAdapterPosition() < 0)
                return;
            Object object = myHomeSectionContentList.get(getAdapterPosition());
            if (object instanceof AlertTableItem && adapterCallbackListener != null)
                adapterCallbackListener.onAlertItemClicked((AlertTableItem) object);
        }
    }

    public class BannerAdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout adContainer;

        public BannerAdViewHolder(@NonNull View itemView) {
            super(itemView);
            // The inflated root is the FrameLayout that holds the banner.
            adContainer = (FrameLayout) itemView;
        }

        public void bindViewHolder() {
            // A container that already holds a view tagged "AD" keeps it, so rebinding the same
            // holder does not swap its ad or advance the cursor.
            if (arrBannerAdViews == null || adContainer.findViewWithTag("AD") != null)
                return;
            View adView = arrBannerAdViews[nextAdIndex];
            // A null slot means that banner has not arrived yet, so the cursor wraps to slot 0.
            // For example, with 3 slots of which only slot 0 is filled, every ad row reuses slot
            // 0.
            if (adView == null && nextAdIndex > 0) {
                nextAdIndex = 0;
                adView = arrBannerAdViews[nextAdIndex];
            }
            if (adView == null)
                return;

            // The value -1 equals MATCH_PARENT, so non-Facebook banners fill the container.
            int adWidth = -1;
            int adHeight = -1;
            if (adView instanceof AdView) {
                Log.d("MF", "Load facebook banner ad");
                // Facebook banners are fixed at 320×50 dp converted to pixels. At density 2.0 that
                // is 640×100 px.
                adWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
                adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
            } else {
                Log.d("MF", "Load dfp banner ad");
            }

            // The tag is what the early-return check above looks for on later binds.
            adView.setTag("AD");
            // The adContainer is cleared before adding, and the view is detached from any other
            // parent so it can be reused here.
            if (adContainer.getChildCount() > 0)
                adContainer.removeAllViews();
            // A view can have only one parent. A view shown in another ad row is detached from it
            // first, so that row loses its banner.
            if (adView.getParent() instanceof ViewGroup)
                ((ViewGroup) adView.getParent()).removeView(adView);
            try {
                adContainer.addView(adView);
                // Whichever layout-params type the view carries after being added receives the
                // computed width and height.
                if (adView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                    GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) adView.getLayoutParams();
                    lp.height = adHeight;
                    lp.width = adWidth;
                    adView.setLayoutParams(lp);
                } else if (adView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adView.getLayoutParams();
                    lp.height = adHeight;
                    lp.width = adWidth;
                    adView.setLayoutParams(lp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor advances after every attempt, even one that threw, and wraps at the array
            // length. For example, with 3 slots it goes 0, 1, 2, 0.
            nextAdIndex++;
            if (nextAdIndex == arrBannerAdViews.length)
                nextAdIndex = 0;
        }
    }

    @Override
    public void onAdContainerReady(View adView) {
        // Each delivered view takes the first empty slot, and the full rebind lets ad rows pick it
        // up. A view arriving when every slot is full is not stored.
        for (int i = 0; i < arrBannerAdViews.length; i++) {
            if (arrBannerAdViews[i] == null) {
                arrBannerAdViews[i] = adView;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * These are the host's callbacks for row taps. onStoryClicked receives the section ID and the
     * story's index within its run of content rows.
     */
    public interface OnAdapterCallbackListener {
        void onStoryClicked(int sectionID, int storyPos);
        void onMediaItemClicked(ContentTable.ContentItem galleryItem);
        void onAudioItemClicked(ContentTable.ContentItem audioItem);
        void onAlertItemClicked(AlertTableItem alertItem);
        void onOtherSectionClicked(SectionHandler.NewsSection mNewsSection);
        void onSectionClicked(SectionHandler.NewsSection mNewsSection);
        void onWeatherSectionClicked(SectionHandler.NewsSection mNewsSection);
        void onEditHomeClicked();
    }

}
