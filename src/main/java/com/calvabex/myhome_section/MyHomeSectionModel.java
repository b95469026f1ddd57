/*
 * Builds and caches the mixed list shown on the My Home screen. Alert items come first, then each
 * chosen section appears either alone or followed by a padded run of its content items, with an
 * Integer marker after the alerts and a trailing "ADD_SECTION" string. The single instance reads
 * its section choice and sizing limits from the My Home config and user preferences once, when it
 * is created. getContentListAsync rebuilds the list on a worker thread once it is older than two
 * minutes, and forceRefresh or saveUserHomeSections zero the timestamp to force that. Every build
 * ends by notifying the Observable's observers with the new lastUpdated value.
 */
package com.calvabex.myhome_section;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.model.AlertTableModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An observable singleton that builds the My Home content list
 * (alerts, sections, content items) and notifies its observers
 * whenever the list has been prepared.
 */
public class MyHomeSectionModel extends Observable {

    /**
     * Lazily created shared instance; it stays null while no MY_HOME section exists.
     */
    private static MyHomeSectionModel myHomeSectionHelper;
    /**
     * Sections in display order; it may hold null entries when loaded from user preferences, and
     * prepareContentList skips those.
     */
    private ArrayList<SectionHandler.NewsSection> sectionList;
    private final boolean showAlerts;
    private boolean showMoreImages;
    /**
     * Millisecond time of the last accepted build; 0 means none has been accepted yet or a refresh
     * was forced.
     */
    private long lastUpdated;
    /**
     * Freshness window in milliseconds: 2 * 60 * 1000 = 120000, or two minutes, compared against
     * differences of Date.getTime() values.
     */
    private final int UPDATE_INTERVAL = 2 * 60 * 1000;
    /**
     * Target item count per list section, defaulting to 3 on phones and 6 on tablets when the
     * config gives no positive value; it is 0 if parsing fails before it is set.
     */
    private final int minItems;
    /**
     * True while prepareContentList runs; getContentListAsync reads it so that it does not start a
     * second build thread.
     */
    private boolean isDownloading = false;
    /**
     * Last accepted build, replaced only when isContentChanged finds a difference; null until the
     * first successful build.
     */
    private ArrayList<Object> myHomeSectionContentList;

