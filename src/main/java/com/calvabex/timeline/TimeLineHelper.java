package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds the timeline section and combines content from the user's chosen sections, or from the
 * default favourites if the user never made a choice.
 */
public class TimeLineHelper {

    /**
     * Cached for the process lifetime; config changes after the first build are not picked up.
     */
    private static SectionHandler.NewsSection timelineNewsSection;

    /**
     * True when the user saved sections, or has never edited the selection and default favourites
     * exist; false after the user edits the selection down to nothing.
     */
    public static boolean canLoadTimeline(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        String userSection = userPrefs.getUserSections();
        if (!TextUtils.isEmpty(userSection)) {
            // user section is available
            return true;
        } else if (!userPrefs.hasTimelineSectionSelectionUpdated()) {
            // user has not yet selected any sections. so get default ones.
            SectionTable st = new SectionTable();
            List<Integer> defaultIdSections = st.getDefaultFavoriteSectionIds();
            // A non-null default list, even an empty one, counts as loadable.
            if (defaultIdSections == null) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * @return the cached timeline section, built from the app config on first use, or null if it cannot be built
     */
    public static SectionHandler.NewsSection getTimelineSection(Context context) {
        // A failed build leaves the cached value null, so the next call builds it
        // again.
        String timelineSectionData = AppConfig.getTimeline();
        // a paper whose config has no timeline has none, whatever the last paper had
        if (TextUtils.isEmpty(timelineSectionData)) {
            timelineNewsSection = null;
            return null;
        }

        if (timelineNewsSection != null) {
            return timelineNewsSection;
        }
        try {
            JSONObject sectionObject = new JSONObject(timelineSectionData);
            SectionTable.Section section = JsonParser.readSectionJson(sectionObject);

            boolean useDfpAds = AppConfig.useDfpAds();
            String bannerAds = AppConfig.getBannerAds();
            String interstitialAds = AppConfig.getInterstitialAds();
            String dfpBannerAd = AppConfig.getDfpBannerAd();
            String dfpFullPageAdLandscape = AppConfig.getDfpFullPageAdLandscape();
            String dfpFullPageAdPortrait = AppConfig.getDfpFullPagePortraitAd();
            String prerollVideoAd = AppConfig.getPrerollUrl();

            // pass the values from the section details
            timelineNewsSection = new SectionHandler.NewsSection();
            timelineNewsSection.mSectionId = section.getSectionId();
            timelineNewsSection.mLabel = section.getSectionLabel();
            timelineNewsSection.mParentLabel = null;
            timelineNewsSection.mAType = section.getSectionAType();
            // Section type TIMELINE and a null URL mark this as the combined timeline rather than a
            // single feed.
            timelineNewsSection.mSectionType = SectionType.TIMELINE;
            timelineNewsSection.mUrl = null;
            // a main section without sub-sections has an empty list, as initSections gives the others
            timelineNewsSection.mSubSectionList = new ArrayList<>();
            timelineNewsSection.mProductCode = section.getProductCode();
            timelineNewsSection.mUseFeatureStory = false;
            timelineNewsSection.mInlineAdFrequency = section.getInlineAdFrequency();

            // Section ad values replace the global ones only when DFP ads are on; with them off,
            // these ad fields keep their defaults.
            if (useDfpAds) {
                timelineNewsSection.mBannerAdJson = section.getBannerAds();
                if (TextUtils.isEmpty(timelineNewsSection.mBannerAdJson)) {
                    timelineNewsSection.mBannerAdJson = bannerAds;
                }
                timelineNewsSection.mInterstitialAdJson = section.getInterstitialAds();
                if (TextUtils.isEmpty(timelineNewsSection.mInterstitialAdJson)) {
                    timelineNewsSection.mInterstitialAdJson = interstitialAds;
                }
                timelineNewsSection.mDfpBannerAd = section.getDfpBannerAd();
                if (timelineNewsSection.mDfpBannerAd == null || timelineNewsSection.mDfpBannerAd.length() == 0) {
                    timelineNewsSection.mDfpBannerAd = dfpBannerAd;
                }
                timelineNewsSection.mDfpFullPageAdPortrait = section.getDfpFullPageAdPortrait();
                if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdPortrait)) {
                    timelineNewsSection.mDfpFullPageAdPortrait = dfpFullPageAdPortrait;
                }
                timelineNewsSection.mDfpFullPageAdLandscape = section.getDfpFullPageAdLandscape();
                if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdLandscape)) {
                    timelineNewsSection.mDfpFullPageAdLandscape = dfpFullPageAdLandscape;
                }
            }
            // The preroll URL is filled in whether or not DFP ads are on, with the global preroll
            // as the fallback.
            timelineNewsSection.mPrerollAdUrl = section.getPrerollAdUrl();
            if (timelineNewsSection.mPrerollAdUrl == null || timelineNewsSection.mPrerollAdUrl.length() == 0) {
                timelineNewsSection.mPrerollAdUrl = prerollVideoAd;
            }
        } catch (Exception e) {
            e.printStackTrace();
            timelineNewsSection = null;
            return null;
        }

        return timelineNewsSection;
    }

    /**
     * User sections are stored as ids separated by single spaces, for example "12 7 30" gives [12,
     * 7, 30]; a non-numeric part throws NumberFormatException.
     */
    public static List<Integer> getUserSectionList(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        String userSection = userPrefs.getUserSections();
        List<Integer> sectionIds = null;
        if (!TextUtils.isEmpty(userSection)) {
            String[] sections = userSection.split(" ");
            if (sections != null && sections.length > 0) {
                sectionIds = new ArrayList<>();
                for (String value : sections) {
                    sectionIds.add(Integer.parseInt(value));
                }
            }
        } else if (!userPrefs.hasTimelineSectionSelectionUpdated()) {
            // No user section
            // check for default favorite sections
            SectionTable st = new SectionTable();
            sectionIds = st.getDefaultFavoriteSectionIds();
        }

        return sectionIds;
    }

    /**
     * @return the cached content of the user's sections, or null if there is no section list.
     */
    public static ArrayList<ContentTable.ContentItem> getTimelineContentFromCache(Context context) {
        ArrayList<ContentTable.ContentItem> tempList = new ArrayList<>();
        // User section list
        List<Integer> sectionIds = getUserSectionList(context);
        if (sectionIds == null) {
            return null;
        }

        ContentTable contentTable = new ContentTable();
        int count = sectionIds.size();
        for (int i = 0; i < count; i++) {
            int sectionId = sectionIds.get(i);
            ArrayList<ContentTable.ContentItem> sectionContentItems = contentTable.getAllContentList(sectionId, false);
            if (sectionContentItems != null && sectionContentItems.size() > 0) {
                tempList.addAll(sectionContentItems);
            }
        }
        // sort on date and return
        LinkedHashSet<ContentTable.ContentItem> hashSet = new LinkedHashSet<>(tempList);
        ArrayList<ContentTable.ContentItem> sortedList = new ArrayList<>(hashSet);
        try {
            Collections.sort(sortedList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sortedList;
    }

    /**
     * @param resetData when set to true, will not use the cache.
     * @return the fetched content of the user's sections, or null if there is no section list.
     */
    public static ArrayList<ContentTable.ContentItem> getTimelineContent(Context context, boolean resetData) {
        ArrayList<ContentTable.ContentItem> tempList = new ArrayList<>();
        // User section list
        List<Integer> sectionIds = getUserSectionList(context);
        if (sectionIds == null) {
            return null;
        }

        boolean fetchContent;
        UserPrefs userPrefs = new UserPrefs(context);
        long lastUpdated = userPrefs.getTimelineLastUpdated();
        SectionTable st = new SectionTable();
        int count = sectionIds.size();
        for (int i = 0; i < count; i++) {
            int sectionId = sectionIds.get(i);
            // A reset forces a fetch for every section; a missing timeline timestamp forces one as
            // well.
            fetchContent = resetData;
            if (!fetchContent) {
                if (lastUpdated <= 0) {
                    fetchContent = true;
                }
            }

            if (!fetchContent) {
                long sectionLastUpdated = st.getLastUpdated(sectionId);
                // Fresh sections are not fetched; their cached content is taken below.
                if (sectionLastUpdated > 0 && !Utils.isUpdateNeeded(sectionLastUpdated)) {
                    // cached content is still fresh
                    fetchContent = false;
                } else {
                    // update is need
                    fetchContent = true;
                }
            }

            ArrayList<ContentTable.ContentItem> sectionContentItems = fetchContent ? null
                    : ContentTable.getInstance().getAllContentList(sectionId, false);
            if (fetchContent) {
                SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                // Unknown sections and WEBKIT sections are skipped.
                if (section == null || section.mSectionType == SectionType.WEBKIT) {
                    sectionContentItems = null;
                } else {
                    sectionContentItems = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                }
                if (sectionContentItems == null || sectionContentItems.size() <= 0) {
                    // no items
                    sectionContentItems = null;
                }
            }
            if (sectionContentItems != null && sectionContentItems.size() > 0) {
                tempList.addAll(sectionContentItems);
            }
        }
        // The timestamp moves forward only when some content was fetched, so an empty round leaves
        // the next call forcing a fetch.
        if (tempList.size() > 0) {
            // Reset update time.
            userPrefs.setTimelineLastUpdated((new Date()).getTime());
        }

        // sort on date and return
        LinkedHashSet<ContentTable.ContentItem> hashSet = new LinkedHashSet<>(tempList);
        ArrayList<ContentTable.ContentItem> sortedList = new ArrayList<>(hashSet);
        try {
            Collections.sort(sortedList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sortedList;
    }
}
