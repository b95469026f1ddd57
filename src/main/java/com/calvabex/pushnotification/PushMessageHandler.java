/*
 * Turns an incoming Firebase data message into a posted Android notification and logs push
 * analytics along the way. sendNotification starts a worker thread that calls readPushData to map
 * payload keys into a PushData, then, if message text is present, downloadStoryImage optionally
 * loads a picture with Glide and hands off to showNotificationV24Native. That method picks a
 * channel, applies pre-Android O sound, vibration and light defaults from the WhizFCMInterface
 * switches, and attaches a broadcast PendingIntent to WhizNotificationReceiver carrying the push
 * fields. logPushOpenedEvent is the separate hook on the opening side that sends the opened ping
 * once per intent.
 */
package com.calvabex.pushnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

public class PushMessageHandler
{
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * True only when the stored push setting equals the pushEnabled integer resource exactly; any
     * other stored value, including pushDisabled, gives false.
     */
    public static boolean isPushEnabled()
    {
        int enabled = new UserPrefs(MFApp.getContext()).getWhizPushEnabled();
        int enabledValue = MFApp.getContext().getResources().getInteger(R.integer.pushEnabled);
        return enabledValue == enabled;
    }

    /**
     * Logs the received event first, then fills a PushData from the payload map; the deep link
     * chosen here decides the push type, story url and section id the receiver later gets.
     */
    private static PushData readPushData(Context context, RemoteMessage remoteMessage)
    {
        Utils.logPush("PushMessageHandler.readPushData()");
        Analytics.logEvent("Notification", "Received",remoteMessage.getMessageId());

        WhizGoogleAnalytics.logEvent("Notification","Received",remoteMessage.getMessageId());

        PushData data = new PushData();

        String mutable = remoteMessage.getData().get("mutable-content");

        if (!TextUtils.isEmpty(mutable))
        {
            // Any number above zero sets the flag, so "1" gives true and "0" gives false.
            data.mutable = Integer.parseInt(mutable) > 0;
        }
        data.whizMediaUrl = remoteMessage.getData().get("whizMedia");
        // Without a whizMedia key the picture url falls back to the big_picture field of the rich
        // push style JSON; a parse failure only prints the trace and leaves the url null, giving a
        // text-only notification.
        if(data.whizMediaUrl == null){
            String richPush = remoteMessage.getData().get("com.urbanairship.style");
            if(richPush != null && richPush.length() > 0){
                try {
                    JSONObject json = new JSONObject(richPush);
                    data.whizMediaUrl = json.getString("big_picture");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        String deepLink = remoteMessage.getData().get("whizAppDeepLink");
        String sectionId = null;
        // With no deep link, whizStoryXmlUrl wins over whizurl; if neither is present the type
        // stays SIMPLE and storyUrl is left null or empty.
        if (TextUtils.isEmpty(deepLink))
        {
            data.storyUrl = remoteMessage.getData().get("whizStoryXmlUrl");
            if (!TextUtils.isEmpty(data.storyUrl))
            {
                deepLink = data.storyUrl;
                data.pushType = PushType.SINGLE_ARTICLE_PUSH;
                // Only this branch prepares the story content up front; it travels to the receiver
                // in the StoryFromPush extra.
                data.pushStory = NetworkHelper.getSingleStoryPushContent(context, StoryViewActivity.createSingleStoryPushSection(context, data.storyUrl));
            }
            else
            {
                data.storyUrl = remoteMessage.getData().get("whizurl");
                if (!TextUtils.isEmpty(data.storyUrl))
                {
                    deepLink = data.storyUrl;
                    data.pushType = PushType.ARTICLE;
                }
            }
            // Section id is forced to 0 for story-url pushes.
            data.sectionId = 0;
        }
        else
        {
            // get the section Id
            Uri link = Uri.parse(deepLink);
            // A deep link with no authority gives an empty target here and matches no type.
            String target = link.getAuthority() == null ? "" : link.getAuthority();
            // The url parameter is read for every authority, so even a video or unrecognized link
            // can carry a story url.
            data.storyUrl = link.getQueryParameter("url");
            // For example a link with authority section and id=12 gives SECTION with sectionId 12,
            // while authority content with url=X and sectionId=3 gives ARTICLE with storyUrl X and
            // section 3.
            if (target.equalsIgnoreCase("content"))
            {
                data.pushType = PushType.ARTICLE;
                sectionId = link.getQueryParameter("sectionId");
            }
            else if(target.equalsIgnoreCase("section"))
            {
                data.pushType = PushType.SECTION;
                sectionId = link.getQueryParameter("id");
            }
            else if(target.equalsIgnoreCase("video"))
            {
                // Video links set no section id, so sectionId keeps its default of 0.
                data.pushType = PushType.VIDEO;
            }

            if (!TextUtils.isEmpty(sectionId))
            {
                data.sectionId = Integer.parseInt(sectionId);
            }

        }

        data.msgId = remoteMessage.getMessageId();

        data.sound = remoteMessage.getData().get("sound");

        // When the payload has no sound and the Utils.shallUseUA check passes, the sound becomes
        // "default", which later selects the normal channel rather than the silent one.
        if(TextUtils.isEmpty(data.sound) && Utils.shallUseUA(MFApp.getContext()))
            data.sound = "default";

        data.title = remoteMessage.getData().get("title");
        // The body text is read under a key taken from a string resource, not a fixed literal.
        data.message = remoteMessage.getData().get(MFApp.getContext().getResources().getString(R.string.pushMessageTagName));
        data.analyticsUrl_Received = remoteMessage.getData().get("receivedUrl");
        data.analyticsUrl_Opened = remoteMessage.getData().get("openedUrl");

        data.category = remoteMessage.getData().get("category");
        // Server send time, used later as the notification's when-time and as the source of its
        // id.
        data.timestamp = remoteMessage.getSentTime();

        logPushData(data);

        // The analytics event carries the deep link, or the story url it was replaced with,
        // whenever one exists.
        if(TextUtils.isEmpty(deepLink))
            FBAnalytics.logEvent("NotificationReceived");
        else
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("NotificationReceived").add(FBAnalytics.Param.CONTENT_URL, deepLink).build());

        // Sends the received ping, if any, after parsing completes.
        PushAnalyticsWhiz.logPushAnalytics(data.analyticsUrl_Received);
        return data;
    }

    private static void logPushData(PushData data)
    {
        try
        {
            Utils.logPush("PushMessageHandler.logPushData - mutable = "+ data.mutable);
            Utils.logPush("PushMessageHandler.logPushData - timestamp = "+ data.timestamp);
            Utils.logPush("PushMessageHandler.logPushData - whizMediaUrl = "+ data.whizMediaUrl);
            Utils.logPush("PushMessageHandler.logPushData - thumbnailUrl = "+ data.thumbnailUrl);
            Utils.logPush("PushMessageHandler.logPushData - storyUrl = "+ data.storyUrl);
            Utils.logPush("PushMessageHandler.logPushData - sectionId = "+ data.sectionId);
            Utils.logPush("PushMessageHandler.logPushData - category = "+ data.category);
            Utils.logPush("PushMessageHandler.logPushData - sound = "+ data.sound);
            Utils.logPush("PushMessageHandler.logPushData - msgId = "+ data.msgId);
            Utils.logPush("PushMessageHandler.logPushData - message"+ data.message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A picture is loaded only when whizMediaUrl is set; a thumbnail, if present, is used instead
     * and marks the push as a video push.
     */
    private static void downloadStoryImage(final Context context, final PushData data)
    {
        boolean videoPush = false;
        String url = null;
        if (!TextUtils.isEmpty(data.whizMediaUrl))
        {
            if (!TextUtils.isEmpty(data.thumbnailUrl))
            {
                url = data.thumbnailUrl;
                videoPush = true;
            }
            else
            {
                url = data.whizMediaUrl;
                videoPush = false;
            }
        }

        // An empty url goes straight to a text-only notification, with no Glide request.
        if (url == null || url.length() <= 0)
        {
            showNotificationV24Native(context, data, null, false);
        } else {
            final boolean finalVideoPush = videoPush;
            // The notification is posted with the bitmap if Glide delivers it; a failed load
            // posts a text-only fallback.
            Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    showNotificationV24Native(context, data, bitmap, finalVideoPush);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    showNotificationV24Native(context, data, null, false);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        }
    }

    /**
     * Builds and posts one notification for the parsed data; image may be null, and videPush adds
     * a play action.
     */
    private static void showNotificationV24Native(Context context, PushData data, Bitmap image, boolean videPush)
    {
        Utils.logPush("PushMessageHandler.showNotificationV24Native()");
        long timestamp = System.currentTimeMillis();
        // A missing or zero send time falls back to the current time.
        if(data.timestamp > 0)
            timestamp = data.timestamp;

        String packageName = context.getPackageName();
        String channelId = "";

        // Channel choice: with sound enabled, an empty sound uses the DND channel, "default" uses
        // the normal channel, and any other name uses the custom-sound channel only if
        // customNotificationSound is true; with sound disabled the DND channel is always used.
        if(WhizFCMInterface.isSoundEnabled(context))
        {
            if(TextUtils.isEmpty(data.sound))
                channelId = context.getString(R.string.notificationChannelDND);
            else{
                if(context.getResources().getBoolean(R.bool.customNotificationSound) && !data.sound.equalsIgnoreCase("default"))
                    channelId = context.getString(R.string.notifCustomSoundChannelId);
                else
                    channelId = context.getString(R.string.notificationChannelName);
            }
        }
        else
            channelId = context.getString(R.string.notificationChannelDND);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentText(data.message)
                .setGroup(packageName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setShowWhen(true)
                .setWhen(timestamp);

       // The title is set only when non-empty, so title-less pushes show just the message.
       if(!TextUtils.isEmpty(data.title))
            builder.setContentTitle(data.title);

        boolean appliedSound = false;

        // Below Android O channels do not control sound, so a named custom sound is attached to
        // the builder directly as the raw notification resource.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if(!TextUtils.isEmpty(data.sound) && WhizFCMInterface.isSoundEnabled(context))
            {
                if(context.getResources().getBoolean(R.bool.customNotificationSound) && !data.sound.equalsIgnoreCase("default"))
                {
                    appliedSound = true;
                    builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
                }
            }
        }

            // Without a picture the full message is shown expanded via BigTextStyle.
            if (image == null)
            {
                // A Plain Text push notification
                builder.setStyle(new
                        NotificationCompat.BigTextStyle()
                        .bigText(data.message));
            }
            else
            {
                // A big picture push notification
                builder.setLargeIcon(image);
                // Passing null to bigLargeIcon hides the large icon in the expanded view, so the
                // picture is not shown twice.
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .bigLargeIcon((Bitmap) null));
            }

        // The cast keeps only the low 32 bits of the millisecond time, so the id can be negative;
        // it serves as both the notify id and the PendingIntent request code.
        int id = (int) timestamp;
        // The random tag keeps each notification distinct under notify(tag, id) even if two pushes
        // share an id; both are passed in the intent extras.
        String mTag = UUID.randomUUID().toString();// create random tag for each notification
        Utils.log("showNotification(" + id +", " +mTag + ") ");

        Intent intent = new Intent(context, WhizNotificationReceiver.class);
        intent.putExtra("WhizStoryUrl", data.storyUrl);
        intent.putExtra("SectionId", data.sectionId);
        intent.putExtra("PushType", data.pushType);
        intent.putExtra("message", data.message);
        intent.putExtra("title", data.title);
        intent.putExtra("messageId", data.msgId);
        intent.putExtra("StoryFromPush", data.pushStory);
        intent.putExtra("analyticsUrl", data.analyticsUrl_Opened);
        intent.setAction(packageName + ".WHIZ_PUSH_OPENED");
        intent.putExtra("NotificationId", id);
        intent.putExtra("NotificationTag", mTag);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // request code instead of keeping stale ones.
        PendingIntent clickPI = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(clickPI);

        // The play action reuses the same click intent, so tapping it or the body sends the same
        // broadcast.
        if(videPush){
            int icon = R.drawable.play_button;//Maybe any icon.
            String action = "PLAY VIDEO";
            builder.addAction(icon, action, clickPI);
        }

        Notification notification = builder.build();

        // Pre-O only: unless a custom sound was already applied, sound is cleared when disabled or
        // when the payload has no sound key, otherwise the system default sound is added;
        // vibration follows its own switch and lights are always added.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if(!appliedSound)
            {
                if(WhizFCMInterface.isSoundEnabled(context))
                {
                    if(data.sound == null)
                        notification.sound = null;
                    else
                        notification.defaults |= Notification.DEFAULT_SOUND;
                }
                else
                    notification.sound = null;
            }

            if(WhizFCMInterface.isVibrationEnabled(context))
                notification.defaults |= Notification.DEFAULT_VIBRATE;

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(mTag, id, notification);
    }

    /**
     * For a screen opened straight from a push (the extras a push intent carries): sends the
     * opened ping and logs the opening once, then drops the ping url so it is not sent again.
     */
    public static void logPushOpenedEvent(Activity activity, Intent intent)
    {
        // Returns early if the ping url was already consumed, so a repeated call with the same
        // intent logs nothing.
        if (intent == null || !intent.hasExtra("PushAnalyticsUrl")) return;
        PushAnalyticsWhiz.logPushAnalytics(intent.getStringExtra("PushAnalyticsUrl"));
        String messageId = intent.getStringExtra("PushMsgId");
        Analytics.logEvent("Notification", "Opened", messageId);
        WhizGoogleAnalytics.logEvent("Notification", "Opened", messageId);
        // Removing the extra makes the opened ping one-shot for this intent.
        intent.removeExtra("PushAnalyticsUrl");
    }

    public static void sendNotification(final Context context, final RemoteMessage remoteMessage)
    {
        // All parsing, analytics and the notification build run on a new thread rather than the
        // caller's.
        new Thread() {
            public void run() {
                PushData data = readPushData(context, remoteMessage);
                // Pushes with no message text are logged as received but never shown.
                if (!TextUtils.isEmpty(data.message)) {
                    downloadStoryImage(context, data);
                }
            }
        }.start();
    }

    /**
     * Holds one parsed push; Serializable so it can be passed in extras, with pushType starting as
     * SIMPLE until readPushData finds a more specific type.
     */
    public static class PushData implements Serializable
    {
        @PushType
        int pushType = PushType.SIMPLE;
        String analyticsUrl_Received;
        String analyticsUrl_Opened;
        boolean mutable;
        long timestamp;
        String whizMediaUrl;
        String thumbnailUrl;
        String storyUrl;
        int sectionId;
        String category;
        String sound;
        String msgId;
        String message;
        String title;
        ContentTable.ContentItem pushStory;
    }
}
