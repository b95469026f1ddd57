/*
 * Runs live audio playback in a started and bindable service around one MediaPlayer held in a
 * static field, so isPlaying can be read without an instance. Callers use the static starters,
 * which send package-prefixed actions through startService. onStartCommand then loads a new
 * section, resumes a paused one, or dispatches play, pause, close and update. Each state change
 * sets playerState, broadcasts it as PLAYER_STATE and sends ACTION_UPDATE back to the service,
 * which rebuilds the foreground notification from playerState and audioSection. Audio focus is
 * requested when playback starts or resumes, and given up when the player is destroyed.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.io.IOException;

//Releasing the player with mp.reset will make it idle, and it can be reused by calling setDataSource()
//If you're done with the MediaPlayer, you should call release() to free the resources

@SuppressWarnings("all")
public class LiveAudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Senders prepend the package name with no separator and onStartCommand strips it, so for
     * package p the action "pACTION_PLAY" is dispatched as ACTION_PLAY.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_OPEN_RADIO_SECTION = "ACTION_OPEN_RADIO_SECTION";
    /**
     * Besides being sent as an extra, the tag is used only in playAudio's cancel; startForeground
     * posts under NOTIFICATION_ID alone.
     */
    private static final String NOTIFICATION_TAG = "NOTIFICATION_TAG-2011";
    private static final int NOTIFICATION_ID = 2011;

    /**
     * Static so isPlaying can read it; it is null after destroyPlayer until onCreate or
     * onStartCommand makes a new one.
     */
    private static MediaPlayer player;
    /**
     * Holds a PlayerState value; createNotification picks its buttons from it, and every broadcast
     * carries it.
     */
    private int playerState = PlayerState.UNINITIALIZED;
    private NewsSection audioSection;
    /**
     * Set by pause(); the transient focus-loss handler clears it again, so that a later focus gain
     * resumes playback.
     */
    private boolean isPausedByUser = false;
    private OnAudioFocusChangeListener afChangeListener;

    public class AudioBinder extends Binder {
        LiveAudioService getService() {
            return LiveAudioService.this;
        }
    }

    private final IBinder audioBind = new AudioBinder();

    /**
     * When online, removes any notification under this tag and id, then starts the service; when
     * offline it only shows a toast. A null section makes onStartCommand resume rather than load a
     * stream.
     */
    public static void playAudio(Context context, NewsSection section) {
        if (isNetworkConnected(context)) {
            NotificationManager notificationService =
                    (NotificationManager) MFApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationService.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

            Intent intent = new Intent(context, LiveAudioService.class);
            intent.setAction(context.getPackageName() + ACTION_PLAY);
            intent.putExtra("AUDIO_SECTION", section);
            context.startService(intent);
        }
    }

    public static void pauseAudio(Context context) {
        Intent intent = new Intent(context, LiveAudioService.class);
        intent.setAction(context.getPackageName() + ACTION_PAUSE);
        context.startService(intent);
    }

    public static void closeAudio(Context context) {
        Intent intent = new Intent(context, LiveAudioService.class);
        intent.setAction(context.getPackageName() + ACTION_CLOSE);
        context.startService(intent);
    }

    /**
     * Drives the ACTION_UPDATE branch: with true the foreground notification is rebuilt, and in
     * either case the state is broadcast again.
     */
    public static void updateButtonState(Context context, boolean updateNotification) {
        Intent intent = new Intent(context, LiveAudioService.class);
        intent.setAction(context.getPackageName() + ACTION_UPDATE);
        intent.putExtra("updateNotification", updateNotification);
        context.startService(intent);
    }

    private static boolean isNetworkConnected(Context context) {
        if (!NetworkHelper.isNetworkConnected(context, false)) {
            showToast(context, context.getString(R.string.err_no_connection));
            return false;
        }
        return true;
    }

    /**
     * Posts to the main looper so the toast can be shown from any calling thread.
     */
    private static void showToast(final Context context, final String s) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, s, Toast.LENGTH_SHORT).show());
    }

    /**
     * Releases the player before broadcasting, so listeners receive UNINITIALIZED; an
     * IllegalStateException from the player is only printed.
     */
    @Override
    public void onDestroy() {
        try {
            destroyPlayer();
            sendPlayerStateChangedBroadcast();
        } catch (IllegalStateException ignore) {
            ignore.printStackTrace();
        }
        super.onDestroy();
    }

    private void sendPlayerStateChangedBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackageName() + ".PLAYER_STATE");
        broadcastIntent.putExtra("playerState", playerState);
        sendBroadcast(broadcastIntent);
    }

    public LiveAudioService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The new MediaPlayer replaces whatever the static field held.
        player = new MediaPlayer();
        initPlayer();
    }

    /**
     * Returns the player to idle so setDataSource can be called again, and reattaches wake mode,
     * attributes and the three listeners. Failures are printed and leave playerState at
     * UNINITIALIZED.
     */
    private void initPlayer() {
        try {
            playerState = PlayerState.UNINITIALIZED;
            player.reset();

            //Wakelock will keep the CPU on.
            player.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

            player.setAudioAttributes(attrBuilder.build());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The player is null here after ACTION_CLOSE or onUnbind destroyed it while the service
        // stayed alive.
        if (player == null) {
            player = new MediaPlayer();
            initPlayer();
        }

        boolean skipCommands = false;
        String action = null;
        NewsSection section = null;
        if (intent != null) {
            action = intent.getAction();
            section = (NewsSection) intent.getSerializableExtra("AUDIO_SECTION");
            // For the same section: if it is playing, the call returns with no change; if paused,
            // it resumes and skips the rest. Any other state, such as PREPARING or ERROR, falls
            // through and reloads the stream.
            if (section != null
                    && audioSection != null && section.mSectionId == audioSection.mSectionId) {
                if (player.isPlaying() || player.isLooping()) {
                    // nothing
                    return super.onStartCommand(intent, flags, startId);
                } else if (playerState == PlayerState.PAUSED) {
                    skipCommands = true;
                    resume();
                    startForeground(NOTIFICATION_ID, createNotification());
                }
            }
        }

        if (!skipCommands) {
            // A section extra always means loading that stream, whatever the action. On success,
            // play() leaves the state at PREPARING and onPrepared starts playback later.
            if (section != null) {
                audioSection = section;
                play();
                sendPlayerStateChangedBroadcast();

                startForeground(NOTIFICATION_ID, createNotification());
            } else if (action != null) {
                action = action.replace(getPackageName(), "");
                switch (action) {
                    case ACTION_PLAY:
                        startForeground(NOTIFICATION_ID, createNotification());
                        resume();
                        break;
                    case ACTION_PAUSE:
                        startForeground(NOTIFICATION_ID, createNotification());
                        pause();
                        break;
                    // Releases the player, broadcasts UNINITIALIZED and stops the service;
                    // onDestroy then calls destroyPlayer again, which does nothing once player is
                    // null.
                    case ACTION_CLOSE:
                        try {
                            destroyPlayer();
                            sendPlayerStateChangedBroadcast();
                            stopSelf();
                        } catch (IllegalStateException ignore) {
                            ignore.printStackTrace();
                        }
                        break;
                    case ACTION_UPDATE:
                        if (intent.getBooleanExtra("updateNotification", false)) {
                            startForeground(NOTIFICATION_ID, createNotification());
                        }
                        sendPlayerStateChangedBroadcast();
                        break;
                    // Uses the service's own audioSection, not the SectionId extra carried by the
                    // intent.
                    case ACTION_OPEN_RADIO_SECTION:
                        launchAppInRadioSection(this);
                        break;
                }
            }
        }

        // The base Service implementation returns a sticky mode, so a restart may bring a null
        // intent; the checks above then only recreate the player.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return audioBind;
    }

    /**
     * After release the instance cannot be reused, so the field is nulled and audio focus is
     * dropped; a second call is a no-op.
     */
    private void destroyPlayer() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;

            playerState = PlayerState.UNINITIALIZED;

            abandonAudioFocus();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding also ends playback; returning false means onRebind is not called on later
        // binds.
        destroyPlayer();
        return false;
    }

    /**
     * Runs after prepareAsync in play(); a null player means it was destroyed while preparing, so
     * nothing starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (player != null) {
            player.start();

            playerState = PlayerState.PLAYING;
            updateNotification();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Closes through a new start command, which destroys the player and stops the service.
        playerState = PlayerState.STOPPED;
        updateNotification();
        LiveAudioService.closeAudio(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int i, int i1) {
        // Returning false makes MediaPlayer call onCompletion next, so an error ends with STOPPED
        // and the service closing.
        playerState = PlayerState.ERROR;
        updateNotification();
        return false;
    }

    /**
     * Returns early when offline (after the toast), with no section or with no player. The order
     * is reset, set the URL, take focus, then prepareAsync; an IOException from setDataSource sets
     * ERROR and stops there.
     */
    public void play() {
        if (!isNetworkConnected(this) || audioSection == null || player == null) {
            return;
        }

        try {
            initPlayer();
            player.setDataSource(audioSection.mUrl);
            Log.d("LiveAudioService", "play() " + audioSection.mUrl);
        } catch (IOException e) {
            e.printStackTrace();
            playerState = PlayerState.ERROR;
            updateNotification();
            return;
        }
        isPausedByUser = false;

        getAudioFocus();

        player.prepareAsync();
        playerState = PlayerState.PREPARING;
        updateNotification();
        //player will start later in onPrepared callBack.
    }

    /**
     * Acts only while playing, so calls during PREPARING or while already paused change nothing.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            isPausedByUser = true;

            playerState = PlayerState.PAUSED;
            updateNotification();
        }
    }

    /**
     * Starts the player whenever it is not playing, without checking playerState, and requests
     * focus again.
     */
    public void resume() {
        if (!isNetworkConnected(this)) {
            return;
        }

        if (player != null && !player.isPlaying()) {
            player.start();
            isPausedByUser = false;
            getAudioFocus();

            playerState = PlayerState.PLAYING;
            updateNotification();
        }
    }

    /**
     * The state goes out twice: once here, and once more from the ACTION_UPDATE queued below,
     * after onStartCommand rebuilds the notification.
     */
    private void updateNotification() {
        try {
            sendPlayerStateChangedBroadcast();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        LiveAudioService.updateButtonState(this, true);
    }

    /**
     * The listener is created once and reused until abandonAudioFocus clears it. A transient loss
     * pauses but clears isPausedByUser if audio was playing, so the next gain resumes. A permanent
     * loss pauses and gives focus up, so no further callbacks arrive.
     */
    private void getAudioFocus() {
        if (afChangeListener == null) {
            afChangeListener = focusChange -> {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Utils.log("getAudioFocus()", "loss transient");
                    boolean wasPlaying = player != null && player.isPlaying();
                    pause();
                    if (wasPlaying) {
                        isPausedByUser = false;
                    }
                    sendPlayerStateChangedBroadcast();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Utils.log("getAudioFocus()", "gain");
                    if (!isPausedByUser) {
                        resume();
                        sendPlayerStateChangedBroadcast();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    pause();
                    sendPlayerStateChangedBroadcast();
                    abandonAudioFocus();
                    Utils.log("getAudioFocus()", "lost");
                }
            };
        }

        AudioManager am = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Requests long-term focus on the music stream; the result is only logged and does not
            // gate playback.
            int focusRequestType = AudioManager.AUDIOFOCUS_GAIN;
            int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, focusRequestType);
            Utils.log("requestAudioFocus() result: " + result);
        }
    }

    private void abandonAudioFocus() {
        if (afChangeListener != null) {
            AudioManager am = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(afChangeListener);
            }
            afChangeListener = null;
        }
    }

    /**
     * Builds the same layout as the receiver but targets this service with getService
     * PendingIntents, which share request code 0 and differ only by action. A null audioSection
     * shows as empty text.
     */
    private Notification createNotification() {
        Utils.log("createNotification()");

        Notification.Builder mBuilder = new Notification.Builder(this);
        mBuilder.setGroup(getPackageName());
        mBuilder.setOngoing(true);

        mBuilder.setSmallIcon(R.drawable.ic_stat_name);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        mBuilder.setContentTitle(getResources().getString(R.string.appName));
        mBuilder.setContentText(audioSection == null ? "" : audioSection.mLabel);

        int priority = Notification.PRIORITY_MAX;
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notif_audio_player);
        remoteViews.setViewVisibility(R.id.busyIcon, View.GONE);
        // Same rule as the receiver: UNKNOWN is skipped, and UNINITIALIZED matches no case,
        // leaving only stop and title.
        if (playerState > 0) {
            Utils.log("createNotification(): " + playerState);

            Intent playerIntent = new Intent(this, LiveAudioService.class);
            PendingIntent pi;
            switch (playerState) {
                case PlayerState.PAUSED:
                case PlayerState.STOPPED:
                case PlayerState.ERROR:
                    playerIntent.setAction(getPackageName() + ACTION_PLAY);
                    pi = PendingIntent.getService(this, 0, playerIntent, 0);
                    remoteViews.setImageViewResource(R.id.playPause, R.drawable.play);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pi);
                    break;
                case PlayerState.PLAYING:
                    remoteViews.setViewVisibility(R.id.playPause, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.VISIBLE);

                    playerIntent.setAction(getPackageName() + ACTION_PAUSE);
                    pi = PendingIntent.getService(this, 0, playerIntent, 0);
                    remoteViews.setImageViewResource(R.id.playPause, R.drawable.pause);
                    remoteViews.setOnClickPendingIntent(R.id.playPause, pi);
                    break;
                case PlayerState.PREPARING:
                    remoteViews.setViewVisibility(R.id.playPause, View.GONE);
                    remoteViews.setViewVisibility(R.id.stopPlayback, View.GONE);
                    remoteViews.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
            }
        }

        Intent playerIntent = new Intent(this, LiveAudioService.class);
        playerIntent.setAction(getPackageName() + ACTION_CLOSE);
        PendingIntent pi = PendingIntent.getService(this, 0, playerIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, pi);

        remoteViews.setTextViewText(R.id.audioTitle, (audioSection != null ? audioSection.mLabel : ""));

        mBuilder.setCustomContentView(remoteViews);

        mBuilder.setPriority(priority);
        mBuilder.setCategory(Notification.CATEGORY_PROGRESS);
        mBuilder.setShowWhen(true);

        Intent defaultIntent = new Intent(this, LiveAudioService.class);
        defaultIntent.putExtra("SectionId", audioSection)
                .setAction(getPackageName() + ACTION_OPEN_RADIO_SECTION)
                .putExtra("NotificationId", NOTIFICATION_ID)
                .putExtra("NotificationTag", NOTIFICATION_TAG);
        // The intent carries audioSection as an extra, but the OPEN_RADIO_SECTION branch reads the
        // field instead.
        mBuilder.setContentIntent(PendingIntent.getService(this, 0, defaultIntent, 0));

        Notification notification = mBuilder.build();
        notification.when = Long.MAX_VALUE;
        // remove sound, vibration and lights
        notification.defaults &= Notification.DEFAULT_SOUND;
        // As in the receiver, ANDing with the distinct bits 1, 2 and 4 leaves defaults at zero.
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Starts SectionFrontActivity for audioSection when the visibility count is zero, otherwise
     * switches the current section; a null audioSection throws inside the try and is only printed.
     */
    private void launchAppInRadioSection(Context context) {
        try {
            int visibilityCount = MFFragmentActivity.getVisibilityCount();
            if (visibilityCount == 0) {
                Intent i = new Intent(context, SectionFrontActivity.class);
                i.putExtra("SectionId", audioSection.mSectionId);
                i.putExtra("PushNotification", true);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);
            } else {
                SectionHandler.setCurrentSection(audioSection);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Reads the shared static player, so it returns false once the player has been destroyed.
     */
    public static boolean isPlaying() {
        return (player != null && (player.isPlaying() || player.isLooping()));
    }
}
