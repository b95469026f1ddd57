/*
 * Builds and posts one ongoing media notification keyed by a fixed tag and id, and turns taps on
 * it back into player commands. showNotification picks which buttons to show from a PlayerState
 * value. Each button gets a broadcast PendingIntent that targets this same receiver with a
 * package-prefixed action. onReceive matches those actions and forwards play, pause and stop to
 * LiveAudioService's static starters. A tap on the body opens or switches to the section carried
 * as a serialized extra, then re-posts the notification. removeNotification cancels by the same
 * tag and id, so both values must stay in step with showNotification.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

/**
 * Shows and removes the live audio notification and handles its actions.
 */
public class LiveAudioPlayerNotificationReceiver extends BroadcastReceiver {

    /**
     * The system identifies a notification by the tag and id pair, so posting and cancelling must
     * both use these two values unchanged.
     */
    private static final String notificationTag = "notificationTag-2011";
    private static final int notificationId = 2011;

    /**
     * Cancels what showNotification posted; a null context only logs, and a missing notification
     * service makes the call a no-op.
     */
    public static void removeNotification(Context context) {
        if (context == null) {
            Utils.log("showNotification::removeNotification()::context is null");
        } else {
            NotificationManager notificationService =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationService != null) {
                notificationService.cancel(notificationTag, notificationId);
            }
        }
    }

    /**
     * @param context context
     * @param playerState Player state
     * @param section audio section
     */
    public static void showNotification(Context context, int playerState, SectionHandler.NewsSection section) {

        // Requires a non-null section, whose label fills both the content text and the title view;
        // a null context only logs and returns before anything is built.
        if (context == null) {
            Utils.log("LiveAudioPlayerNotificationReceiver::showNotification()::context is null");
            return;
        }
        Notification.Builder mBuilder = new Notification.Builder(context);

        // Local-only keeps the notification off paired devices, and ongoing keeps it from being
        // swiped away.
        mBuilder.setLocalOnly(true);
        mBuilder.setOngoing(true);

        mBuilder.setSmallIcon(R.drawable.ic_stat_name);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
        mBuilder.setContentTitle(context.getResources().getString(R.string.appName));
        mBuilder.setContentText(section.mLabel);

        int priority = Notification.PRIORITY_MAX;
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // On API 26 and later a notification must name a channel, so the id string has to match a
        // registered channel for it to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
        // The busy spinner starts hidden and becomes visible only in the PREPARING case below.
        remoteViews.setViewVisibility(R.id.busyIcon, View.GONE);

        // The test skips only UNKNOWN (0); UNINITIALIZED (1) passes it but matches no case, so it
        // gets just the stop button and title. PAUSED (4), for example, gets a play icon that
        // sends LIVE_AUDIO_PLAY.
        if (playerState > 0) {
            Intent playerIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
            switch (playerState) {
                case PlayerState.PAUSED:
                case PlayerState.STOPPED:
                case PlayerState.ERROR:
                    playerIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PLAY");
                    // All PendingIntents here share request code notificationId and this receiver
                    // class; they stay separate because their actions differ, and
                    // FLAG_UPDATE_CURRENT refreshes an existing one in place.
                    PendingIntent pi = PendingIntent.getBroadcast(context, notificationId,
                            playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pi);
                    break;
                case PlayerState.PLAYING:
                    remoteViews.setViewVisibility(R.id.playPause, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.VISIBLE);

                    playerIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PAUSE");
                    pi = PendingIntent.getBroadcast(context, notificationId,
                            playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pi);
                    break;
                // While preparing, both buttons are hidden and only the spinner shows.
                case PlayerState.PREPARING:
                    remoteViews.setViewVisibility(R.id.playPause, View.GONE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.GONE);
                    remoteViews.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
            }
        }

        // The stop action is wired in every state, including UNKNOWN; in PREPARING its view is
        // hidden but the intent is still attached.
        Intent playerIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        playerIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_STOP");
        PendingIntent pi = PendingIntent.getBroadcast(
                context, notificationId, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, pi);

        remoteViews.setTextViewText(R.id.audioTitle, section.mLabel);

        mBuilder.setCustomContentView(remoteViews);

        mBuilder.setPriority(priority);
        mBuilder.setCategory(Notification.CATEGORY_PROGRESS);
        mBuilder.setShowWhen(true);

        // Tapping the body sends OPEN_RADIO_SECTION with the whole section serialized.
        // FLAG_ONE_SHOT lets this PendingIntent fire only once, and onReceive re-posts the
        // notification after handling it.
        Intent defaultIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        defaultIntent.putExtra("SectionId", section)
                .setAction(context.getPackageName() + ".OPEN_RADIO_SECTION")
                .putExtra("NotificationId", notificationId)
                .putExtra("NotificationTag", notificationTag);
        mBuilder.setContentIntent(PendingIntent.getBroadcast(context, notificationId,
                defaultIntent, PendingIntent.FLAG_ONE_SHOT));

        Notification notification = mBuilder.build();
        // Overrides the builder's timestamp with the largest long value.
        notification.when = Long.MAX_VALUE;
        // remove sound, vibration and lights
        notification.defaults &= Notification.DEFAULT_SOUND;
        // The three constants are distinct single bits (1, 2, 4), so the AND chain leaves defaults
        // at zero: any value ANDed with 1 keeps at most bit 0, which the AND with 2 then clears.
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager notificationService =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationService != null) {
            notificationService.notify(notificationTag, notificationId, notification);
        }
    }

    /**
     * Opens SectionFrontActivity on the tapped section when the visibility count is zero,
     * otherwise only switches the current section in place. NEW_TASK is required to start an
     * activity from a receiver context. A missing or wrongly typed extra throws inside the try and
     * is only printed.
     */
    private void launchAppInRadioSection(Context context, Intent intent) {
        try {
            SectionHandler.NewsSection section =
                    (SectionHandler.NewsSection) intent.getSerializableExtra("SectionId");
            int visibilityCount = MFFragmentActivity.getVisibilityCount();
            if (visibilityCount == 0) {
                Intent i = new Intent(context, SectionFrontActivity.class);
                i.putExtra("SectionId", section.mSectionId);
                i.putExtra("PushNotification", true);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);
            } else {
                SectionHandler.setCurrentSection(section);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are compared as package name plus suffix, matching what showNotification set; a
        // null action is ignored.
        if (context == null) {
            Utils.log("LiveAudioPlayerNotificationReceiver.onReceive()::context is null");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Utils.log("LiveAudioPlayerNotificationReceiver.onReceive" + "(" + action + ")");

        if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PLAY")) {
            // With a null section, the service takes its action branch and resumes the existing
            // player instead of loading a new stream.
            LiveAudioService.playAudio(context, null);
        } else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PAUSE")) {
            LiveAudioService.pauseAudio(context);
        } else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_STOP")) {
            LiveAudioService.closeAudio(context);
        } else if (action.equals(context.getPackageName() + ".OPEN_RADIO_SECTION")) {
            launchAppInRadioSection(context, intent);

            // Re-posts with UNKNOWN, so the state switch is skipped and only the stop button,
            // title and a new content intent are attached.
            LiveAudioPlayerNotificationReceiver.showNotification(context,
                    PlayerState.UNKNOWN, (SectionHandler.NewsSection) intent.getSerializableExtra("SectionId"));
        }
    }
}
