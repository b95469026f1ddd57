/*
 * Runs a search screen with a text field, a results list, a status message, a last-searched
 * timestamp and an optional banner ad. A search starts from the keyboard's search action or from a
 * tap on the field's right-hand drawable. onCreateView inflates the layout once and builds a
 * search-only section from AppConfig. doSearch saves the term, logs analytics, writes a
 * slash-joined form of the term onto that section, and fetches contents on a worker thread through
 * NetworkHelper. The worker posts back to the list view, which replaces mContentList and installs
 * a fresh ListArrayAdapter. A row tap hands the section, the list and the position to
 * StoryViewActivity.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.adapter.RowType;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list click listener, so a tapped row goes straight to onItemClick with the
 * position in mContentList.
 */
public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SEARCH_FRAGMENT";

    /**
     * Kept for the life of the fragment instance, so a later onCreateView returns the same
     * inflated tree and its views keep their state.
     */
    private View mViewParent = null;
    private EditText mEditSearchText = null;
    private ListView mListStories = null;
    private TextView mTvMsg = null;
    private TextView mTvPubDate = null;
    private ProgressBar mProgressBar = null;
    /**
     * Built once in onCreateView. doSearch changes its mSearchTerm on every search, and the
     * adapter, the ad setup and StoryViewActivity all read it.
     */
    private SectionHandler.NewsSection mSection = null;
    /**
     * Stays null until the first search finishes. It is only assigned on the UI thread, inside the
     * block the worker posts to the list view.
     */
    private ArrayList<ContentTable.ContentItem> mContentList = null;
    private ListArrayAdapter mListAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating, section building and listener setup happen only on the first call. Later
        // calls, for example after the view is destroyed and recreated, reuse the same tree.
        if (mViewParent == null) {
            mViewParent = inflater.inflate(R.layout.fragment_search, container, false);
            mSection = getSearchSection();
            initialiseUI();
        }
        return mViewParent;
    }

    @Override
    public void onResume() {
        try {
            // onResume destroys and removes any earlier ad view before adding a new one, so the
            // frame holds at most one banner.
            final FrameLayout frameLayoutBannerAds = (FrameLayout) mViewParent.findViewById(R.id.dfp_banner_ad_search);
            for (int i = 0; i < frameLayoutBannerAds.getChildCount(); i++) {
                View child = frameLayoutBannerAds.getChildAt(i);
                if (child instanceof PublisherAdView) {
                    ((PublisherAdView) child).destroy();
                }
            }
            frameLayoutBannerAds.removeAllViews();
            // The frame shows a banner only when a search banner code was read from config. If the
            // key was missing or the JSON failed to parse, mDfpBannerAd is null and the frame is
            // GONE.
            if (!TextUtils.isEmpty(mSection.mDfpBannerAd)) {
                frameLayoutBannerAds.setVisibility(View.VISIBLE);
                frameLayoutBannerAds.addView(getDFPBannerAd(getActivity(), mSection));
            } else {
                frameLayoutBannerAds.setVisibility(View.GONE);
            }
            try {
                UserPrefs prefs = new UserPrefs(getActivity());
                // Restores the timestamp text that doSearch saved, so the label survives the
                // fragment being recreated.
                if (!TextUtils.isEmpty(prefs.getLastSearchedDate())) {
                    mTvPubDate.setText(prefs.getLastSearchedDate());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    private void initialiseUI() {
        mEditSearchText = (EditText) mViewParent.findViewById(R.id.searchText);
        mEditSearchText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Handles both the explicit search action and the unspecified action; the latter
            // covers editors that report no specific action, such as a hardware Enter key. Every
            // other action returns false and falls through to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                // A hardware Enter key delivers a DOWN and then an UP event. Only DOWN, or a null
                // event from a soft keyboard, reaches doSearch. The rest are consumed with true,
                // so one key press runs one search.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                try {
                    // doSearch returns false for an empty field, which tells the editor the action
                    // was not handled.
                    return doSearch();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return false;
        });

        // retrieve the last search term
        UserPrefs p = new UserPrefs(getActivity());
        String lastSearchText = p.getLastSearchText();
        // Refills the field with the previous search term and puts the cursor after its last
        // character.
        if (lastSearchText != null)  {
            mEditSearchText.setText(lastSearchText);
            mEditSearchText.setSelection(lastSearchText.length());
        }

        mEditSearchText.setOnTouchListener((View s, MotionEvent event) -> {
            final int DRAWABLE_RIGHT = 2;
            EditText et = (EditText) s;
            // getCompoundDrawables returns left, top, right and bottom in that order, so index 2
            // is the drawable at the end of the field.
            Drawable drawable = et.getCompoundDrawables()[DRAWABLE_RIGHT];
            // Hit test for the right drawable. With a width of 600, right padding of 20 and an
            // icon 48 wide, any touch with x above 532 counts as a tap on the icon.
            if (drawable != null && event.getX() > et.getMeasuredWidth()- et.getPaddingRight()
                    - drawable.getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    doSearch();
                }
                // Every event inside the icon zone is consumed, so the field does not move its
                // cursor or open the keyboard from it. The search itself runs only on ACTION_UP.
                return true;
            }
            return false;
        });
        mTvMsg = (TextView) mViewParent.findViewById(android.R.id.message);
        mTvPubDate = (TextView) mViewParent.findViewById(R.id.pubDate);
        mProgressBar = (ProgressBar) mViewParent.findViewById(android.R.id.progress);
        UIUtils.setAppColor(mProgressBar);
        mListStories = (ListView) mViewParent.findViewById(android.R.id.list);
        // Setting Drawable for the ListView..
        Drawable d = new DrawableUtils.DrawableStateList();
        ((DrawableUtils.DrawableStateList) d).addState(android.R.attr.state_pressed, -1, true);
        mListStories.setSelector(d);
        mListStories.setOnItemClickListener(this);
    }

    /**
     * Builds a section that exists only in this fragment. Id SEARCH_SECTION_ID, section type
     * SEARCH_RESULTS, no feature story and an inline ad frequency of 0 set it apart from the
     * configured sections.
     */
    private SectionHandler.NewsSection getSearchSection() {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = SectionHandler.NewsSection.SEARCH_SECTION_ID;
        section.mLabel = getString(R.string.search_results);
        section.mParentLabel = null;
        section.mAType = "";

        // ads
        String dfpBannerAd = null;
        try {
            String strAds = AppConfig.getBannerAds();
            if (!TextUtils.isEmpty(strAds)) {
                JSONObject jsonObject = new JSONObject(strAds);
                // getString throws when the key is absent. The catch then leaves dfpBannerAd null,
                // and onResume hides the ad frame.
                dfpBannerAd = jsonObject.getString("dfp_search_banner_code");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        section.mDfpBannerAd = dfpBannerAd;

        // URL & Product Code
        section.mUrl = AppConfig.getSearchUrl();
        section.mProductCode = AppConfig.getSearchProductCode();

        // rest
        section.mUseFeatureStory = false;
        section.mInlineAdFrequency = 0;
        section.mSectionType = SectionType.SEARCH_RESULTS;

        return section;
    }

    /**
     * Posts to the message view's queue, so the worker thread can call it; the text is applied
     * later on the UI thread.
     */
    private void setMessage(final String msg) {
        mTvMsg.post(() -> {
            mTvMsg.setText(msg);
        });
    }

    /**
     * Returns true once a non-empty term has been submitted and the worker thread started. A term
     * of only spaces still counts as non-empty. An exception before that point is printed and
     * gives false.
     */
    private boolean doSearch() {
        try {
            final String searchTerm = mEditSearchText.getText().toString();

            if (searchTerm.length() > 0) {

                mProgressBar.setVisibility(View.VISIBLE);
                setMessage("Searching for \"" + searchTerm + "\"...");

                // save search text
                UserPrefs prefs = new UserPrefs(getActivity());
                // The raw term is saved before the space replacement below, so initialiseUI can
                // restore exactly what the user typed.
                prefs.setLastSearchText(searchTerm);

                // Analytics
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SearchContent")
                        .add("search_term", searchTerm)
                        .build());

                // Every space becomes a slash, e.g. "city council vote" becomes
                // "city/council/vote". The section carrying this value is what NetworkHelper
                // receives.
                mSection.mSearchTerm = searchTerm.replaceAll(" ", "/");

                // These two calls pass mSection.mSearchTerm after it is updated above, so they
                // carry the current search term.
                Analytics.onSearchEvent("Search", mSection.mUrl, mSection.mSearchTerm);
                WhizGoogleAnalytics.logEvent("Search", "Selection", mSection.mSearchTerm);

                // Hide the keyboard after search
                final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(mEditSearchText.getWindowToken(), 0);
                }

                // Each search starts its own thread and nothing cancels an earlier one. Results
                // are applied in the order the threads finish.
                new Thread("Search") {
                    @Override
                    public void run() {
                        // Runs on a worker thread; mContentList is replaced on the UI thread in the
                        // posted block, where the new adapter that reads it is set, so the old
                        // adapter never sees a shorter list.
                        final ArrayList<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(getActivity(), mSection, false);
                        // Posting to the list view moves the result handling onto the UI thread,
                        // where views and mContentList can be changed.
                        mListStories.post(() -> {
                            mContentList = contentList;
                            // A null or empty result still gets a new adapter below. Its count is
                            // 0, so rows from the previous search are cleared.
                            if (mContentList == null || mContentList.size() == 0) {
                                setMessage("No results for \"" + searchTerm + "\"");
                            } else {
                                setMessage("Results for \"" + searchTerm + "\"");
                            }
                            // The new adapter snapshots the list size when it is built, so it has
                            // to be created after mContentList is assigned.
                            mListStories.setAdapter(new ListArrayAdapter());
                            mProgressBar.post(() -> {
                                mProgressBar.setVisibility(View.GONE);
                            });
                        });
                    }
                }.start();

                // The pattern gives the abbreviated weekday and month, the day, a comma, the year,
                // 12-hour time with an AM/PM marker, and the time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd,yyyy hh:mm a z");
                Date currentTime = new Date();
                dateFormat.format(currentTime);
                // The time is stamped when the search starts, not when the results arrive.
                mTvPubDate.setText(dateFormat.format(currentTime));
                // The same formatted string is saved, so onResume can show it again after the view
                // is rebuilt.
                prefs.setLastSearchedDate(dateFormat.format(currentTime));

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the whole result list and the tapped index, so the story viewer can page through
        // the other results from that position.
        StoryViewActivity.launchActivity(getActivity(), mSection, mContentList, position);
    }

    /**
     * Builds a fixed 320x50 banner for the section's ad unit and starts its request at once. The
     * view is returned even if setup throws, so onResume always has a view to add.
     */
    private PublisherAdView getDFPBannerAd(Activity activity, SectionHandler.NewsSection section) {
        PublisherAdView adView = new PublisherAdView(activity);
        try {
            String s = section.mDfpBannerAd;

            adView.setAdUnitId(s);
            adView.setAdSizes(new AdSize(320, 50));

            PublisherAdRequest adRequest = AdUtils.createDFPAdRequest();
            adView.loadAd(adRequest);
            // The request object is kept on the view as its tag, next to the loaded ad.
            adView.setTag(adRequest);

            // Only the opened event is overridden, so every banner tap is logged to both analytics
            // services before the base behavior runs.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    // Code to be executed when the user opens up an ad
                    Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                            .add(FBAnalytics.Param.AD_TYPE, "Banner")
                            .add(FBAnalytics.Param.AD_PROVIDER, "DFP")
                            .build());
                    super.onAdOpened();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return adView;
    }

    /**
     * Built with resource id -1 and no backing array, so the overrides below, not ArrayAdapter's
     * own storage, supply the count, the items and the rows, reading from mContentList.
     */
    private class ListArrayAdapter extends ArrayAdapter<ContentTable.ContentItem> {
        private final Context mContext = getActivity();
        /**
         * Worked out once per adapter, but getView may overwrite it for section type SAVED. The
         * search section is type SEARCH_RESULTS, so that branch is never taken here.
         */
        private boolean canUsePaidContentIcon = canUsePaidContentIcon(mSection);
        private String timeZone = AppConfig.getTimeZone();
        /**
         * A snapshot taken when the adapter is built; 0 when mContentList is null, so an empty or
         * failed search shows no rows.
         */
        private final int count = (mContentList != null) ? mContentList.size() : 0;

        public ListArrayAdapter() {
            super(getActivity(), -1);
        }

        /**
         * True only when the section has a product code that is neither empty nor the literal
         * "null". Then either the forcePaidContentIcon resource is true, or a login URL can be
         * resolved. When the login URL is empty, login type "piano" falls back to the
         * authentication URL and "auth0" to the authorization URL, both matched ignoring case. The
         * resolved URL must also be non-empty and not "null".
         */
        private boolean canUsePaidContentIcon(SectionHandler.NewsSection section) {
            boolean canUsePaidContentIcon = false;
            if (section != null && section.mProductCode != null && section.mProductCode.length() > 0
                    && !section.mProductCode.equalsIgnoreCase("null")) {

                // check if enabled
                if (getResources().getBoolean(R.bool.forcePaidContentIcon)) {
                    return true;
                }
                String strUrl = AppConfig.getLoginUrl();
                if (TextUtils.isEmpty(strUrl)
                        && !TextUtils.isEmpty(AppConfig.getLoginType())
                        && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                    strUrl = AppConfig.getAuthenticationUrl();
                } else if (TextUtils.isEmpty(strUrl)
                        && !TextUtils.isEmpty(AppConfig.getLoginType())
                        && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                    strUrl = AppConfig.getAuthorizationUrl();
                }
                if (strUrl != null && strUrl.length() > 0
                        && !strUrl.equalsIgnoreCase("null")) {
                    canUsePaidContentIcon = true;
                }
            }
            return canUsePaidContentIcon;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public ContentTable.ContentItem getItem(int position) {
            // Reads the live mContentList, unlike getCount, which uses the size saved at
            // construction.
            return mContentList.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            ContentTable.ContentItem item = mContentList.get(position);
            // A null entry makes its row unclickable, so onItemClick is never reached for it.
            if (item == null) return false;
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            final boolean drawImage;
            final String title;
            boolean showThumbnail = false;

            View rowView = null;
            try {
                final ContentTable.ContentItem item = getItem(position);
                String iconPath = item.getIconPath();

                // available at location or thumbnail
                if (TextUtils.isEmpty(iconPath) || iconPath.equalsIgnoreCase("null")) {
                    String mediaList = item.getMediaList();
                    if (mediaList != null) {
                        try {
                            JSONArray jsonArray = new JSONArray(mediaList);
                            if (jsonArray.length() > 0 && !jsonArray.isNull(0)) {
                                JSONObject itemObject = jsonArray.getJSONObject(0);
                                String type = itemObject.optString("type");
                                if (type.equalsIgnoreCase("video")
                                        || type.equalsIgnoreCase("audio")) {
                                    iconPath = itemObject.optString("thumbnail");
                                    showThumbnail = true;
                                } else {
                                    iconPath = itemObject.optString("media");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (TextUtils.isEmpty(iconPath) || iconPath.equalsIgnoreCase("null")) {
                    drawImage = false;
                } else {
                    drawImage = true;
                }

                ViewHolder vh = null;
                if (drawImage) {

                    if (view != null) {
                        vh = (ViewHolder) view.getTag();
                        // A recycled row is reused only if it was inflated for the same layout;
                        // ROW_WITH_ICON has an icon and ROW_WITHOUT_ICON does not, so the other
                        // kind cannot be reused.
                        if (vh != null && vh.rowType == RowType.ROW_WITH_ICON) {
                            rowView = view;
                        }
                    }
                    if (rowView != null) {
                        // only change the icon... do not change the height
                        vh.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
                    } else {

                        rowView = View.inflate(getActivity(), R.layout.section_front_row_with_icon, null);
                        vh = new ViewHolder();
                        vh.rowType = RowType.ROW_WITH_ICON;
                        vh.title = (TextView) rowView.findViewById(R.id.title);
                        vh.desc = (TextView) rowView.findViewById(R.id.description);
                        vh.icon = (ImageView) rowView.findViewById(R.id.icon);
                        vh.contentType = (ImageView) rowView.findViewById(R.id.type);
                        rowView.setTag(vh);
                    }

                    // Glide is tied to the icon view, so a later load into the same recycled view
                    // takes the place of the earlier one.
                    Glide.with(vh.icon).load(iconPath).into(vh.icon);

                    // The content-type badge shows when the image came from a video or audio
                    // thumbnail, or when the item's own type is video or audio.
                    if (showThumbnail
                            || item.getType().equals("video")
                            || item.getType().equals("audio")) {
                        vh.contentType.setVisibility(View.VISIBLE);
                    } else {
                        vh.contentType.setVisibility(View.GONE);
                    }

                } else {

                    if (view != null) {
                        vh = (ViewHolder) view.getTag();
                        if (vh != null && vh.rowType == RowType.ROW_WITHOUT_ICON) {
                            rowView = view;
                        }
                    }

                    if (rowView == null) {

                        rowView = View.inflate(getActivity(), R.layout.section_front_row_without_icon, null);
                        vh = new ViewHolder();
                        vh.rowType = RowType.ROW_WITHOUT_ICON;
                        vh.title = (TextView) rowView.findViewById(R.id.title);
                        vh.desc = (TextView) rowView.findViewById(R.id.description);
                        rowView.setTag(vh);
                    }

                }

                // text color
                if ((mSection.mSectionType != SectionType.SAVED)
                        && (mSection.mSectionType != SectionType.SEARCH_RESULTS)
                        && position == 0 && drawImage) {
                    vh.title.setTextColor(Color.WHITE);
                    vh.desc.setTextColor(Color.LTGRAY);
                } else {
                    vh.title.setTextColor(Color.BLACK);
                    vh.desc.setTextColor(Color.DKGRAY);
                }

                if (vh.title != null && item.getTitle() != null) {
                    title = Utils.stripHTMLTags(item.getTitle());

                    if (canUsePaidContentIcon && item.isPaid()) {

                        // check if login enabled for individual section
                        if (mSection.mSectionType == SectionType.SAVED) {
                            canUsePaidContentIcon = canUsePaidContentIcon(SectionHandler.getSection(item.getSectionID()));
                        }

                        if (canUsePaidContentIcon) {
                            ImageSpan imageSpan;

                            // The ALIGN_CENTER constant for ImageSpan is only available from API
                            // 29 (Q). Older devices use the default bottom alignment.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                imageSpan = new ImageSpan(mContext, R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
                            } else {
                                imageSpan = new ImageSpan(mContext, R.drawable.paid_content);
                            }

                            // Two spaces are prefixed and the span covers only index 0, so the
                            // icon replaces the first space and the second leaves a gap. "Budget"
                            // becomes "  Budget" with the icon drawn over character 0.
                            SpannableString ss = new SpannableString("  " + title);
                            ss.setSpan(imageSpan, 0, 1, 0);
                            vh.title.setText(ss);
                        } else {
                            vh.title.setText(title);
                        }
                    } else {
                        vh.title.setText(title);
                    }
                }

                // The modified publish date wins. The original publish date is used only when no
                // modified date exists.
                Timestamp modifiedPubDate = item.getModifiedPubDate();

                if (modifiedPubDate == null) {
                    modifiedPubDate = item.getPubDate();
                }

                if (vh.desc != null && modifiedPubDate != null) {

                    // apply timezone offset to convert to localtime
                    if (mSection.mUrl == null && timeZone != null && timeZone.length() > 0) {
                        modifiedPubDate = ArticleTimeStamp.convertToLocalTime(modifiedPubDate, timeZone);
                    }

                    // The color comes back as a string and goes through Color.parseColor. If
                    // parsing throws, the outer catch skips the rest of the row setup.
                    int color = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, modifiedPubDate));
                    String desc = ArticleTimeStamp.getTimeStamp(mContext, modifiedPubDate, false);
                    desc = Utils.stripHTMLTags(desc);

                    vh.desc.setText(desc);
                    vh.desc.setTextColor(color);
                } else if (vh.desc != null) {
                    // Clears the text left on a recycled row when the item has no date.
                    vh.desc.setText("");
                }

                vh.position = position;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // If an exception came before a row was made, rowView is still null; a warning is
            // logged and an empty View is returned, since ListView needs a non-null row.
            if (rowView == null) {
                Log.w("MFApp", "Something went wrong here...");
            } else {
                // Every row gets the same fixed height from savedSectionRowHeight, whichever
                // layout was inflated.
                int height = (int) getResources().getDimension(R.dimen.savedSectionRowHeight);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                rowView.setLayoutParams(params);
            }

            // rowView may be null; if so, create one
            return (rowView != null) ? rowView : new View(getActivity());
        }

        /**
         * Stored as each row's tag. rowType records which layout the row was inflated from, and
         * getView checks it before reusing a recycled row. Icon and contentType are set only for
         * rows with an icon.
         */
        private class ViewHolder {
            public View view;
            public ImageView icon;
            public TextView title;
            public TextView desc;
            public TextView photoCount;
            public TextView pubDate;
            public ImageView contentType;
            public int position;

            int rowType; // RowType.ROW_WITH_ICON or RowType.ROW_WITHOUT_ICON
        }
    }
}
