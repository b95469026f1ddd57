package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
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
import com.calvabex.utils.Utils;

import java.io.IOException;

/**
 * Back-ground audio player service
 * This service continues to play audio even when the app is going-off-the-screen.
 */

public class AudioService extends Service
            implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnErrorListener
{
    /**
     * Static, so isActive() and isPlaying() can query it without a bound instance. Only one player
     * exists per process, and destroyPlayer() clears it for every caller.
     */
    private static MediaPlayer player;
    /**
     * Listeners receive these values through onPlayerStateChanged(). createNotification() picks
     * its buttons from them, and any other value leaves the play/pause button without an action.
     */
    private static final int PLAYER_STATE_STOPPED = 1;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_PAUSED  = 4;
    private static final int PLAYER_STATE_COMPLETED = 5;
    private static final int PLAYER_STATE_ERROR = 6;
    private static final int PLAYER_STATE_BUSY = 2;
    /**
     * Public callers pass these to sendPlayerCommand(). An unknown command maps to an empty action
     * suffix, which onStartCommand() ignores.
     */
    private static final int COMMAND_PLAY_AUDIO = 1;
    private static final int COMMAND_PAUSE_AUDIO = 2;
    private static final int COMMAND_STOP_AUDIO = 3;
    private static final int COMMAND_REWIND_AUDIO = 4;
    private static final int COMMAND_FORWARD_AUDIO = 5;
    private static final int COMMAND_SEEK_AUDIO = 6;

    private final IBinder audioBind = new AudioBinder();

    private int sectionId = 0;
    private String audioUrl = null;
    private String audioTitle = null;
    private String segmentTitle = null;

    /**
     * Each suffix is appended to the package name to form the intent action. onStartCommand()
     * strips the package name again before matching.
     */
    private static final String ACTION_PLAY_AUDIO = ".ACTION_PLAY_AUDIO";
    private static final String ACTION_PAUSE_AUDIO = ".ACTION_PAUSE_AUDIO";
    private static final String ACTION_STOP_AUDIO = ".ACTION_STOP_AUDIO";
    private static final String ACTION_OPEN_AUDIO_SECTION = ".ACTION_OPEN_AUDIO_SECTION";
    private static final String ACTION_REWIND_AUDIO = ".ACTION_REWIND_AUDIO";
    private static final String ACTION_FORWARD_AUDIO = ".ACTION_FORWARD_AUDIO";
    private static final String ACTION_SEEK_AUDIO = ".ACTION_SEEK_AUDIO";

    private boolean isPausedByUser = false;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    // Notification id being used when this service runs in foreground
    private static final int NOTIFICATION_ID = 2020;

    private Context clientFragmentContext;

    public interface AudioPlayerUpdatesListener{
        void onAudioLengthReceived(int length);
        void onPlayerStateChanged(int state);
        void onPlaybackComplete();
    }

    private AudioPlayerUpdatesListener playerUpdatesListener;

    private int playerState = PLAYER_STATE_STOPPED;

    public AudioService()
    {
        Log.d("AudioService", "constructor");
    }

