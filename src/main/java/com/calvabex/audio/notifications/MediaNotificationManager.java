/*
 * Builds the media notification for the audio service from the current metadata and playback
 * state. The constructor prepares four reusable transport actions whose pending intents deliver
 * media-button events to the service, and getNotification is called with each new state to produce
 * a fresh Notification. Building creates the notification channel on Android O and later when it
 * is absent, loads album art synchronously, and chooses the transport buttons by whether the entry
 * is live. Tapping the notification opens the section front for the entry's section, and the
 * cancel button or dismissal sends a stop command.
 */
package com.calvabex.audio.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

public class MediaNotificationManager {
    private static final String TAG                     = MediaNotificationManager.class.getSimpleName();

    private static final String CHANNEL_ID              = "audio_player_channel";
    /**
     * Public id for this notification, which is also reused as the content intent's request code.
     */
    public  static final int    NOTIFICATION_ID         = 412;
    private static final int    REQUEST_CODE            = 501;

    private final AudioService  mService;
    private final NotificationManager mNotificationManager;

    /**
     * Built once and reused for every notification; each carries a media-button pending intent for
     * its PlaybackStateCompat action, and MediaButtonReceiver routes that intent to the service.
     */
    private final NotificationCompat.Action mPlayAction;
    private final NotificationCompat.Action mPauseAction;
    private final NotificationCompat.Action mRewindAction;
    private final NotificationCompat.Action mFastForwardAction;

    public MediaNotificationManager(AudioService service) {
        mService = service;
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        mPlayAction= new NotificationCompat.Action( R.drawable.ic_play_arrow_white_24dp,
                                                    "Play",
                                                    MediaButtonReceiver.buildMediaButtonPendingIntent( mService,
                                                                                                       PlaybackStateCompat.ACTION_PLAY));
        mPauseAction= new NotificationCompat.Action(R.drawable.ic_pause_white_24dp,
                                                    "Pause",
                                                    MediaButtonReceiver.buildMediaButtonPendingIntent( mService,
                                                                                                       PlaybackStateCompat.ACTION_PAUSE));
        mRewindAction= new NotificationCompat.Action(   R.drawable.ic_action_rewind,
                                                        "Rewind",
                                                        MediaButtonReceiver.buildMediaButtonPendingIntent( mService,
                                                                                                           PlaybackStateCompat.ACTION_REWIND));
        mFastForwardAction= new NotificationCompat.Action(  R.drawable.ic_action_forward,
                                                            "Forward",
                                                            MediaButtonReceiver.buildMediaButtonPendingIntent( mService,
                                                                                                               PlaybackStateCompat.ACTION_FAST_FORWARD));
        // Clear any notifications left over from an earlier run
        mNotificationManager.cancelAll();
    }

    /**
     * Only logs, since nothing here holds resources that need releasing.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
    }

    @NonNull
    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Buffering, paused, stopped and every other state count as not playing, so the Play button
     * shows unless the state is exactly STATE_PLAYING.
     */
    public Notification getNotification(MediaMetadataCompat metadata, @NonNull PlaybackStateCompat state, MediaSessionCompat.Token token) {

        boolean isPlaying= state.getState() == PlaybackStateCompat.STATE_PLAYING;
        NotificationCompat.Builder builder = buildNotification( state, token, isPlaying, metadata);

        return builder.build();
    }

