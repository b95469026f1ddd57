/*
 * Handles push notification broadcasts. When the action ends with the package name plus
 * ".WHIZ_PUSH_OPENED", it stops audio, records the open in three analytics channels and routes on
 * the PushType extra. If the visibility count is nonzero, screens open directly from a background
 * thread. Otherwise the splash screen starts with the push extras. After this, for any action that
 * reaches it, the notification is cancelled by tag and id and the status bar panel is closed, with
 * exceptions printed instead of propagated.
 */
package com.calvabex.pushnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.audioplayer.PlayerCommand;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class WhizNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // NotificationId defaults to -1 and the tag may be null. Both feed the cancel call at
            // the end, so they must match the values the notification was posted with.
            int notificationId = intent.getIntExtra("NotificationId", -1);
            String notificationTag = intent.getStringExtra("NotificationTag");
            String whizStoryUrl = intent.getStringExtra("WhizStoryUrl");
            // A missing extra gives null here. For SINGLE_ARTICLE_PUSH that null is forwarded
            // unchanged under "StoryFromPush".
            ContentTable.ContentItem storyFromPush = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
            // SectionId defaults to 0, and the ARTICLE branch looks up only positive ids, so 0
            // falls through to the first list section.
            final int whizSectionId = intent.getIntExtra("SectionId", 0);
            final int pushType = intent.getIntExtra("PushType", 0);
            String videoTitle = intent.getStringExtra("title");
            // For example, an empty title with the message "Live now" gives the page name "Live
            // now". It is used only as the video title in the VIDEO analytics event.
            final String videoPageName = TextUtils.isEmpty(videoTitle) ? intent.getStringExtra("message") : videoTitle;
            Utils.log("WhizNotificationReceiver(" + notificationId + ", " + notificationTag + ")");
            // Actions without this suffix skip all routing and analytics and only reach the cancel
            // and panel close below.
            if (intent.getAction().endsWith(context.getPackageName() + ".WHIZ_PUSH_OPENED")) {
                // Sends the STOP command to the audio service before any screen is opened.
                AudioService.sendPlayerCommand(context, PlayerCommand.STOP);

                // The same messageId, which may be null, is logged to Analytics and
                // WhizGoogleAnalytics, and the push analytics URL is logged separately.
                String analyticsUrl = intent.getStringExtra("analyticsUrl");
                PushAnalyticsWhiz.logPushAnalytics(analyticsUrl);
                String messageId = intent.getStringExtra("messageId");
                Analytics.logEvent("Notification", "Opened", messageId);
                WhizGoogleAnalytics.logEvent("Notification", "Opened", messageId);

                // A nonzero visibility count is treated as the app already running, so the target
                // screen opens directly. With zero, the push goes through the splash screen.
                if (MFFragmentActivity.getVisibilityCount() != 0) {
                    Log.d("PUSH", "App is already Running! " + whizStoryUrl);
                    // The work runs off the receiver's thread because an ARTICLE push may expand a
                    // short link and fetch section content over the network.
                    Thread t = new Thread(() -> {
                        try {
                            // Local copy so an ARTICLE push can replace it with the expanded URL; the
                            // captured original is effectively final.
                            String urlForActivity = whizStoryUrl;
                            // A SECTION push opens a section front by id, with clear-top so an
                            // existing copy of that activity is reused.
                            if (pushType == PushType.SECTION) {
                                Intent i = new Intent(context, SectionFrontActivity.class);
                                i.putExtra("SectionId", whizSectionId);
                                i.putExtra("PushNotification", true);
                                i.putExtra("isLaunchedFromUA", true);
                                // NEW_TASK is required because this context is the receiver's, not
                                // an activity's.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i);
                            } else if (pushType == PushType.VIDEO) {
                                // launch live video
                                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                                        .add(FBAnalytics.Param.CONTENT_URL, urlForActivity)
                                        .add(FBAnalytics.Param.VIDEO_TITLE, videoPageName)
                                        .add(FBAnalytics.Param.SECTION_NAME, "Push Notification")
                                        .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "Push Notification")
                                        .add("method", "Push")
                                        .build());
                                // A VIDEO push plays live video from the pushed URL using the live
                                // video preroll ad.
                                VideoPlayerActivity.startActivity(context, VideoPlayerActivity.VIDEO_ORIGIN_PUSH_NOTIFICATION, "Push Video", urlForActivity, "", AppConfig.getLiveVideoPrerollAd());
                            } else if (pushType == PushType.ARTICLE) {
                                Log.d("PUSH", "Starting on a new thread");
                                // The expanded URL replaces the pushed one only when expansion
                                // returns non-empty text. An empty result keeps the raw URL, and
                                // if that is empty too the thread returns without opening
                                // anything.
                                String tempUrl = Utils.getExpandedBitlyURL(context, urlForActivity);
                                if (!TextUtils.isEmpty(tempUrl)) {
                                    urlForActivity = tempUrl;
                                }
                                if (TextUtils.isEmpty(urlForActivity)) {
                                    return;
                                }
                                Context appContext = MFApp.getContext();
                                // initSections runs before any section lookup below.
                                SectionHandler.initSections(appContext, null);
                                SectionHandler.NewsSection section = null;
                                if (whizSectionId > 0) {
                                    section = SectionHandler.getSection(whizSectionId);
                                }
                                // If the fallback first list section is also null, reading
                                // mSectionId throws. The outer catch prints it and no screen
                                // opens.
                                if (section == null) {
                                    section = SectionHandler.getFirstListSection();
                                }

                                //call the content provider for the section
                                ContentTable contentTable = new ContentTable();
                                // Cached items are matched by exact string equality between each
                                // item's URI and the URL. A URL that differs only slightly will
                                // not match and ends in the launchUrl fallback.
                                ArrayList<ContentTable.ContentItem> sectionContent = contentTable.getAllContentList(section.mSectionId, false);
                                boolean isLaunched = false;
                                // The network is tried only when the cache returns null. A cached
                                // list with no matching URI goes straight to the fallback without
                                // fetching.
                                if (sectionContent != null) {
                                    for (int i = 0; i < sectionContent.size(); i++) {
                                        String contentString = sectionContent.get(i).getUri();
                                        if (contentString.equals(urlForActivity)) {
                                            // The whole section list and the matching index are
                                            // passed, so the story viewer opens at that item
                                            // within its section.
                                            StoryViewActivity.launchActivity(context, section, sectionContent, i);
                                            isLaunched = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // nothing cached, so fetch from the web
                                    ArrayList<ContentTable.ContentItem> contentItem = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                                    if (contentItem != null) {
                                        for (int i = 0; i < contentItem.size(); i++) {
                                            ContentTable.ContentItem ci = contentItem.get(i);
                                            String contentString = ci.getUri();
                                            if (contentString.equals(urlForActivity)) {
                                                // Fetched content uses the push-specific launcher
                                                // rather than launchActivity, with the same list and
                                                // index.
                                                StoryViewActivity.launchActivityForPushNotification(context, section, contentItem, i);
                                                isLaunched = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // This is reached when both lists are null, the fetch returns
                                // null, or no URI matched.
                                if (!isLaunched) {
                                    //fallback when story is not found
                                    Utils.launchUrl(context, urlForActivity, "");
                                }
                            } else if (pushType == PushType.SINGLE_ARTICLE_PUSH) {
                                // This inner catch keeps a failure in building the single-story
                                // section from reaching the outer handler, though both only print
                                // the exception.
                                try {
                                    // A SINGLE_ARTICLE_PUSH wraps the single pushed story in its own section
                                    // instead of looking it up in a cached section.
                                    SectionHandler.NewsSection section = StoryViewActivity.createSingleStoryPushSection(context, urlForActivity);
                                    Intent i = new Intent(context, StoryViewActivity.class);
                                    i.putExtra("SECTION", section);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The story screen gets the URL both inside the built section
                                    // and as this extra, together with the serialized story when
                                    // one was pushed.
                                    i.putExtra("whizStoryXmlUrl", urlForActivity);
                                    i.putExtra("StoryFromPush", storyFromPush);
                                    i.putExtra("PushNotification", true);
                                    context.startActivity(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    t.start();
                } else {
                    // A SINGLE_ARTICLE_PUSH sends the story URL and serialized story to the splash screen
                    // under the extra names StoryViewActivity also reads; other types send the raw
                    // push extras.
                    if (pushType == PushType.SINGLE_ARTICLE_PUSH) {
                        try {
                            // ACTION_MAIN with an explicit class targets the splash screen
                            // directly, and NEW_TASK is needed from a receiver context.
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.setClass(context, SplashScreenActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("whizStoryXmlUrl", whizStoryUrl);
                            i.putExtra("StoryFromPush", storyFromPush);
                            i.putExtra("PushNotification", true);
                            context.startActivity(i);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // The extras are forwarded under the same names this receiver read, plus
                        // PushNotification set to true.
                        Intent i = new Intent(context, SplashScreenActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("PushNotification", true);
                        i.putExtra("PushType", pushType);
                        i.putExtra("WhizStoryUrl", whizStoryUrl);
                        i.putExtra("SectionId", whizSectionId);
                        i.putExtra("NotificationId", notificationId);
                        i.putExtra("NotificationTag", notificationTag);
                        context.startActivity(i);
                    }
                }
            }
            // This runs right after routing is started, so the ARTICLE thread may still be
            // expanding or fetching when the notification disappears.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationTag, notificationId);
            // this is for closing the status drag menu
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // The broadcast closes the notification shade so the opened screen is visible.
            context.sendBroadcast(it);
        } catch (Exception e) {
            // An exception thrown before this point skips the cancel and the panel close, leaving
            // the notification in place.
            e.printStackTrace();
        }
    }
}
