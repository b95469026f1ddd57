/*
 * Keeps one shared alert bar for the app. A timer polls the alert feed every two minutes, shows
 * the returned alerts in a list and turns a tapped alert's action URI into navigation.
 * getInstance() builds the single instance, only when an alert table URL is configured, and hands
 * it the task that the timer runs. startAlertBar() then starts the timer, whose first tick runs at
 * once. Each tick runs updateAlertTable(), which fetches on a worker thread into the shared
 * alertTableList and shows it on the UI thread. hide(), pause() and destroy() stop the timer, and
 * once the user has closed the bar, update() and updateUI() do nothing.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlertTable {
    private static int ALERT_TABLE_MAX_ITEMS = 4;
    /**
     * Alerts from the latest fetch, shared by all callers. Each fetch replaces the list, and a
     * null result from the feed is handled as no alerts.
     */
    static ArrayList<AlertTableItem> alertTableList = new ArrayList<>();

    /**
     * The single instance, created by getInstance() and cleared by destroy(). The static methods
     * act on it and do nothing while it is null.
     */
    private static AlertTable alertTable;
    protected boolean isVisible = false;
    /**
     * Set by hide(). While true, update() and updateUI() do nothing, a fetch does not show its
     * alerts, and the two-minute throttle in updateAlertTable() is skipped.
     */
    protected boolean isClosedByUser = false;
    /**
     * True until startAlertBar() runs, and true again after stopAlertTable(). It is read only
     * through isStopped().
     */
    private boolean isStopped = true;
    protected final Activity parent;
    protected final int alertTableResId;
    /**
     * Start of the last fetch that returned at least one alert, in epoch milliseconds. 0 means
     * nothing has been shown yet, which skips the throttle in updateAlertTable().
     */
    protected long lastUpdatedTimestamp = 0;
    /**
     * When the running tick was due; its fetch counts from then, or the next tick could find it
     * too young.
     */
    protected long tickTimestamp = 0;
    /**
     * Set while a fetch thread runs, so a tick that finds it set returns without starting another
     * fetch.
     */
    protected boolean isUpdating = false;
    /**
     * Timer period and throttle window in milliseconds: 120000 ms is two minutes.
     */
    protected static final int UPDATE_INTERVAL = 120000;

    /**
     * Task built by getInstance(). The timer does not schedule it directly but calls its run()
     * from a wrapper task.
     */
    private TimerTask updaterTask1 = null;
    /**
     * Non-null while polling is scheduled. scheduleAutoUpdate() creates it only when null, so
     * repeated starts do not stack timers.
     */
    private Timer updateTimer1 = null;

    /**
     * Told of View.GONE when a fetch or show() finds no alerts. It may be null.
     */
    protected OnVisibilityChangedListener onVisibilityChangedListener;

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(AlertTable alertTable, int visibility);
    }

    public AlertTable(Activity parent, int alertTableResId) {
        this.parent = parent;
        this.alertTableResId = alertTableResId;
    }

    /**
     * Restarts polling unless the user closed the bar. If the timer is already running, this has
     * no effect.
     */
    public static void update() {
        if(alertTable != null && !alertTable.isClosedByUser) {
            alertTable.startAlertBar();
        }
    }

    /**
     * Redraws the bar from the last fetched list without fetching again.
     */
    public static void updateUI() {
        if(alertTable != null && !alertTable.isClosedByUser) {
            alertTable.show(alertTableList);
        }
    }

    /**
     * Stops the timer but keeps the instance and its closed flag, so update() can resume polling
     * later.
     */
    public static void pause() {
        if(alertTable != null)
            alertTable.stopAlertTable();
    }

    public static AlertTable getAlertTable() {
        return alertTable;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Closes the bar as if by the user. update() and updateUI() then stay inactive until hide() is
     * called with false or the instance is replaced.
     */
    public static void closeAlertTable() {
        if(alertTable != null) {
            alertTable.hide(true, false);
        }
    }

    public Activity getParent() {
        return parent;
    }

    /**
     * Stops polling, hides the bar and its divider, and records whether the user closed it.
     */
    public void hide(boolean isClosedByUser, boolean force) {
        stopAlertTable();

        parent.findViewById(alertTableResId).setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
        isVisible = false;
        this.isClosedByUser = isClosedByUser;
    }

    /**
     * Shows the bar with one row per alert. An empty list only notifies the listener with
     * View.GONE and leaves the views as they are.
     */
    public void show(ArrayList<AlertTableItem> alertItemList) {
        if(alertItemList.size() == 0) {
            if(onVisibilityChangedListener != null) {
                onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
            }
            return;
        }

        final Activity activity = parent;
        // The resource view and its parent are both made visible. The parent is brought to the
        // front so the bar draws over its sibling views.
        View alertTableRootView = parent.findViewById(alertTableResId);
        alertTableRootView.setVisibility(View.VISIBLE);
        final ViewGroup alertTableView = (ViewGroup) alertTableRootView.getParent();
        alertTableView.setVisibility(View.VISIBLE);
        alertTableView.bringToFront();

        isVisible = true;

        final ListView listView = parent.findViewById(R.id.alert_table_list);

        AlertTableAdapter alertTableAdapter = new AlertTableAdapter(activity, 0, alertItemList);
        // Height is limited before the adapter is attached, by measuring the first row from the
        // new adapter.
        limitHeightOfListView(alertTableAdapter, listView, alertTableView, activity);
        listView.setAdapter(alertTableAdapter);
        // Taps resolve against the list passed here. A later fetch that replaces alertTableList
        // does not change which item a row opens until show() runs again.
        listView.setOnItemClickListener((adapterView, view, i, l) -> getSchemeDetails(activity, alertItemList.get(i)));
    }

    /**
     * Logs the tap with the item's action as the content URL, then follows the action. The
     * description goes along and becomes the video title on the video route.
     */
    public static void getSchemeDetails(Activity context, AlertTableItem alertTableItem) {
        String action = alertTableItem.getAction();
        String alertDescription = alertTableItem.getAlertDescriptionText();

        FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("AlertBarItemTapped");
        eventBuilder.add(FBAnalytics.Param.CONTENT_URL, action);
        FBAnalytics.logEvent(eventBuilder.build());

        getSchemeDetails(context, action, alertDescription);
    }

    /**
     * Follows an action with no description, so a video opened this way gets a null title.
     */
    public static void getSchemeDetails(Activity context, String action) {
        getSchemeDetails(context, action, null);
    }

    public static void getSchemeDetails(Activity context, String action, String alertDescription) {
        if(!TextUtils.isEmpty(action)) {
            Uri uri = Uri.parse(action);

            String host = uri.getAuthority();
            if(!TextUtils.isEmpty(host)) {
                // The about and settings routes cast the context to SectionFrontActivity, so they
                // need that activity as the caller.
                if(host.equalsIgnoreCase("about")) {
                    ((SectionFrontActivity) context).showAboutFragment();
                }
                else if(host.equalsIgnoreCase("settings")) {
                    ((SectionFrontActivity) context).showSettingsFragment(true);
                }
                else if(host.equalsIgnoreCase("webkit")) {
                    // webkit opens the url query parameter through Utils.launchUrl().
                    String socialUrl = uri.getQueryParameter("url");
                    Utils.launchUrl(context, socialUrl, "");
                }
                else if(host.equalsIgnoreCase("managenotifications")){
                    showManageNotifications(context);
                }
                else {
                    // 2 = story view, 4 = section list, 5 = video
                    int listViewId = 0, sectionId = -1;
                    String queryId = null;
                    // The url parameter is read for every remaining host, and the content and
                    // video routes use it.
                    String url = uri.getQueryParameter("url");

                    if(host.equalsIgnoreCase("content")) {
                        listViewId = 2;

                        // An explicit sectionId wins. The sectionName lookup runs only when
                        // sectionId is absent, and a name that matches no section leaves sectionId
                        // at -1.
                        queryId = uri.getQueryParameter("sectionId");
                        if(queryId == null) {
                            String sectionName = uri.getQueryParameter("sectionName");
                            SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                            if(section != null) {
                                sectionId = section.mSectionId;
                            }
                        }
                    }
                    else if(host.equalsIgnoreCase("section")) {
                        listViewId = 4;

                        // Same rule as the content route, but with the id and name parameters.
                        queryId = uri.getQueryParameter("id");
                        if(queryId == null) {
                            String sectionName = uri.getQueryParameter("name");
                            SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                            if(section != null) {
                                sectionId = section.mSectionId;
                            }
                        }
                    }
                    else if(host.equalsIgnoreCase("video")) {
                        // Video needs no section, so sectionId stays -1.
                        listViewId = 5;
                    }

                    // parseInt throws on a non-numeric id; such an id is ignored and sectionId
                    // stays -1.
                    if(!TextUtils.isEmpty(queryId)) {
                        try {
                            sectionId = Integer.parseInt(queryId);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // An unknown host arrives here with list view 0. handleListClick() matches it
                    // with no branch, so nothing opens.
                    handleListClick(context, listViewId, sectionId, url, alertDescription);
                }
            }
        }
    }

    /**
     * Opens either the in-app notification settings screen or the system one. Below Android O, or
     * when Utils.shallUseWhizFCM() is true, the in-app screen is used. The exception is Android O
     * and later with no push topics, where the system screen opens instead. Every other case opens
     * the system screen.
     */
    public static void showManageNotifications(Activity activity) {
        if(Utils.shallUseWhizFCM(MFApp.getContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean showCustomNotificationSettings = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<FCMTopicManager.Topic> fcmTopicList = FCMTopicManager.getPushTopicList();
                if (fcmTopicList == null || fcmTopicList.size() == 0) {
                    showCustomNotificationSettings = false;
                    Utils.openSystemNotificationSettings(activity);
                }
            }

            if(showCustomNotificationSettings) {
                // Replaces the section list container and adds the change to the back stack, so
                // Back returns to the list. The cast needs a SectionFrontActivity.
                FragmentTransaction ft = ((SectionFrontActivity) activity).getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT");
                ft.replace(R.id.sfListFragmentContainer, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT");
                ft.commit();
            }
        }
        else {
            Utils.openSystemNotificationSettings(activity);
        }
    }


    /**
     * Runs the navigation on a new thread, because the content route may expand a short link and
     * fetch section contents over the network. UI changes are posted back with runOnUiThread,
     * which needs the context to be an Activity. Any exception is printed, and the tap then opens
     * nothing.
     */
    private static void handleListClick(final Context context, final int listViewId, final int sectionId, final String url, final String videoTitle) {
        new Thread(() -> {
            String mUrl = url;
            try {
                if(listViewId == 4) {
                    //see if its available, or open this section
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                    SectionSelectorFragment.loadSection(section, context);

                }
                else if(listViewId == 5) {
                    FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder("VideoPlayed");
                    eventBuilder.add(FBAnalytics.Param.CONTENT_URL, url)
                            .add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
                            .add(FBAnalytics.Param.SECTION_NAME, "Alert Table")
                            .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "Alert Table")
                            .add("method", "Alert");
                    FBAnalytics.logEvent(eventBuilder.build());

                    // Plays url with the alert description as its title and the configured preroll
                    // URL.
                    VideoPlayerActivity.startActivity(context, VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, videoTitle, mUrl, "", AppConfig.getPrerollUrl());
                }
                else if(listViewId == 2) {
                    ((Activity)context).runOnUiThread(() -> {
                        // The progress bar shows while the lookup runs, and the finally block
                        // hides it.
                        UIUtils.setAppColor((ProgressBar) ((Activity)context).findViewById(R.id.progressBar));
                        ((Activity)context).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    });

                    //launch story view
                    boolean contentFound = false;
                    // A link that expands replaces url. An empty expansion keeps the original.
                    String expandedUrl = Utils.getExpandedBitlyURL(context, mUrl);
                    if(!TextUtils.isEmpty(expandedUrl)) {
                        mUrl = expandedUrl;
                    }

                    if(!TextUtils.isEmpty(mUrl)) {
                        SectionHandler.NewsSection section = null;
                        // Sections are initialised here because the lookups below read them.
                        SectionHandler.initSections(MFApp.getContext(), null);
                        // A missing or non-positive id falls back to the first list section. An
                        // example is sectionId -1 from a content action that has neither a
                        // sectionId nor a known sectionName.
                        if (sectionId > 0) {
                            section = SectionHandler.getSection(sectionId);
                        }
                        if (section == null) {
                            section = SectionHandler.getFirstListSection();
                        }

                        //check if this article is in this section's list
                        ContentTable contentTable = new ContentTable();

                        //checking from the fresh list only if item exists, it will be loaded from here
                        ArrayList<ContentTable.ContentItem> contentList = contentTable.getAllContentList(section.mSectionId, false);
                        // Only a null list from the database triggers a network fetch. An empty
                        // but non-null list finds no match and falls through to opening the URL.
                        if(contentList == null) {
                            //nothing in the database, lets load it
                            contentList = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                            if(contentList != null) {
                                for (int i = 0; i < contentList.size(); i++) {
                                    // Matching uses exact string equality on the item URI, so the
                                    // expanded URL must be identical to the stored one.
                                    if (contentList.get(i).getUri().equals(mUrl)) {
                                        // The story view gets the whole list together with the
                                        // matched index.
                                        StoryViewActivity.launchActivity(context, section, contentList, i);
                                        contentFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            //loaded data from database, check if there is an item in content list here
                            for (int i = 0; i < contentList.size(); i++) {
                                if (contentList.get(i).getUri().equals(mUrl)) {
                                    //yes, we have it here in the database, show it
                                    StoryViewActivity.launchActivity(context, section, contentList, i);
                                    contentFound = true;
                                    break;
                                }
                            }
                        }

                        // If the article is not in the section, it opens as a plain URL. The
                        // progress bar is hidden on both paths, in the finally block below.
                        if(!contentFound) {
                            Utils.launchUrl(context, mUrl, "");
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(listViewId == 2) {
                    ((Activity)context).runOnUiThread(() -> ((Activity)context).findViewById(R.id.progressBar).setVisibility(View.GONE));
                }
            }
        }).start();


    }

    /**
     * Caps the list at maxItems rows, read from resources, and shows the moreVertical indicator
     * once the count reaches that cap. The capped height is the first row's measured height times
     * maxItems, so all rows are treated as the same height: a 40 px row with a cap of 4 gives 160
     * px. Below the cap only the indicator is hidden, and layout params set by an earlier call
     * stay in place.
     */
    private void limitHeightOfListView(AlertTableAdapter adapter, ListView listView, View alertTableView, Context context) {
        int maxItems = context.getResources().getInteger(R.integer.alert_table_max_items);

        if(adapter.getCount() >= maxItems) {
            View view = adapter.getView(0, null, listView);
            // measure(0, 0) passes MeasureSpec UNSPECIFIED for both dimensions, which gives the
            // row's natural size.
            view.measure(0, 0);

            RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, view.getMeasuredHeight() * maxItems);
            listViewParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            listViewParams.addRule(RelativeLayout.CENTER_VERTICAL, R.id.moreVertical);
            listView.setLayoutParams(listViewParams);
            alertTableView.findViewById(R.id.moreVertical).setVisibility(View.VISIBLE);
        }
        else {
            alertTableView.findViewById(R.id.moreVertical).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the shared instance, building it on the first call if an alert table URL is
     * configured, and returns null otherwise. Later calls return the existing instance and ignore
     * their arguments, so the bar stays tied to the first activity until destroy().
     */
    public static AlertTable getInstance(Activity parent, int alertTableResId) {
        try {
            if (alertTable == null) {
                if(TextUtils.isEmpty(AppConfig.getAlertTableUrl()))
                    return null;

                alertTable = new AlertTable(parent, alertTableResId);

                // The task looks up the instance when it runs, so a tick after destroy() finds
                // null and does nothing.
                TimerTask updaterTask = new TimerTask() {
                    @Override
                    public void run() {
                        if(alertTable != null) {
                            alertTable.updateAlertTable();
                        }
                    }
                };
                alertTable.setUpdaterTask(updaterTask);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return alertTable;
    }

    /**
     * Runs on the timer thread at each tick. The throttle applies only after a fetch has shown
     * alerts and while the bar is open. With lastUpdatedTimestamp 1000000 and now 1060000, 1120000
     * is greater than now, so the tick returns. When now is 1120000 the sum is not greater, so the
     * fetch runs.
     */
    private void updateAlertTable() {
        if(isUpdating)
            return;

        if(lastUpdatedTimestamp > 0 && !isClosedByUser) {
            long currentTimestamp = new Date().getTime();
            if((lastUpdatedTimestamp + UPDATE_INTERVAL) > currentTimestamp) {
                return;
            }
        }

        Log.d("", "Checking alert table...");
        // the time this tick started the fetch, kept on success, so the next tick finds it due
        final long started = tickTimestamp;

        new Thread() {
            public void run() {
                isUpdating = true;

                try {
                    final Activity activity = getParent();
                    // The fetch runs on this worker thread and replaces the shared list before the
                    // UI thread reads it.
                    alertTableList = NetworkHelper.getAlertsTableFeed(activity);

                    activity.runOnUiThread(() -> {
                        // When there are no alerts, only the divider is hidden and the listener is
                        // told; the bar itself stays as it was.
                        if(alertTableList == null || alertTableList.size() == 0) {
                            activity.findViewById(R.id.abDivider1).setVisibility(View.GONE);
                            if (onVisibilityChangedListener != null) {
                                onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
                            }
                        } else if(!isClosedByUser) {
                            show(alertTableList);
                            // Restarts the timer if it was stopped while the fetch ran; otherwise
                            // the call changes nothing.
                            startAlertBar();
                            lastUpdatedTimestamp = started;
                        }
                    });
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Cleared even when the fetch throws, so the next tick can try again.
                    isUpdating = false;
                }
            }
        }.start();
    }

    public void bringToFront() {
        parent.findViewById(alertTableResId).bringToFront();
    }

    /**
     * Marks the bar as started and schedules polling. If the updater task is missing, the
     * exception is printed and nothing is scheduled, while isStopped stays false.
     */
    public void startAlertBar() {
        isStopped = false;
        try {
            scheduleAutoUpdate();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels future ticks. Cancelling a Timer does not interrupt a tick that is already running.
     */
    public void stopAlertTable() {
        disableAutoUpdate();
        isStopped = true;
    }

    /**
     * Stops polling and drops the instance, so the next getInstance() builds a new one for the
     * activity it is given.
     */
    public static void destroy() {
        if(alertTable != null)
            alertTable.stopAlertTable();
        alertTable = null;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setUpdaterTask(TimerTask updaterTask) {
        updaterTask1 = updaterTask;
    }

    /**
     * The first tick runs at once, then ticks repeat every UPDATE_INTERVAL with fixed delay.
     */
    private void scheduleAutoUpdate() throws Exception {
        if (updateTimer1 == null) {
            if(updaterTask1==null) {
                throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate().");
            }
            updateTimer1 = new Timer();
            // a task runs on one timer only: each new timer gets a new task that runs the updater
            updateTimer1.schedule(new TimerTask() {
                @Override
                public void run() {
                    tickTimestamp = scheduledExecutionTime();
                    updaterTask1.run();
                }
            }, 0, UPDATE_INTERVAL);
        }
    }

    /**
     * Cancels the updater task and the timer, then forgets the timer so scheduleAutoUpdate() can
     * create a new one. If no timer is running, the null timer throws and the exception is
     * ignored.
     */
    private void disableAutoUpdate() {
        try {
            updaterTask1.cancel();
            updateTimer1.cancel();
            updateTimer1 = null;
        }
        catch(Exception e) {

        }
    }
}