    public static void createNotificationChannel(Context context)
    {
        // Create the Notification Channel if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Utils.logPush("AudioService.createNotificationChannel()");
            NotificationManager notificationManager =
                        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            String notificationChannelID =
                context.getString(R.string.notificationChannelAudioPlayer);
            NotificationChannel channel =
                    new NotificationChannel(notificationChannelID, notificationChannelID,
                                NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("Channel: " + notificationChannelID); // Channel description
            // Configure the channel's initial settings
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void sendPlayerCommand(Context context, int command){
        sendPlayerCommand(context, command, 0);
    }


    /**
     * A positive paramInt is sent as the "SEEKTO" extra, in seconds. Zero or a negative value is
     * not sent, so the service reads the default 0 and seekTo() goes to the start.
     */
    public static void sendPlayerCommand(Context context, int command, int paramInt){
        String actionType = "";
        switch(command){
            case COMMAND_PLAY_AUDIO:
                actionType = ACTION_PLAY_AUDIO;
                break;
            case COMMAND_PAUSE_AUDIO:
                actionType = ACTION_PAUSE_AUDIO;
                break;
            case COMMAND_STOP_AUDIO:
                actionType = ACTION_STOP_AUDIO;
                break;
            case COMMAND_REWIND_AUDIO:
                actionType = ACTION_REWIND_AUDIO;
                break;
            case COMMAND_FORWARD_AUDIO:
                actionType = ACTION_FORWARD_AUDIO;
                break;
            case COMMAND_SEEK_AUDIO:
                actionType = ACTION_SEEK_AUDIO;
                break;
        }

        Log.d("AudioService", "sendPlayerCommand(" + actionType + ")");
        Intent intent = new Intent(context, AudioService.class);
        if(paramInt > 0)
            intent.putExtra("SEEKTO", paramInt);

        // The package name is prefixed so that the action strings are unique to this app.
        intent.setAction(context.getPackageName() + actionType);
        context.startService(intent);
    }

    public void setClientContext(Context context)
    {
        clientFragmentContext = context;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("AudioService", "onStartCommand()");
        if(intent == null)
            Log.d("AudioService", "onStartCommand() intent is null... something wrong!");
        else{
            String action = intent.getAction();

            if(!TextUtils.isEmpty(action)) {
                // Strip the package name prefix to get the bare action type
                action = action.replace(getPackageName(), "");
                Log.d("AudioService", "onStartCommand() - " + action);

                switch (action) {
                    case ACTION_PLAY_AUDIO:
                        // If a player exists and is paused, it is started from its current
                        // position. Otherwise play() prepares the stream from the beginning.
                        resume();  // Either resume from a paused position or play from start
                        break;

                    case ACTION_PAUSE_AUDIO:
                        pause();
                        break;

                    case ACTION_STOP_AUDIO:
                        stopPlayback();  // Stop playback of the current audio stream, if any.
                        break;

                    case ACTION_OPEN_AUDIO_SECTION:
                        launchAppInAudioSection(this);
                        break;

                    case ACTION_REWIND_AUDIO:
                        rewind(getApplicationContext());
                        break;

                    case ACTION_FORWARD_AUDIO:
                        forward(getApplicationContext());
                        break;

                    case ACTION_SEEK_AUDIO:
                        int seekTo = intent.getIntExtra("SEEKTO", 0);
                        seekTo(getApplicationContext(), seekTo);
                        break;

                }
            }
        }

        // Returns the default restart behaviour of Service for these start requests.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Log.d("AudioService", "onDestory()");
        try {
            // Releasing a player that is in a bad state can throw IllegalStateException. It is
            // caught here so that super.onDestroy() still runs.
            destroyPlayer();
        }
        catch(IllegalStateException e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    // Clients bind to get this service instance
    @Override
    public IBinder onBind(Intent intent)
    {
        return audioBind;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d("AudioService", "onUnbind()");
        // Unbinding releases the player even when playback was started through commands. Returning
        // false means onRebind() is not called when a client binds again.
        destroyPlayer();
        stopForeground(true); // true = remove the notification
        return false; // if you return true then re-bind is needed if client-bound again
    }

    private void destroyPlayer()
    {
        Log.d("AudioService", "destroyPlayer()");
        if(player != null) {
            // stop() is called only while the player is playing. release() follows in every case.
            if(player.isPlaying()){
                player.stop();
            }
            player.release();
            player = null;
            // The state is reset because the next play() builds a fresh player through
            // initPlayer().
            playerState = PLAYER_STATE_STOPPED;

            // Let others play if they need the SPEAKER.
            abandonAudioFocus();
        }

    }

    private void abandonAudioFocus()
    {
        // Focus was never requested, or was already abandoned, when the listener is null. This
        // makes repeated calls harmless.
        if(afChangeListener != null)
        {
            AudioManager audioManager = (AudioManager)
                    MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
            {
                audioManager.abandonAudioFocus(afChangeListener);
            }

            // Clearing the listener makes the next getAudioFocus() create a new listener and
            // request focus again.
            afChangeListener = null;
        }
    }

    // For MediaPlayer
    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        Log.d("AudioService", "onPrepared()");
        if(player != null)
        {
            // Playback starts as soon as preparation finishes; there is no separate user start
            // step after prepareAsync().
            player.start();
            playerState = PLAYER_STATE_PLAYING;

            // Get the audio length in seconds
            int length = player.getDuration()/1000;
            if (playerUpdatesListener != null)
                playerUpdatesListener.onAudioLengthReceived(length);

            sendPlayerStateChangedCallback();
        }

    }

    private void sendPlayerStateChangedCallback()
    {
        Log.d("AudioService", "sendPlayerStateChangedCallback()");
        // A completed state skips startForeground so that stopPlayback() can then remove the
        // notification. Every other state keeps the service in the foreground with a refreshed
        // notification.
        if(playerState != PLAYER_STATE_COMPLETED) {
            startForeground(NOTIFICATION_ID, createNotification());  // Run in foreground
        }

        if(playerUpdatesListener != null)
            playerUpdatesListener.onPlayerStateChanged(playerState);
    }

    private Notification createNotification()
    {
        Log.d("AudioService", "createNotification()");
        Notification.Builder builder = new Notification.Builder(this);
        builder.setGroup(getPackageName());
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        builder.setContentTitle(getResources().getString(R.string.appName));
        builder.setContentText(TextUtils.isEmpty(audioTitle) ? "" : audioTitle);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);  // For showing in lock-screen

        // Set the Android channel from our channel creation method
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            builder.setChannelId(
                    getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews notificationView = new RemoteViews(getPackageName(),
                R.layout.notif_audio_player);

        // By default, do NOT show the Buffering progress indicator.
        // Later we enable it if needed.
        notificationView.setViewVisibility(R.id.busyIcon, View.GONE);
        // All PLAYER_STATE_ values are positive, so the switch always runs. STOPPED has no case
        // and keeps the layout's default play/pause button.
        if(playerState > 0)
        {
            Utils.log("createNotification(): " + playerState);

            Intent intent = new Intent(this, AudioService.class);
            PendingIntent pendingIntent;
            switch (playerState) {
                // Either COMPLETED or ERROR
                case PLAYER_STATE_COMPLETED:
                case PLAYER_STATE_ERROR: {
                    // Create a new pending intent
                    intent.setAction(getPackageName() + ACTION_PLAY_AUDIO);
                    // Request code 0 and flags 0 are shared by all service PendingIntents here.
                    // Because the intents differ by action, each button keeps its own target.
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);

                    notificationView.setImageViewResource(R.id.playPause,
                            R.drawable.play);
                    notificationView.setOnClickPendingIntent(R.id.playPause,
                            pendingIntent);
                    break;
                }
                case PLAYER_STATE_PLAYING:
                {
                    notificationView.setViewVisibility(R.id.playPause, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.stopPlayback,
                                                                View.VISIBLE);
                    // Create a new pending intent
                    intent.setAction(getPackageName() + ACTION_PAUSE_AUDIO);
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);

                    // Show the pause button
                    notificationView.setImageViewResource(R.id.playPause,
                            R.drawable.pause);
                    notificationView.setOnClickPendingIntent(R.id.playPause,
                            pendingIntent);
                    break;
                }

                case PLAYER_STATE_BUSY:
                    // Hide the playPause and stopPlayback icons.
                    notificationView.setViewVisibility(R.id.playPause, View.GONE);
                    notificationView.setViewVisibility(R.id.stopPlayback,
                                                                View.GONE);

                    // Show the busy progress-bar icon
                    notificationView.setViewVisibility(R.id.busyIcon,
                                                            View.VISIBLE);
                    break;

                case PLAYER_STATE_PAUSED:
                {
                    // Create a new pending intent to Resume
                    intent.setAction(getPackageName() + ACTION_PLAY_AUDIO);
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);

                    // Show the play button
                    notificationView.setImageViewResource(R.id.playPause,
                            R.drawable.play);
                    notificationView.setOnClickPendingIntent(R.id.playPause,
                            pendingIntent);
                    break;
                }
            }
        }

        // Set the intent to stop playing altogether and terminate the foreground service
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(getPackageName() + ACTION_STOP_AUDIO);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                intent, 0);

