/*
 * Turns app scheme links into navigation: the link's authority picks the action, such as the about
 * or settings screen, notification settings, a web view, a station's audio, a section, a video or
 * a story. processUrl resolves a link on the calling thread and reports progress through
 * OnProgressListener by way of launchTarget. handleSchemeUrlClick takes an alert-table item or a
 * plain string. For a non-Activity context it builds an intent through readSchemeUrlData and
 * getOnClickIntent; otherwise it hands section, video and story targets to handleListClick, which
 * works on a new thread and posts view changes to the UI thread. Story links are matched against
 * the section's content list, first the cached list and then the list fetched through
 * NetworkHelper, and opened in StoryViewActivity at the matching position; a link with no match
 * goes to Utils.launchUrl. Section ids come from the id query parameter, or else from a lookup of
 * the section by name.
 */
package com.calvabex.pushnotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds no fields; every entry point is static and works only from the link and the given context.
 */
public class SchemeUrlHandler {

    /**
     * Lets a caller of processUrl follow the work: onProgressStart comes before any target is
     * resolved, and onProgressEnd always follows from launchTarget's finally block with its
     * handled flag.
     */
    public interface OnProgressListener {
        void onProgressStart();
        void onProgressEnd(boolean successful);
    }

    /**
     * Runs synchronously on the calling thread, so a content link can block while a short link is
     * expanded and section contents are fetched. A null or empty url, or a link without an
     * authority, does nothing and never touches the listener. The about, settings, webkit and
     * managenotifications links act directly without the listener. Every other authority goes
     * through launchTarget, which calls both listener methods.
     */
    public static void processUrl(final Context context, final String url, final OnProgressListener listener) {
        String storyUrl = null;
        String sectionId = null;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String uriHost = uri.getAuthority();
            if (uriHost == null)
                return;
            if (uriHost.equalsIgnoreCase("about")) {
                // About and settings act only when the context is the section front; any other
                // context ignores the link.
                if (context instanceof SectionFrontActivity)
                    ((SectionFrontActivity)context).showAboutFragment();
            } else if (uriHost.equalsIgnoreCase("settings")) {
                if (context instanceof SectionFrontActivity)
                    ((SectionFrontActivity)context).showSettingsFragment(true);
            } else if (uriHost.equalsIgnoreCase("webkit")) {
                // The target address comes from the url query parameter; both trailing arguments
                // are left empty here, while the alert-table path passes a title and a source.
                Utils.launchUrl(context, uri.getQueryParameter("url"), "", "");
            } else if (uriHost.equalsIgnoreCase("managenotifications")) {
                showManageNotifications(context);
            } else {
                storyUrl = uri.getQueryParameter("url");
                // Type stays 0 for unrecognised authorities, which no branch of launchTarget
                // matches, so the listener sees start and then end(false).
                int type = 0;
                if (uriHost.equalsIgnoreCase("content")) {
                    type = 3; // story url
                    sectionId = uri.getQueryParameter("sectionId");
                    // An explicit sectionId wins; only without it is the section looked up by
                    // sectionName, and an unknown name leaves sectionId null, which becomes -1
                    // below.
                    if (sectionId == null) {
                        String sectionName = uri.getQueryParameter("sectionName");
                        SectionHandler.NewsSection section =SectionHandler.getSection(sectionName);
                        if(section != null){
                            sectionId = String.valueOf(section.mSectionId);
                        }
                    }
                } else if (uriHost.equalsIgnoreCase("section")) {
                    type = 5; // section
                    sectionId = uri.getQueryParameter("id");
                    if (sectionId == null) {
                        String sectionName = uri.getQueryParameter("name");
                        SectionHandler.NewsSection section =SectionHandler.getSection(sectionName);
                        if(section != null){
                            sectionId = String.valueOf(section.mSectionId);
                        }
                    }
                } else if (uriHost.equalsIgnoreCase("video")) {
                    String noPrerollParam = uri.getQueryParameter("nopreroll");
                    // Example: a video url with no query gets "?nopreroll=1" appended, while one
                    // already carrying "?id=5" gets "&nopreroll=1", so the result stays a valid
                    // query string.
                    if (noPrerollParam != null && noPrerollParam.equals("1") && storyUrl != null) {
                        Set<String> paramNames = Uri.parse(storyUrl).getQueryParameterNames();
                        if (paramNames != null && paramNames.size() != 0) {
                            storyUrl += "&nopreroll=1";
                        } else {
                            storyUrl += "?nopreroll=1";
                        }
                    }
                    type = 8; // video url
                }
                // A non-numeric section id makes Integer.parseInt throw NumberFormatException
                // here, outside launchTarget's try, so the exception leaves processUrl.
                launchTarget(context, type, ((!TextUtils.isEmpty(sectionId)) ? Integer.parseInt(sectionId) : -1), storyUrl, listener);
            }
        }
    }

    private static void showManageNotifications(Context context)
    {
        // From API 26 the system notification settings screen is opened; below that the in-app
        // NotificationSettingsFragment is shown instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Utils.openSystemNotificationSettings(context);
        } else {
            List<?> topicList = FCMTopicManager.getPushTopicList();
            // With no push topics, or with a context other than the section front, nothing is
            // shown.
            if (topicList != null && topicList.size() > 0) {
                if(context instanceof SectionFrontActivity)
                {
                    FragmentTransaction pushListFt = ((SectionFrontActivity)context).getSupportFragmentManager().beginTransaction();
                    // Adding the transaction to the back stack under the fragment's own tag lets
                    // the back button restore what sfListFragmentContainer held before.
                    pushListFt.addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT");
                    pushListFt.replace(R.id.sfListFragmentContainer, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT");
                    pushListFt.commit();
                }
            }
        }
    }

    /**
     * isHandled tells the listener whether something was opened. A section link counts as handled
     * even when the section is unknown or the context is not the section front, and a video counts
     * once the player start call returns. A story counts only when it opens in StoryViewActivity;
     * the browser fallback and unknown types report false. Any exception is printed and swallowed.
     */
    private static void launchTarget(final Context context, final int type, final int sectionId, final String url, final OnProgressListener listener) {
        boolean isHandled = false;
        try {
            if (listener != null)
                listener.onProgressStart();
            final SectionFrontActivity activity = (context instanceof SectionFrontActivity) ? (SectionFrontActivity) context : null;
            if (type == 5) {
                isHandled = true;
                SectionHandler.NewsSection ns = SectionHandler.getSection(sectionId);
                // loadSection is called only for the section front; ns can be null for an unknown
                // id and is passed on unchanged.
                if (activity != null)
                    SectionSelectorFragment.loadSection(ns, context);
            } else if (type == 8) {
                VideoPlayerActivity.startActivity(context, VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, "", url, null);
                isHandled = true;
            } else if (type == 3) {
                String storyUrl = url;
                // Short links are expanded first, so the match below compares against the full
                // story address; an empty expansion keeps the original url.
                String resolvedUrl = Utils.getExpandedBitlyURL(context, storyUrl);
                if (!TextUtils.isEmpty(resolvedUrl))
                    storyUrl = resolvedUrl;
                if (!TextUtils.isEmpty(storyUrl)) {
                    // initSections runs before any section lookup. An unknown or non-positive id
                    // falls back to the first list section.
                    SectionHandler.initSections(MFApp.getContext(), null);
                    SectionHandler.NewsSection ns = null;
                    if (sectionId > 0) {
                        ns = SectionHandler.getSection(sectionId);
                    }
                    if (ns == null) {
                        ns = SectionHandler.getFirstListSection();
                    }
                    // If no section was found at all, ns is null here; the exception is caught
                    // below and the listener gets end(false).
                    ArrayList<ContentTable.ContentItem> listItems = ContentTable.getInstance().getAllContentList(ns.mSectionId, false);
                    // Unlike handleListClick, the network list is fetched whenever the cached list
                    // lacks the url, which includes an empty or null cache.
                    isHandled = openStoryView(context, ns, listItems, storyUrl);
                    if (!isHandled) {
                        listItems = NetworkHelper.getSectionContents(MFApp.getContext(), ns, false);
                        isHandled = openStoryView(context, ns, listItems, storyUrl);
                    }
                    // A link found in neither list opens through Utils.launchUrl, and isHandled
                    // stays false.
                    if (!isHandled)
                        Utils.launchUrl(context, storyUrl, "", "");

                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            if (listener != null)
                listener.onProgressEnd(isHandled);
        }
    }

    /**
     * Scans the list in order and opens the first item whose uri equals storyUrl exactly, passing
     * the whole list and the index so the viewer starts at that story. A null list or no match
     * returns false, and launchTarget then tries the next source.
     */
    private static boolean openStoryView(final Context context, final SectionHandler.NewsSection ns, final ArrayList<ContentTable.ContentItem> listItems, final String storyUrl) {
        if (listItems != null) {
            for (int i = 0; i < listItems.size(); i++) {
                ContentTable.ContentItem item = listItems.get(i);
                if (item.getUri().equals(storyUrl)) {
                    StoryViewActivity.launchActivity(context, ns, listItems, i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The object is either an AlertTableItem, whose action string is the link, or the link itself
     * as a String. Taps on alert items are logged before the link is checked, so an item with an
     * empty action is still counted.
     */
    public static void handleSchemeUrlClick(final Context context, final Object obj) {
        final Activity activity = ((context instanceof Activity) ? (Activity) context : null);
        String uri = null;
        String analyticsTitle = "";
        AlertTableItem atItem = null;
        if (obj instanceof AlertTableItem) {
            atItem = (AlertTableItem) obj;
            uri = atItem.getAction();
            // The description text is preferred; the title is used only when the description is
            // empty.
            analyticsTitle = ((TextUtils.isEmpty(atItem.getAlertDescriptionText())) ? atItem.getAlertTitle() : atItem.getAlertDescriptionText());
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AlertBarItemTapped")
                    .add(FBAnalytics.Param.CONTENT_URL, uri)
                    .build());
        } else {
            uri = (String) obj;
        }
        if (!TextUtils.isEmpty(uri)) {
            if (activity == null) //non-Activity context: launch through an intent
            {
                // The link becomes PushData, so the same intent builder used for notifications
                // picks the target activity.
                PushMessageHandler.PushData pushData = readSchemeUrlData(uri);
                Intent intent = getOnClickIntent(context, pushData, 0, null);
                // setFlags replaces the CLEAR_TOP set by getOnClickIntent with NEW_TASK plus
                // CLEAR_TOP; Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
                // non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            }
            Uri mUri = Uri.parse(uri);
            String uriHost = mUri.getAuthority();
            // A missing or empty authority ends the click silently.
            if (TextUtils.isEmpty(uriHost))
                return;
            if (uriHost.equalsIgnoreCase("about")) {
                ((SectionFrontActivity) context).showAboutFragment();
            } else if (uriHost.equalsIgnoreCase("settings")) {
                ((SectionFrontActivity) context).showSettingsFragment(true);
            } else if (uriHost.equalsIgnoreCase("webkit")) {
                String url = mUri.getQueryParameter("url");
                Utils.launchUrl(context, url, analyticsTitle, "Alert Table");
            } else if (uriHost.equalsIgnoreCase("managenotifications")) {
                showManageNotifications(context);
            } else if (uriHost.equalsIgnoreCase("audio")) {
                // Audio links need a stationId, and without one nothing happens; noPreroll is true
                // only for a nopreroll value of exactly "1".
                String stationId = mUri.getQueryParameter("stationId");
                if (stationId != null) {
                    Station station = StationsModel.getInstance().getStation(stationId);
                    String noPrerollParam = mUri.getQueryParameter("nopreroll");
                    boolean noPreroll = noPrerollParam != null && noPrerollParam.equals("1");
                    ((SectionFrontActivity) context).sendPlaybackRequest(station, noPreroll);
                }
            } else {
                int type = 0;
                String id = null;
                String storyUrl = mUri.getQueryParameter("url");
                if (uriHost.equalsIgnoreCase("content")) {
                    type = 3; // story url
                    id = mUri.getQueryParameter("sectionId");
                    if (id == null) {
                        String sectionName = mUri.getQueryParameter("sectionName");
                        SectionHandler.NewsSection section =SectionHandler.getSection(sectionName);
                        if(section != null){
                            id = String.valueOf(section.mSectionId);
                        }
                    }
                } else if (uriHost.equalsIgnoreCase("section")) {
                    type = 5; // section
                    id = mUri.getQueryParameter("id");
                    if (id == null) {
                        String sectionName = mUri.getQueryParameter("name");
                        SectionHandler.NewsSection section =SectionHandler.getSection(sectionName);
                        if(section != null){
                            id = String.valueOf(section.mSectionId);
                        }
                    }
                } else if (uriHost.equalsIgnoreCase("video")) {
                    String noPrerollParam = mUri.getQueryParameter("nopreroll");
                    // Same nopreroll rule as in processUrl; otherwise an alert item's VAST url,
                    // when present, is appended as the videoVastUrl parameter.
                    if (noPrerollParam != null && noPrerollParam.equals("1") && storyUrl != null) {
                        Set<String> paramNames = Uri.parse(storyUrl).getQueryParameterNames();
                        if (paramNames != null && paramNames.size() != 0) {
                            storyUrl += "&nopreroll=1";
                        } else {
                            storyUrl += "?nopreroll=1";
                        }
                    } else {
                        //handle video vast url if present
                        String videoVastUrl = (atItem != null) ? atItem.getVideoVastUrl() : null;
                        if (!TextUtils.isEmpty(videoVastUrl)) {
                            try {
                                // Encoding keeps the VAST url's own ':', '/', '?' and '&' from
                                // being read as part of the video url's query.
                                videoVastUrl = URLEncoder.encode(videoVastUrl, "UTF-8");
                                storyUrl += "?videoVastUrl=" + videoVastUrl;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    type = 8; // video url
                }
                // Example: an id of "12" gives 12 and a missing id gives -1. The click goes on
                // only with a positive id or a story url; otherwise an error toast is shown.
                int sectionId = ((!TextUtils.isEmpty(id)) ? Integer.parseInt(id) : -1);
                if (sectionId > 0 || !TextUtils.isEmpty(storyUrl))
                    handleListClick(context, type, sectionId, storyUrl, analyticsTitle);
                else if (activity != null)
                    activity.runOnUiThread(() -> Toast.makeText(context, "Unknown error occurred!", Toast.LENGTH_LONG).show());
            }
        }
    }


    /**
     * Does its work on a new thread, so url expansion and section downloads run off the calling
     * thread. Every view change is posted with runOnUiThread, because Android views may only be
     * touched on the UI thread. Nothing is returned to the caller, and exceptions are printed and
     * swallowed.
     */
    private static void handleListClick(final Context context, final int type, final int streamId, String url, String analyticsTitle) {
        final String storyUrl = url;
        new Thread(() -> {
            // A local copy is needed because the lambda can capture only effectively final
            // variables, while the expanded url is reassigned below.
            String storyUrl1 = storyUrl;
            try {
                final Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    // only a SectionFrontActivity in the foreground is used
                    Activity foreground = MFApp.getInstance().getCurrentForegroundActivity(false);
                    activity = (foreground instanceof SectionFrontActivity) ? foreground : null;
                }

                if (type == 5) {
                    // An unknown section id shows the errUnknown toast, but only when an activity
                    // is available to post it.
                    SectionHandler.NewsSection ns = SectionHandler.getSection(streamId);
                    if (ns != null)
                        SectionSelectorFragment.loadSection(ns, context);
                    else {
                        if (activity != null)
                            activity.runOnUiThread(() -> Toast.makeText(context, context.getString(R.string.errUnknown), Toast.LENGTH_LONG).show());
                    }
                } else if (type == 8) {
                    // The play is logged with the alert title, and "Alert Table" as section and
                    // source, before the player starts.
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                            .add(FBAnalytics.Param.CONTENT_URL, storyUrl1)
                            .add(FBAnalytics.Param.VIDEO_TITLE, analyticsTitle)
                            .add(FBAnalytics.Param.SECTION_NAME, "Alert Table")
                            .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "Alert Table")
                            .add("method", "Alert")
                            .build());

                    VideoPlayerActivity.startActivity(context, VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, analyticsTitle, storyUrl1, null);
                } else if (type == 3) {
                    boolean retVal = false;
                    if (activity != null) {
                        // The progress bar is shown only if the activity's layout has one; it is
                        // coloured and made visible on the UI thread.
                        final View progress = activity.findViewById(R.id.progressBar);
                        if (progress != null) {
                            activity.runOnUiThread(() -> {
                                UIUtils.setAppColor(progress);
                                progress.setVisibility(View.VISIBLE);
                            });
                        }
                    }
                    String resolvedUrl = Utils.getExpandedBitlyURL(context, storyUrl1);
                    if (!TextUtils.isEmpty(resolvedUrl))
                        storyUrl1 = resolvedUrl;
                    if (!TextUtils.isEmpty(storyUrl1)) {
                        SectionHandler.initSections(MFApp.getContext(), null);
                        SectionHandler.NewsSection ns = null;
                        // Same fallback as in launchTarget: a non-positive or unknown id uses the
                        // first list section.
                        if (streamId > 0)
                            ns = SectionHandler.getSection(streamId);
                        if (ns == null)
                            ns = SectionHandler.getFirstListSection();
                        ArrayList<ContentTable.ContentItem> contentItemList = ContentTable.getInstance().getAllContentList(ns.mSectionId, false);
                        if (contentItemList != null) {
                            for (int i = 0; i < contentItemList.size(); i++) {
                                ContentTable.ContentItem item = contentItemList.get(i);
                                // A match either starts audio playback through the section front
                                // or opens the story viewer at index i; either way the search
                                // stops and the browser fallback is skipped.
                                if (item.getUri().equals(storyUrl1)) {
                                    if (item.getType() == 3) { // audio playlist
                                        if (activity != null)
                                            ((SectionFrontActivity) activity).sendPlaybackRequest(item, false);
                                    } else {
                                        StoryViewActivity.launchActivity(context, ns, contentItemList, i);
                                    }
                                    retVal = true;
                                    break;
                                }
                            }
                        }
                        // the network is only asked when nothing is cached for the section
                        if (contentItemList == null) {
                            // A cached list that exists but lacks the url is never refreshed from
                            // the network; the link goes straight to the browser fallback.
                            contentItemList = NetworkHelper.getSectionContents(MFApp.getContext(), ns, false);
                            if (contentItemList != null) {
                                for (int i = 0; i < contentItemList.size(); i++) {
                                    ContentTable.ContentItem item = contentItemList.get(i);
                                    if (item.getUri().equals(storyUrl1)) {
                                        if (item.getType() == 3) { // audio playlist
                                            if (activity != null)
                                                ((SectionFrontActivity) activity).sendPlaybackRequest(item, false);
                                        } else {
                                            StoryViewActivity.launchActivity(context, ns, contentItemList, i);
                                        }
                                        retVal = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (activity != null) {
                            // The bar is hidden again whether or not a match was found.
                            activity.runOnUiThread(() -> activity.findViewById(R.id.progressBar).setVisibility(View.GONE));
                        }
                        if (!retVal) {
                            // An unmatched link opens through Utils.launchUrl, with the alert
                            // title and "Alert Table" as the source.
                            Utils.launchUrl(context, storyUrl1, analyticsTitle, "Alert Table");
                        }
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        ).

                start();

    }

    /**
     * Maps a link onto PushData for getOnClickIntent. A content link gives pushType 1, or 7 when
     * it carries a stationId; section gives 5; audio with a stationId gives 7; video gives 8.
     * Other authorities leave pushType at the PushData default. For type 7 the whole link is kept
     * in storyUrl, so that stationId and nopreroll can be read again later.
     */
    private static PushMessageHandler.PushData readSchemeUrlData(String uri) {
        PushMessageHandler.PushData data = new PushMessageHandler.PushData();
        Uri mUri = Uri.parse(uri);
        String id = null;
        try {
            // For opaque links getQueryParameter throws UnsupportedOperationException; the error
            // is printed and storyUrl stays unset.
            data.storyUrl = mUri.getQueryParameter("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uriHost = mUri.getAuthority();
        if (uriHost != null) {
            if (uriHost.equalsIgnoreCase("content")) {
                data.pushType = 1;
                id = mUri.getQueryParameter("sectionId");
                if (id == null) {
                    String sectionName = mUri.getQueryParameter("sectionName");
                    Log.d("PushMessageHandler.readPushData()", "Section Name:- " + sectionName);
                    SectionHandler.NewsSection section =SectionHandler.getSection(sectionName);
                    if(section != null){
                        id = String.valueOf(section.mSectionId);
                    }
                }
                String audioStreamId = mUri.getQueryParameter("stationId");
                // Example: a content link with a url and stationId=5 becomes type 7, and storyUrl
                // is replaced by the whole link, so the story url is dropped.
                if (!TextUtils.isEmpty(audioStreamId)) {
                    data.pushType = 7; // live audio stream
                    data.storyUrl = mUri.toString();
                }
            } else if (uriHost.equalsIgnoreCase("section")) {
                data.pushType = 5; // section
                id = mUri.getQueryParameter("id");
                if (id == null) {
                    String sectionName = mUri.getQueryParameter("name");
                    SectionHandler.NewsSection section =SectionHandler.getSection(sectionName);
                    if(section != null){
                        id = String.valueOf(section.mSectionId);
                    }
                }
            } else if (uriHost.equalsIgnoreCase("audio")) {
                String stationId = mUri.getQueryParameter("stationId");
                if (stationId != null) {
                    data.pushType = 7; // live audio stream
                    data.storyUrl = mUri.toString();
                }
            } else if (uriHost.equalsIgnoreCase("video")) {
                String noPrerollParam = mUri.getQueryParameter("nopreroll");
                if (noPrerollParam != null && noPrerollParam.equals("1") && data.storyUrl != null) {
                    Set<String> paramNames = Uri.parse(data.storyUrl).getQueryParameterNames();
                    if (paramNames != null && paramNames.size() != 0) {
                        data.storyUrl += "&nopreroll=1";
                    } else {
                        data.storyUrl += "?nopreroll=1";
                    }
                }
                data.pushType = 8; // video url
            }
        }
        // A non-numeric id throws NumberFormatException to the caller; an empty id leaves
        // sectionId at the PushData default.
        if (!TextUtils.isEmpty(id))
            data.sectionId = Integer.parseInt(id);
        return data;
    }


    /**
     * Chooses the activity from pushType and fills the extras that activity reads. A branch that
     * builds no intent, or a type with no branch such as 1, falls back to SplashScreenActivity
     * with the raw type, url and section id. Title, analytics url, message id and notification id
     * and tag are then added to every intent.
     */
    private static Intent getOnClickIntent(final Context context, final PushMessageHandler.PushData pushData, final int notifyId, String notifyTag)
    {
        Intent intent = null;
        // The title is preferred, with the message as fallback, for both PushTitle and the video
        // title.
        String msg = pushData.title;
        if(TextUtils.isEmpty(msg))
            msg = pushData.message;

        if (pushData.pushType == 7) { // live audio stream
            boolean noPreroll = false;
            Uri mUri = Uri.parse(pushData.storyUrl);
            String stationId = mUri.getQueryParameter("stationId");
            // The station must exist; for an unknown station id, or when StationsModel has no
            // instance, intent stays null and the splash fallback is used.
            if(StationsModel.getInstance() != null && stationId != null && StationsModel.getInstance().getStation(stationId) != null) {
                Station station = StationsModel.getInstance().getStation(stationId);
                String noPrerollParam = mUri.getQueryParameter("nopreroll");
                if (noPrerollParam != null && noPrerollParam.equals("1")) {
                    noPreroll = true;
                }
                intent = new Intent(context.getApplicationContext(), SectionFrontActivity.class);

                intent.putExtra("PushType", 7);
                intent.putExtra("AudioUrl", station.getStreamUrlAndroid());
                intent.putExtra("StationId", stationId);
                // SectionId here is the stations model's section, not pushData.sectionId.
                intent.putExtra("SectionId", StationsModel.getInstance().getSection().mSectionId);
                intent.putExtra("NoPreroll", noPreroll);
            }
        } else if (pushData.pushType == 4) { // single story
            {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(context, StoryViewActivity.class);
                intent.putExtra("whizStoryXmlUrl", pushData.storyUrl);
                String entryName = pushData.pushStory;
                intent.putExtra("StoryFromPush", entryName);
                intent.putExtra("SECTION", StoryViewActivity.createSingleStoryPushSection(context,pushData.storyUrl));
            }
        } else if (pushData.pushType == 5) { // section
            intent = new Intent(context,SectionFrontActivity.class);
            intent.putExtra("SectionId",pushData.sectionId);
            intent.putExtra("PushType", 5);
        } else if (pushData.pushType == 3) { // story url

            intent = new Intent(context, StoryViewActivity.class);
            intent.putExtra("SECTION-ID", pushData.sectionId);
            intent.putExtra("STORY-URL", pushData.storyUrl);
        } else if (pushData.pushType == 6) { // single playlist
            intent = new Intent(context, SectionFrontActivity.class);
            intent.putExtra("PushType", 6);
            intent.putExtra("AudioUrl", pushData.storyUrl);
            intent.putExtra("SectionId", pushData.sectionId);
        } else if (pushData.pushType == 8) { // video url
            intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("VIDEO_ORIGIN", 3);
            intent.putExtra("VIDEO_TITLE", msg);
            intent.putExtra("VIDEO_URL", pushData.storyUrl);
            intent.putExtra("SHARE_URL", "");
        } else if (pushData.pushType == 9) { // webkit
            Log.d("PushNotificationAlex","Call8");
            intent = new Intent(context, WebkitActivity.class);
            intent.putExtra("PushType", 9);
            intent.putExtra("WebKitUrl", pushData.storyUrl);
        }
        if (intent == null) {
            {
                intent = new Intent(context, SplashScreenActivity.class);
                intent.putExtra("PushType", pushData.pushType);
                intent.putExtra("WhizStoryUrl", pushData.storyUrl);
                intent.putExtra("SectionId", pushData.sectionId);
            }

        }
        // None of the branches above set PushTitle, so every intent gets msg here.
        if (!intent.hasExtra("PushTitle")) {
            intent.putExtra("PushTitle", msg);
        }
        intent.putExtra("PushNotification", true);

        if (!TextUtils.isEmpty(pushData.deepLinkUrl))
            intent.putExtra("DeepLinkUrl", pushData.deepLinkUrl);

        intent.putExtra("PushAnalyticsUrl", pushData.analyticsUrl_Opened);
        intent.putExtra("PushMsgId", pushData.msgId);

        // setFlags replaces any earlier flags with CLEAR_TOP alone; callers can still replace
        // them, as handleSchemeUrlClick does.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NotificationId", notifyId);
        intent.putExtra("NotificationTag", notifyTag);
        // campaignId is sent as push_channel_id only when the pushSystem string resource is
        // exactly "Braze".
        if (context.getString(R.string.pushSystem).equals("Braze"))
            intent.putExtra("push_channel_id", pushData.campaignId);
        return intent;
    }
}