    private NotificationCompat.Builder buildNotification(   @NonNull PlaybackStateCompat state,
                                                            MediaSessionCompat.Token token,
                                                            boolean isPlaying,
                                                            MediaMetadataCompat metadata) {

        // On Android O and later a channel must exist before a notification is posted to it;
        // createChannel does nothing new when the channel already exists.
        if (isAndroidOOrHigher()) {
            createChannel();
        }

        Uri iconUri;
        String artUri;
        Bitmap largeIcon = (Bitmap)null;

        // load album art
        try {
            artUri= metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            iconUri= Uri.parse(artUri);
            // Blocks the calling thread until Glide returns a 144x144 bitmap. A missing art URI
            // makes Uri.parse throw, and that error or any load failure is caught so the app icon
            // is used instead.
            largeIcon= Glide.with(mService)
                    .asBitmap()
                    .load(iconUri)
                    .submit(144, 144)
                    .get();
        } catch (Exception e) { e.printStackTrace(); }

        if(null == largeIcon)
            largeIcon = BitmapFactory.decodeResource(mService.getResources(), R.drawable.app_icon);

        // Indices follow the order of the addAction calls below: a live entry adds only
        // play/pause, at index 0, while other entries place rewind, play/pause and forward at 0, 1
        // and 2.
        int[] compactActions= {0};  // only play/pause for live feed

        // A missing live flag counts as a live stream
        String isLiveFeed = metadata.getString(AudioLibrary.KEY_IS_LIVE_STREAM);
        // Only an empty value or the exact text "true" counts as live; "false", or the text "null"
        // that updateDownloadStatus writes for a missing flag, counts as not live and enables the
        // seek buttons.
        boolean isLiveStream = TextUtils.isEmpty(isLiveFeed) || isLiveFeed.equals("true");

        if(!isLiveStream) {
            compactActions= new int[] {0,1,2};
        }

        // An absent section id reads as 0, which makes createContentIntent return null and leaves
        // the notification with no tap action; the long is narrowed to int for the intent extra.
        long sectId = metadata.getLong(AudioLibrary.KEY_SECTION_ID);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, CHANNEL_ID);
        // The cancel button and the delete intent both send ACTION_STOP, so removing the
        // notification asks the service to stop playback.
        builder
                         .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                 .setMediaSession(token)
                                 .setShowActionsInCompactView(compactActions)
                                 .setShowCancelButton(true)
                                 .setCancelButtonIntent(MediaButtonReceiver
                                         .buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_STOP)))
                         .setColorized(true).setOngoing(true)
                         .setColor(AppConfig.getAppColorScheme())
                         .setSmallIcon(R.drawable.ic_audiotrack_light)

                         .setContentIntent(createContentIntent((int) sectId))
                         .setOnlyAlertOnce(true)
                         .setUsesChronometer(false)
                         .setShowWhen(false)
                        .setLargeIcon(largeIcon)
                         .setDeleteIntent(MediaButtonReceiver
                                                 .buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_STOP))
                         .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Seek actions only for non-live content
        if(!isLiveStream && (state.getActions() & PlaybackStateCompat.ACTION_REWIND) != 0) {
            builder.addAction(mRewindAction);
        }
        // Play/pause is always added and sits between the optional seek actions, which keeps the
        // compact-view indices above in line.
        builder.addAction(isPlaying ? mPauseAction : mPlayAction);
        // Forward needs both a non-live entry and ACTION_FAST_FORWARD in the state's action bits,
        // the same rule rewind follows.
        if(!isLiveStream && (state.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0) {
            builder.addAction(mFastForwardAction);
        }

        return builder;
    }

    /**
     * Reuses a channel with the same id if one exists; otherwise it creates one with high
     * importance but with sound, lights and vibration all turned off.
     */
    private void createChannel() {

        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel  notificationChannel= new NotificationChannel(
                                        CHANNEL_ID,
                                        "Audio Player",
                                        NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("Audio Player");
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(notificationChannel);
            Log.d(TAG, "createChannel: New channel created");
        } else {
            Log.d(TAG, "createChannel: Existing channel reused");
        }
    }

    private boolean isAndroidOOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns null for section id 0, which leaves the notification without a tap target.
     */
    private PendingIntent createContentIntent(int sectionId) {
        Log.d("TEST", "MediaNotificationManager::createContentIntent() sectionId: " + sectionId);
        if(sectionId==0)
            return null;

        Intent nfIntent = new Intent(mService.getApplicationContext(), SectionFrontActivity.class);
        nfIntent.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The extras tell SectionFrontActivity which section to open and mark the launch as coming
        // from the audio player.
        nfIntent.putExtra("SectionId", sectionId);
        nfIntent.putExtra("AudioPlayer", true);

        // The fixed request code with FLAG_UPDATE_CURRENT makes each build update the extras of
        // one shared PendingIntent instead of adding another. FLAG_IMMUTABLE satisfies the
        // mutability flag that Android 12 and later require.
        return PendingIntent.getActivity( mService.getApplicationContext(),
                NOTIFICATION_ID,
                nfIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