    /**
     * Reads the config once; any failure inside the try block is caught, so the fields keep
     * whatever was set before the exception.
     */
    private MyHomeSectionModel() {
        boolean showAlert = false;
        int miniItems = 0;

        String jsonData = AppConfig.getMyHomeConfig();
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                if(MFApp.isPhone()){
                    String minItemString = jsonObject.optString("min_items");
                    // An empty, zero or negative value gives the default 3; for example "5" gives
                    // 5 and "0" gives 3. A non-numeric value throws, which ends the parse with
                    // alerts still off and minItems at 0.
                    miniItems = !TextUtils.isEmpty(minItemString) && Integer.parseInt(minItemString) > 0 ? Integer.parseInt(minItemString) : 3;
                }else{
                    String minItemString;
                    try{
                        // getString throws when "min_items_tablet" is missing, so tablets fall
                        // back to the phone key and then to the default 6.
                        minItemString = jsonObject.getString("min_items_tablet");
                    }catch (Exception e){
                        minItemString = jsonObject.optString("min_items");
                    }
                    miniItems = !TextUtils.isEmpty(minItemString) && Integer.parseInt(minItemString) > 0 ? Integer.parseInt(minItemString) : 6;
                }

                // item images in the "more" rows only when the config asks for them
                showMoreImages = "1".equals(jsonObject.optString("show_more_images"));

                // alerts are shown unless the config hides them
                showAlert = true;
                try {
                    String hideAlertString = jsonObject.optString("hide_alerts");
                    // Only the value 1 hides alerts; an empty string keeps them, and a non-numeric
                    // value throws, is caught below and also keeps them.
                    showAlert = TextUtils.isEmpty(hideAlertString) || Integer.parseInt(hideAlertString) != 1;

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
                // User-saved section ids, a JSON array written by saveUserHomeSections, take
                // priority over the config defaults.
                String sectionIdJsonString = userPrefs.getMyHomeUserSectionIds();
                if (!TextUtils.isEmpty(sectionIdJsonString)) {
                    JSONArray sectionIdJsonArray = new JSONArray(sectionIdJsonString);
                    if (sectionIdJsonArray.length() > 0) {
                        sectionList = new ArrayList<>();
                        for (int i = 0; i < sectionIdJsonArray.length(); i++) {
                            int sectionId = sectionIdJsonArray.getInt(i);
                            // Ids are added without filtering, so unknown ids or sections with
                            // subsections can enter the list here; prepareContentList skips them
                            // later.
                            sectionList.add(SectionHandler.getSection(sectionId));
                        }
                    }
                }

                // Falls back to the config's "section_ids" when the user has saved none or saved
                // an empty array.
                if (sectionList == null || sectionList.size() == 0) {
                    JSONArray sectionIdJsonArray = jsonObject.getJSONArray("section_ids");
                    if (sectionIdJsonArray.length() > 0) {
                        sectionList = new ArrayList<>();
                        for (int i = 0; i < sectionIdJsonArray.length(); i++) {
                            String sectionIdStr = sectionIdJsonArray.getString(i);
                            // Config ids are kept only when they are positive and resolve to a
                            // section without subsections; for example, an id whose section has
                            // two subsections is dropped.
                            if (!TextUtils.isEmpty(sectionIdStr) && Integer.parseInt(sectionIdStr) > 0) {
                                SectionHandler.NewsSection section = SectionHandler.getSection(Integer.parseInt(sectionIdStr));
                                if (section != null && (section.mSubSectionList == null || section.mSubSectionList.size() == 0)) {
                                    sectionList.add(section);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Assigned here because both fields are final and must be set on every constructor path.
        showAlerts = showAlert;
        minItems = miniItems;
    }

    /**
     * Returns the singleton, creating it on the first call; the
     * private constructor initializes {@link #sectionList} from
     * the json configuration.
     *
     * @return one {@link #myHomeSectionHelper} instance, or null when
     * there is no My Home section
     */
    public static MyHomeSectionModel getInstance() {
        // Sections must be loaded before the MY_HOME lookup below can succeed.
        if(SectionHandler.getSectionList() == null){
            SectionHandler.initSections(MFApp.getContext(), null);
        }
        // No instance is created while no MY_HOME section exists; callers must handle null.
        if (SectionHandler.findSectionByType(SectionType.MY_HOME) == null) return null;

        if (myHomeSectionHelper == null) {
            myHomeSectionHelper = new MyHomeSectionModel();
        }

        return myHomeSectionHelper;
    }

    /**
     * Invalidates the cached content so that the next load fetches it again.
     * @return static instance of this class
     */
    public MyHomeSectionModel forceRefresh() {
        AlertTableModel.getInstance().forceRefresh();
        // Zero makes the next getContentListAsync start a build and makes isContentChanged accept
        // its result unconditionally.
        this.lastUpdated = 0;//for forceRefresh
        return this;
    }

    public ArrayList<SectionHandler.NewsSection> getSectionList() {
        return sectionList;
    }

    /**
     * Stores the user's chosen sections, reloads the content list
     * and logs the selection to analytics.
     * @param context context of calling activity
     */
    public void saveUserHomeSections(Context context, ArrayList<SectionHandler.NewsSection> sections) {
        // The new sections are kept as passed, including any null entries, and the build starts
        // before the preferences are written.
        this.sectionList = sections;
        this.lastUpdated = 0;//for forceRefresh
        getContentListAsync(context);

        StringBuilder sectionNames = new StringBuilder();
        JSONArray jsonArray = new JSONArray();
        int length = sections.size();
        for (int i = 0; i < length; i++) {
            SectionHandler.NewsSection newsSection = sections.get(i);
            // Null entries are skipped; a comma is placed only between appended names.
            if(newsSection == null) continue;
            // Only ids are persisted, in list order, so the constructor can rebuild the same
            // selection on the next launch.
            jsonArray.put(newsSection.mSectionId);
            // item_id is the index in the passed list, so skipped null entries still advance it.
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHomeSectionAdded").add(FBAnalytics.Param.SECTION_NAME, newsSection.mLabel).add("item_id", String.valueOf(i)).build());
            WhizGoogleAnalytics.logEvent("MyHome" , "Section", newsSection.mLabel);
            if(sectionNames.length() > 0)sectionNames.append(",");
            sectionNames.append(newsSection.mLabel);
        }
        UserPrefs userPrefs = new UserPrefs(context);
        userPrefs.setMyHomeUserSectionIds(jsonArray.toString());

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHome").add("item_name", "Save").build());
        WhizGoogleAnalytics.logEvent("MyHome" , "SectionList", sectionNames.toString());
        WhizGoogleAnalytics.logEvent("MyHome" , "Save", null);
    }

    /**
     * Builds {@link #myHomeSectionContentList} on a background thread,
     * or notifies the observers right away when the list is still recent.
     */
    public MyHomeSectionModel getContentListAsync(Context context) {
        // Starts a build when the list was never built or is older than two minutes; for example,
        // a lastUpdated 100000 ms ago triggers one and 60000 ms ago does not.
        if(lastUpdated == 0|| ((new Date().getTime() - lastUpdated) > UPDATE_INTERVAL)) {
            // While a build is running no thread is started; that build's finally block will
            // notify the observers when it ends.
            if(!isDownloading) {
                new Thread(getClass().getName()) {
                    @Override
                    public void run() {
                        // Passing isLocal false lets list sections fetch from the network when
                        // their cached copy is stale.
                        prepareContentList(context, false);
                    }
                }.start();
            }
        }else{
            // A fresh list is announced asynchronously with no argument; new Handler() binds to
            // the calling thread's Looper, so this path needs a thread that has one.
            new Handler().post(() -> {
                setChanged();
                notifyObservers();
            });
        }

        return this;
    }

    /**
     * Builds a new list and, only if it differs from the stored one, replaces it and stamps
     * lastUpdated; with isLocal true, all content comes from the local tables instead of the
     * network.
     */
    private void prepareContentList(Context context, boolean isLocal) {
        try{
            ArrayList<Object> myHomeSectionContentList;
            if(SectionHandler.getSectionList() == null){
                SectionHandler.initSections(context, null);
            }
            isDownloading = true;
            myHomeSectionContentList = new ArrayList<>();
            // Index just past the alerts, where the marker Integer is inserted later.
            int alertPos = 0;
            if (isShowAlerts() ) {
                ArrayList<AlertTableItem> alerts = AlertTableModel.getInstance().getAlerts(isLocal);
                if(alerts != null) {
                    myHomeSectionContentList.addAll(alerts);
                    alertPos = alerts.size();
                }
            }
            if(sectionList != null && sectionList.size() > 0) {
                for (SectionHandler.NewsSection section : sectionList) {
                    if(section == null) continue;
                    // Parent sections with subsections get no entry at all.
                    if(section.mSubSectionList != null && section.mSubSectionList.size() > 0) continue;
                    if (section.mSectionType == SectionType.LIST) {
                        ArrayList<ContentTable.ContentItem> contentItems = isLocal ? getLocalContent(section) : getSectionContent(context, section);
                        if (contentItems != null && contentItems.size() > 0) {
                            // The first item's type decides the layout for the whole section;
                            // photo, gallery and video count as media.
                            String itemType = contentItems.get(0).getType();
                            boolean hasMediaItem = !TextUtils.isEmpty(itemType) &&
                                    (itemType.equalsIgnoreCase("photo") ||
                                            itemType.equalsIgnoreCase("gallery") ||
                                            itemType.equalsIgnoreCase("video"));
                            myHomeSectionContentList.add(section);

                            // Tablets are the devices that need row-based counts, and landscape
                            // only matters there.
                            boolean isItemNeedToBeNonMultiplesTo2 = !MFApp.isPhone();
                            boolean isLandscape = isItemNeedToBeNonMultiplesTo2 && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                            int totalItemCount = contentItems.size();
                            // A feature story on top needs both the section flag and a story-type
                            // first item.
                            boolean isFeatureOnTop = section.mUseFeatureStory  && itemType.equalsIgnoreCase("story");
                            int itemCount = getMinItems(isFeatureOnTop, hasMediaItem, isItemNeedToBeNonMultiplesTo2, isLandscape, totalItemCount);
                            // Pads with empty ContentItems when itemCount exceeds what exists; for
                            // example, on a phone with media, minItems 3 and 3 items, getMinItems
                            // returns 4 and one empty item is added.
                            for (int i = totalItemCount; i < itemCount; i++) {
                                contentItems.add(new ContentTable.ContentItem());
                            }
                            // Items beyond itemCount are left out of the display list.
                            myHomeSectionContentList.addAll(contentItems.subList(0, itemCount));

                        } else {
                            // Sections with no content still show as a header alone.
                            myHomeSectionContentList.add(section);
                        }
                    } else if (section.mSectionType == SectionType.NATIVE_WEATHER || (section.mSectionType == SectionType.BARON_WEATHER && !TextUtils.isEmpty(section.mUrl) && section.mUrl.equals("forecast"))) {
                        //add weather
                        Weather.WeatherInfo weatherInfo = WeatherModel.getInstance().getWeatherImmediate(null);
                        if (weatherInfo != null) {
                            // Cached weather is attached when available, and the section is added
                            // either way.
                            section.mExtraInfo = weatherInfo;
                        }
                        myHomeSectionContentList.add(section);
                    } else {
                        myHomeSectionContentList.add(section);
                    }
                }
            }

            // An empty build, with no alerts and no sections, leaves the stored list and the
            // timestamp untouched.
            if (myHomeSectionContentList.size() > 0) {
                // Inserting at alertPos puts the marker after the alerts and before the first
                // section; for example, with 2 alerts it lands at index 2.
                myHomeSectionContentList.add(alertPos, 17);
                myHomeSectionContentList.add(myHomeSectionContentList.size(), "ADD_SECTION");
                // An unchanged list keeps the old lastUpdated, so the next async call still sees
                // the previous age.
                if(isContentChanged(myHomeSectionContentList)) {
                    this.myHomeSectionContentList = myHomeSectionContentList;
                    this.lastUpdated = new Date().getTime();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs on success, failure and empty results, so observers are always told the build
            // ended and receive the current lastUpdated.
            isDownloading = false;
            setChanged();
            notifyObservers(lastUpdated);
        }
    }

    /**
     * Returns true when nothing has been accepted yet, after a forced refresh, or when the sizes
     * differ; otherwise it compares entries index by index.
     */
    private boolean isContentChanged(ArrayList<Object> myHomeSectionContentList) {
        if (lastUpdated == 0|| this.myHomeSectionContentList == null || this.myHomeSectionContentList.size() != myHomeSectionContentList.size()) {
            return true;
        } else {
            //compare new list to previous list
            int count = myHomeSectionContentList.size();
            for (int i = 0; i < count; i++) {
                Object object = myHomeSectionContentList.get(i);
                Object object1 = this.myHomeSectionContentList.get(i);
                // Each branch requires the old entry at the same index to be of the same kind;
                // entries of any other type are not compared.
                if(object instanceof Integer){
                    if(!(object1 instanceof Integer) || object != object1){
                        return true;
                    }
                }else if(object instanceof String){
                    if(!(object1 instanceof String) || !object.equals(object1)){
                        return true;
                    }
                }else  if(object instanceof AlertTableItem){
                    if(!(object1 instanceof AlertTableItem) || !object.equals(object1)){
                        return true;
                    }

                }else if(object instanceof SectionHandler.NewsSection){
                    // Sections match by id alone, so changed weather info on the same section does
                    // not count as a change.
                    if(!(object1 instanceof SectionHandler.NewsSection) || ((SectionHandler.NewsSection) object).mSectionId != ((SectionHandler.NewsSection) object1).mSectionId){
                        return true;
                    }
                }else if(object instanceof ContentTable.ContentItem){
                    // Asset ids are compared null-safely, since padding items have no asset id.
                    if(!(object1 instanceof ContentTable.ContentItem) || !TextUtils.equals(((ContentTable.ContentItem)object).getAssetId(), ((ContentTable.ContentItem)object1).getAssetId())){
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public boolean isShowAlerts() {
        return showAlerts;
    }

    public boolean isShowMoreImages() {
        return showMoreImages;
    }

    private ArrayList<ContentTable.ContentItem> getSectionContent(Context context, SectionHandler.NewsSection section) {
        SectionTable sectionTable = new SectionTable();
        // Utils.isUpdateNeeded judges the section's last-updated time from SectionTable; stale
        // sections go to the network and fresh ones read the database.
        if (Utils.isUpdateNeeded(sectionTable.getLastUpdated(section.mSectionId))) {
            return getRemoteContent(context, section);
        } else {
            return getLocalContent(section);
        }
    }

    private ArrayList<ContentTable.ContentItem> getRemoteContent(Context context, SectionHandler.NewsSection section) {
        ArrayList<ContentTable.ContentItem> contentItems = null;
        try {
            boolean setFadeIn = false;
            contentItems = NetworkHelper.getSectionContents(context, section, setFadeIn);
            // A null or empty network result falls back to the database copy.
            if (contentItems != null && contentItems.size() > 0) {
                return contentItems;
            } else {
                return getLocalContent(section);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the method returns null, which prepareContentList treats like no
            // content, so the section header is shown alone.
            contentItems = null;
        }
        return contentItems;
    }

    private ArrayList<ContentTable.ContentItem> getLocalContent(SectionHandler.NewsSection section) {
        ContentTable contentTable = new ContentTable();
        return contentTable.getAllContentList(section.mSectionId, false);
    }

    /**
     * Picks how many items a section shows so that they fill whole grid rows. The row width is 1
     * on phones for non-media and 2 for media, while tablets use 2, or 3 in landscape with media.
     * Example: a tablet in portrait with minItems 6, a feature story and 10 items has width 2; 6
     * is already a multiple of 2, and the feature story removes one slot, giving 5.
     */
    private int getMinItems(boolean isFeatureOnTop, boolean hasMediaItem, boolean isItemNeedNonMultiplesTo2, boolean isLandscape, int count) {
        int itemRowCount = 2;
        if(isItemNeedNonMultiplesTo2) {
            if (isLandscape && hasMediaItem) {
                itemRowCount = 3;
            }
        }else{
            if(!hasMediaItem){
                itemRowCount = 1;
            }
        }

        // Single-item rows on phones show every item when fewer than minItems exist; for example,
        // 2 items with minItems 3 returns 2.
        if(itemRowCount == 1 && count < minItems){
            return count;
        }

        if(count <= itemRowCount){
            // Short sections fill one row; on a phone with media, 1 item returns 2, while a tablet
            // in portrait with a feature story returns 1.
            return (!isItemNeedNonMultiplesTo2 && itemRowCount == 2 ) || isLandscape ? itemRowCount :  (isFeatureOnTop ? 1 : itemRowCount);
        }else{
            // Tablets use the real count when it is below minItems; phones always start from
            // minItems.
            int minItem = isItemNeedNonMultiplesTo2 && count < minItems ? count : minItems;
            if(minItem % itemRowCount != 0){
                // Rounds up to a full row; for example, 3 with width 2 becomes 4.
                while (minItem % itemRowCount !=0){
                    ++minItem;
                }
            }

            // On a tablet in portrait with a feature story on top, one slot is removed; for
            // example, 4 becomes 3.
            return (isItemNeedNonMultiplesTo2 && !isLandscape) && isFeatureOnTop ? minItem -1 : minItem;
        }

    }

    /**
     * Rebuilds synchronously on the calling thread from local data only, ignoring both the
     * freshness window and isDownloading.
     */
    public void recreateContentList(Context context) {
        prepareContentList(context, true);
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Returns the stored list itself rather than a copy; it is null before the first accepted
     * build.
     */
    public ArrayList<Object> getContentList(){
        return myHomeSectionContentList;
    }
}