        notificationView.setOnClickPendingIntent(R.id.stopPlayback,
                pendingIntent);

        // Set the title of the audio stream
        notificationView.setTextViewText(R.id.audioTitle,
                (null != audioTitle ? audioTitle : ""));

        // Set the text-view for segment title
        if(TextUtils.isEmpty(segmentTitle)){
            notificationView.setViewVisibility(R.id.segmentTitle,
                    View.GONE);
        }
        else{
            notificationView.setViewVisibility(R.id.segmentTitle,
                    View.VISIBLE);
            notificationView.setTextViewText(R.id.segmentTitle,
                    segmentTitle);
        }

        builder.setCustomContentView(notificationView);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(true);

        // Add the pending intent so that when the notification is tapped,
        // the user goes back to the app
        Intent appIntent = new Intent(this, AudioService.class);
        // Tapping the notification routes through the service with ACTION_OPEN_AUDIO_SECTION
        // rather than opening an activity directly.
        appIntent.putExtra("SectionId", sectionId).
                setAction(getPackageName() + ACTION_OPEN_AUDIO_SECTION);

        builder.setContentIntent(
                PendingIntent.getService(this, 0, appIntent, 0));

        Notification notification = builder.build();
        // Try to keep the Audio notification at the TOP of the
        // Notification Drawer list
        notification.when = Long.MAX_VALUE;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Log.d("AudioService", "onCompletion()");
        // onPlaybackComplete() is sent before the state-changed callback. The state is already
        // COMPLETED when either one runs.
        playerState = PLAYER_STATE_COMPLETED;
        if (playerUpdatesListener != null)
           playerUpdatesListener.onPlaybackComplete();

        sendPlayerStateChangedCallback();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        Log.d("AudioService", "onError(" + what + ", " + extra + ")");
        playerState = PLAYER_STATE_ERROR;
        sendPlayerStateChangedCallback();
        // Returning false makes MediaPlayer also call onCompletion(), so the final state becomes
        // COMPLETED.
        return false;
    }

    // Stops playback of the current audio stream, if there was any.
    private void stopPlayback()
    {
        if(player == null)
            return;

        Log.d("AudioService", "stopPlayback()");
        try {
            // The COMPLETED callback goes out before destroyPlayer(), so listeners are notified
            // while the player still exists. It also avoids a new startForeground call before
            // stopForeground(true).
            playerState = PLAYER_STATE_COMPLETED;
            sendPlayerStateChangedCallback();

            destroyPlayer();
            stopForeground(true); // true = remove the notification
        }
        catch(IllegalStateException e){
            e.printStackTrace();
        }
    }

    private void initPlayer()
    {
        Log.d("AudioService", "initPlayer()");
        try {
            // With no URL set, the player stays null, and play() then returns without playing.
            if(audioUrl == null)
                return;

            player = new MediaPlayer();
            playerState = PLAYER_STATE_STOPPED;

            // reset() puts the new player in the Idle state that setDataSource() requires.
            player.reset();

            player.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);

            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());

            // OnPrepared is called when the player is ready to play the stream
            player.setOnPreparedListener(this);

            // OnCompletion is called when the stream has ended
            player.setOnCompletionListener(this);

            // OnError is called if the player encounters any error
            player.setOnErrorListener(this);

            try
            {
                // If the data source fails with IOException, the player is released, and play()
                // then returns without preparing it.
                player.setDataSource(audioUrl);
            }
            catch (IOException e){
                e.printStackTrace();
                destroyPlayer();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setAudioPlayerUpdatesListener(AudioPlayerUpdatesListener listener)
    {
        playerUpdatesListener = listener;
    }

    /**
     * bylineTitle is accepted but not stored. The new URL takes effect only when a new player is
     * created, after the current one is destroyed.
     */
    public void setAudioStream(String audioUrl, String audioTitle,
                                String segmentTitle, String bylineTitle)
    {
        Log.d("AudioService", "setAudioStream()");
        this.audioUrl = audioUrl;
        this.audioTitle = audioTitle;
        this.segmentTitle = segmentTitle;
    }

        private boolean isNetworkConnected(Context context)
    {
        boolean conn = NetworkHelper.isNetworkConnected(context, false);

        // Network is not connected - Show a Toast
        if(!conn)
            showToast(context, context.getString(R.string.err_no_connection));

        return conn;
    }

        private void showToast(Context context, String msg)
    {
        // Post the Toast to the main thread
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, msg,
                    Toast.LENGTH_SHORT).show());
    }

    private void play()
    {
        Log.d("AudioService", "play()");
        if (player == null)
            initPlayer();
        if (player == null)
            return;

        // Make sure the audio is cached or we have the network connectivity needed to play the stream.
        // We won't check if the user actually pressed the Pause button before starting to play.
        // So assume this as user-play command.
        if(isAvailableOffline() || isNetworkConnected(this)){
            isPausedByUser = false;
            getAudioFocus();

            // Preparation is asynchronous, so the state is BUSY until onPrepared() switches it to
            // PLAYING.
            player.prepareAsync();
            playerState = PLAYER_STATE_BUSY;
            sendPlayerStateChangedCallback();

            // Live audio is closed so the two services do not play at the same time.
            LiveAudioService.closeAudio(getApplicationContext()); // Close live audio playback
        }
    }

    // Pause the player
    private void pause()
    {
        Log.d("AudioService", "pause()");
        if(player != null && player.isPlaying())
        {
            player.pause();
            // This flag marks the pause as the user's, and focus regain then does not resume
            // playback. A transient focus loss clears it again after calling this method.
            isPausedByUser = true;
            playerState = PLAYER_STATE_PAUSED;
            sendPlayerStateChangedCallback();
        }
    }

    public static boolean isActive(){
        return (player != null);
    }

    private void resume()
    {
        Log.d("AudioService", "resume()");
        // Only a paused player is started from its position. Any other player that is not
        // playing (unprepared, completed or errored) is released and prepared again.
        if(player != null && !player.isPlaying() && playerState == PLAYER_STATE_PAUSED)
        {
            Log.d("AudioService", "resume() calling player.start()");
            player.start();
            isPausedByUser = false;
            playerState = PLAYER_STATE_PLAYING;
            sendPlayerStateChangedCallback();
        }
        else{ // We need to start playing from the beginning
            if(player != null && !player.isPlaying())
                destroyPlayer();
            play();
        }
    }

    // Returns the current playback position in seconds.
    public int getCurrentPosition()
    {
        int position = 0;
        if(player != null)
        {
            try{
                position = player.getCurrentPosition()/1000;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return position;
    }

    private void getAudioFocus()
    {
        // The listener is reused while it exists, so repeated play() calls request focus with the
        // same listener.
        if (afChangeListener == null)
        {
            afChangeListener = new AudioManager.OnAudioFocusChangeListener()
            {
                public void onAudioFocusChange(int focusChange)
                {
                    // On a transient loss pause playback; on gain resume it
                    // unless the user paused it.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    {
                        Utils.log("getAudioFocus()", "loss transient");
                        if (player != null && player.isPlaying()) {
                            pause();
                            isPausedByUser = false;  // focus regain resumes this pause
                        }
                    }
                    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                    {
                        Utils.log("getAudioFocus()", "gain");
                        if(!isPausedByUser)
                           resume();
                    }
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    {
                        // Lost focus for an unbounded amount of time.  Pause playback and
                        // give up the focus
                        pause();
                        abandonAudioFocus();
                        Utils.log("getAudioFocus()", "lost");
                    }
                }
            };
        }

        // Request audio focus for playback
        AudioManager audioManager = (AudioManager)
                MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            // The result is only logged; playback proceeds whether focus is granted or not.
            int result = audioManager.requestAudioFocus(afChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            Utils.log("requestAudioFocus() result: " + result);
        }
    }

    private void launchAppInAudioSection(final Context context)
    {
        Log.d("AudioService", "launchAppInAudioSection()");
        try
        {
            // A count of 0 means no MFFragmentActivity is visible, so the section front is
            // started. Otherwise the visible activity is switched to the audio's section.
            int visibilityCount = MFFragmentActivity.getVisibilityCount();
            if(visibilityCount == 0)
            {
                // Open the audio's section if no activity is visible
                Context destContext = (null != clientFragmentContext) ? clientFragmentContext : context;
                Intent i = new Intent(destContext, SectionFrontActivity.class);
                i.putExtra("SectionId", sectionId);
                i.putExtra("PushNotification", true);
                // A non-activity context requires FLAG_ACTIVITY_NEW_TASK to start an activity.
                if (null == clientFragmentContext) {  // The app is not running
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP); // Start from a new task
                } else {  // If a fragment is launching this activity, then switch to the TOP activity of this task
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                destContext.startActivity(i);
            }
            else{ // At least 1 instance of the activity is still running
                // Bring this section on the TOP
                SectionHandler.setCurrentSection(sectionId);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        Log.d("AudioService", "onSeekComplete()");
        if(player != null)
        {
            playerState = PLAYER_STATE_PLAYING;
            sendPlayerStateChangedCallback();
        }
    }

    public static boolean isPlaying(){
        // A looping player also counts as playing, even while it is paused.
        return (player != null && (player.isPlaying() || player.isLooping()));
    }

    private void rewind(final Context context)
    {
        Log.d("AudioService", "rewind()");
        if(player != null)
        {
            // If the audio is already cached no need to check network connectivity
            if(isAvailableOffline())
            {
                int curPosition = player.getCurrentPosition();
                // Moves back 10 seconds (10000 ms). From 4000 ms this asks for -6000, and the
                // handling of that value is left to MediaPlayer.
                player.seekTo(curPosition - 10000);
            }
            else if(NetworkHelper.isNetworkConnected(context, false)) {
                int curPosition = player.getCurrentPosition();
                player.seekTo(curPosition - 10000);
            }
        }
    }

    private void forward(final Context context)
    {
        Log.d("AudioService", "forward()");
        if(player != null)
        {
            // If the audio is already cached no need to check network connectivity
            if(isAvailableOffline())
            {
                int curPosition = player.getCurrentPosition();
                // Moves forward 10 seconds; going past the end is left to MediaPlayer.
                player.seekTo(curPosition + 10000);
            }
            else if(NetworkHelper.isNetworkConnected(context, false)) {
                int curPosition = player.getCurrentPosition();
                player.seekTo(curPosition + 10000);
            }
        }
    }

    public void seekTo(final Context context, final int paramInt)
    {
        Log.d("AudioService", "seekTo()");
        if(player != null)
        {
            // If the audio is already cached no need to check network connectivity
            if(isAvailableOffline()) {
                // paramInt is in seconds, for example 90 → 90000 ms. The product overflows int
                // above about 2147483 seconds.
                player.seekTo(paramInt * 1000);
            }
            else if(NetworkHelper.isNetworkConnected(context, false)) {
                player.seekTo(paramInt * 1000);
            }
           // The callback is sent even when no seek happened because the network was down.
           sendPlayerStateChangedCallback();
        }
    }

    private boolean isAvailableOffline()
    {
        boolean isAvailable = false;
        // Check if this content (e.g. Audio stream) URL is inside the app's files directory.
        // In case we are in offline and we already have the relevant audio file stored inside the
        // app, then play it right away
        if (!TextUtils.isEmpty(audioUrl))
        {
            // The URL counts as offline when it contains the app's files directory path anywhere
            // within it.
            isAvailable = audioUrl.contains(MFApp.getContext().getFilesDir().getPath());
        }

        return isAvailable;
    }

    public class AudioBinder extends Binder {
        public AudioService getService() {
            // Return this instance of AudioService so clients can call public methods
            return AudioService.this;
        }
    }

}
