/*
 * Runs the app's audio playback as a media browser service around one media session. Session
 * commands edit a play queue (mPlaylist with the current index mQueueIndex); onPrepare() turns the
 * current queue item into AudioLibrary metadata held in mPreparedMedia, and onPlay() hands that to
 * the current player adapter. The adapters report back through PlaybackInfoListener: each state
 * goes to the session and to a notification built on a worker thread and shown on the main thread,
 * and ad start and end swap the session's metadata. A fully played ad before a Triton stream swaps
 * in TritonPlayerAdapter, and onPlay() swaps back for other items or a fresh start. A stopped
 * state takes the service out of the foreground and stops it.
 */
package com.calvabex.audio;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audio.notifications.MediaNotificationManager;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.audio.players.TritonPlayerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio player service. Its media session keeps a play queue of AudioLibrary items and plays
 * them through MediaPlayerAdapter (which also plays the preroll ads); a Triton station is handed on
 * to TritonPlayerAdapter. Browsers see AudioLibrary's items under its root. While it plays, the
 * service runs in the foreground with the media notification.
 */
public class AudioService extends MediaBrowserServiceCompat implements PlaybackInfoListener {

    /**
     * Ten seconds, used by rewind, fast forward and the two custom actions.
     */
    private static final long SKIP_MS = 10000;
    /**
     * These strings are the action names that onCustomAction() matches.
     */
    private static final String ACTION_REWIND_10 = "Go back 10 seconds";
    private static final String ACTION_FORWARD_10 = "Skip ahead 10 seconds";

    private MediaSessionCompat mSession;
    /**
     * Starts as a MediaPlayerAdapter; onPlayerChangeRequested() and onPlay() replace it with the
     * other kind, always stopping the old one first.
     */
    private PlayerAdapter mPlayback;
    private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
    /**
     * -1 while the queue is empty; otherwise an index into mPlaylist.
     */
    private int mQueueIndex = -1;
    /**
     * Null means the current queue item must be resolved again by onPrepare() before playing;
     * every change of index or queue clears it.
     */
    private MediaMetadataCompat mPreparedMedia;
    // What the session shows now: the prepared item, or its preroll ad while that plays.
    private MediaMetadataCompat mSessionMetadata;
    /**
     * The latest state a player reported; onPlay() reads it for the Triton swap and
     * showNotification() for dropping late notifications.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    private MediaNotificationManager mMediaNotificationManager;
    /**
     * True from startForegroundService until the next STATE_STOPPED, so the service is started
     * once for each run of playback.
     */
    private boolean mServiceInStartedState = false;
    // The notification loads the item's art, which must not happen on the main thread.
    private final ExecutorService mNotificationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Brings each notification built on the executor back to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "AudioService");
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session token lets MediaBrowserHelper's controllers reach this session.
        setSessionToken(mSession.getSessionToken());
        mMediaNotificationManager = new MediaNotificationManager(this);
        mPlayback = new MediaPlayerAdapter(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's buttons arrive here through MediaButtonReceiver.
        MediaButtonReceiver.handleIntent(mSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service; onDestroy() then stops the player and
        // releases the session.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mPlayback.stop();
        mSession.release();
        // Pending notification builds are dropped, so none is shown after the session is gone.
        mNotificationExecutor.shutdownNow();
        mMediaNotificationManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package or hints.
        return new BrowserRoot(AudioLibrary.getInstance().getRoot(), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every parent id is answered with AudioLibrary's full item list.
        result.sendResult(AudioLibrary.getInstance().getMediaItems());
    }

    private void setSessionMetadata(MediaMetadataCompat metadata) {
        // Kept here because the notification is built from this copy: the prepared item, or the ad
        // while it plays.
        mSessionMetadata = metadata;
        mSession.setMetadata(metadata);
    }

    private static boolean isSameMedia(MediaMetadataCompat a, MediaMetadataCompat b) {
        // Items match on their media URI; when either side is null they never match.
        return a != null && b != null && TextUtils.equals(a.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI),
                b.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * Linear search by media id; -1 when it is not queued.
         */
        private int indexOf(String mediaId) {
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (TextUtils.equals(mPlaylist.get(i).getDescription().getMediaId(), mediaId)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // An item already queued is not queued twice.
            if (indexOf(description.getMediaId()) < 0) {
                // The description's hash code serves as the queue item id.
                mPlaylist.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
                // The first item added to an empty queue becomes the current one.
                if (mQueueIndex < 0) {
                    mQueueIndex = 0;
                }
                mSession.setQueue(mPlaylist);
            }
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // A null description clears the whole queue.
            int index = description == null ? -1 : indexOf(description.getMediaId());
            if (description == null) {
                mPlaylist.clear();
                mQueueIndex = -1;
            } else if (index >= 0) {
                mPlaylist.remove(index);
                // Keeps the index on the same item, or on the last one when the current one fell
                // off the end. Queue A,B,C at index 2: removing A (0 < 2) gives index 1, still C;
                // removing C instead leaves two items, 2 >= 2, so index 1 (B).
                if (index < mQueueIndex || mQueueIndex >= mPlaylist.size()) {
                    mQueueIndex--;
                }
                // When a removal leaves the index below zero with items remaining, the first item
                // becomes current.
                if (mQueueIndex < 0 && !mPlaylist.isEmpty()) {
                    mQueueIndex = 0;
                }
            }
            // Any removal, even of an id that is not queued, discards the prepared item, so the
            // next play resolves it again.
            mPreparedMedia = null;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onPrepare() {
            if (mQueueIndex < 0 || mPlaylist.isEmpty()) {
                return;
            }
            String mediaId = mPlaylist.get(mQueueIndex).getDescription().getMediaId();
            mPreparedMedia = AudioLibrary.getInstance().getMetadata(mediaId);
            // A media id AudioLibrary does not know leaves nothing prepared and the session as it
            // was.
            if (mPreparedMedia == null) {
                return;
            }
            setSessionMetadata(mPreparedMedia);
            // The session is made active here, before any play reaches a player.
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlay() {
            // After onStop() the session is inactive, so the item is resolved again even if one is
            // still held.
            if (mPreparedMedia == null || !mSession.isActive()) {
                onPrepare();
            }
            if (mPreparedMedia == null) {
                return;
            }
            // The Triton player keeps only its own live station; anything else, or a new start
            // after a stop or an error, goes back through MediaPlayerAdapter (and its preroll).
            if (mPlayback instanceof TritonPlayerAdapter && (!isSameMedia(mPlayback.getCurrentMedia(), mPreparedMedia)
                    || mLastState == PlaybackStateCompat.STATE_STOPPED || mLastState == PlaybackStateCompat.STATE_ERROR
                    || mLastState == PlaybackStateCompat.STATE_NONE)) {
                mPlayback.stop();
                mPlayback = new MediaPlayerAdapter(AudioService.this, AudioService.this);
            }
            // The prepared item goes to whichever adapter is current after the swap above.
            mPlayback.playFromMedia(mPreparedMedia);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A media id not queued but known to AudioLibrary is appended and played; one known to
            // neither is ignored.
            int index = indexOf(mediaId);
            MediaMetadataCompat metadata = AudioLibrary.getInstance().getMetadata(mediaId);
            if (index < 0 && metadata != null) {
                onAddQueueItem(metadata.getDescription());
                // onAddQueueItem() appends at the end, so the new item is the last.
                index = mPlaylist.size() - 1;
            }
            if (index < 0) {
                return;
            }
            mQueueIndex = index;
            // Cleared so that onPlay() prepares the newly chosen item, not the one held before.
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onPause() {
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            mPlayback.stop();
            // The inactive session makes the next onPlay() prepare the item again.
            mSession.setActive(false);
        }

        @Override
        public void onSkipToNext() {
            if (mPlaylist.isEmpty()) {
                return;
            }
            // Wraps around: with 3 items, index 2 goes to 0; onSkipToPrevious() takes 0 back to 2.
            mQueueIndex = (mQueueIndex + 1) % mPlaylist.size();
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onSkipToPrevious() {
            if (mPlaylist.isEmpty()) {
                return;
            }
            mQueueIndex = mQueueIndex > 0 ? mQueueIndex - 1 : mPlaylist.size() - 1;
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayback.seekTo(pos);
        }

        @Override
        public void onRewind() {
            // Rewind stops at 0; fast forward is not capped here.
            mPlayback.seekTo(Math.max(0, mPlayback.getProgress() - SKIP_MS));
        }

        @Override
        public void onFastForward() {
            mPlayback.seekTo(mPlayback.getProgress() + SKIP_MS);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (ACTION_REWIND_10.equals(action)) {
                onRewind();
            } else if (ACTION_FORWARD_10.equals(action)) {
                onFastForward();
            }
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            mPlayback.setPlaybackSpeed(speed);
        }
    }

    // PlaybackInfoListener

    @Override
    public void onPlaybackStateChange(PlaybackStateCompat state) {
        // Recorded first, so a notification still being built for an earlier state is dropped when
        // it arrives.
        mLastState = state.getState();
        mSession.setPlaybackState(state);
        if (mLastState == PlaybackStateCompat.STATE_STOPPED) {
            // Only a started service leaves the foreground and stops; the notification is
            // cancelled in either case.
            if (mServiceInStartedState) {
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
            mMediaNotificationManager.getNotificationManager().cancel(MediaNotificationManager.NOTIFICATION_ID);
            return;
        }
        MediaMetadataCompat metadata = mSessionMetadata;
        // No notification is built without metadata or for STATE_NONE.
        if (metadata == null || mLastState == PlaybackStateCompat.STATE_NONE) {
            return;
        }
        mNotificationExecutor.execute(() -> {
            Notification notification = mMediaNotificationManager.getNotification(metadata, state, getSessionToken());
            // The state captured here travels with the notification, so showNotification() can
            // tell whether it is stale.
            mMainHandler.post(() -> showNotification(state.getState(), notification));
        });
    }

    private void showNotification(int state, Notification notification) {
        // A notification built for a state that has passed meanwhile is dropped.
        if (state != mLastState) {
            return;
        }
        // Paused or failed: the service leaves the foreground but keeps the notification shown, so
        // playback can be resumed from it.
        if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_ERROR) {
            stopForeground(false);
            mMediaNotificationManager.getNotificationManager().notify(MediaNotificationManager.NOTIFICATION_ID, notification);
            return;
        }
        // Playing (or about to): the service keeps running when the screens unbind.
        if (!mServiceInStartedState) {
            // Started once per run of playback; mServiceInStartedState stops a second start.
            ContextCompat.startForegroundService(this, new Intent(this, AudioService.class));
            mServiceInStartedState = true;
        }
        // Called on every playing state, so the foreground notification shows the latest state and
        // metadata.
        startForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
    }

    @Override
    public void onPlaybackCompleted() {
        // The end of an item is handled as a stop.
        mPlayback.stop();
    }

    @Override
    public void onAdPlaybackStarted(MediaMetadataCompat adMetadata) {
        // While the ad plays, the session and the notification show the ad.
        setSessionMetadata(adMetadata);
    }

    @Override
    public void onAdPlaybackCompleted(MediaMetadataCompat contentMetadata, boolean fullyPlayed) {
        // A null content item leaves the ad's metadata in place.
        if (contentMetadata != null) {
            setSessionMetadata(contentMetadata);
        }
        // The Triton player takes over only after an ad that played fully, and only for an item
        // with a mount.
        if (fullyPlayed && isTritonStream()) {
            onPlayerChangeRequested();
        }
    }

    @Override
    public boolean isTritonStream() {
        // An item counts as a Triton stream when its mount value is not empty.
        return mPreparedMedia != null && !TextUtils.isEmpty(mPreparedMedia.getString(AudioLibrary.KEY_MOUNT));
    }

    @Override
    public void onPlayerChangeRequested() {
        // Does nothing when Triton already plays or nothing is prepared, so a repeated request
        // does not restart the stream.
        if (mPlayback instanceof TritonPlayerAdapter || mPreparedMedia == null) {
            return;
        }
        mPlayback.stop();
        mPlayback = new TritonPlayerAdapter(this, this);
        mPlayback.playFromMedia(mPreparedMedia);
    }

    @Override
    public void onMetadataReceived(Bundle metadata) {
        // Cue points carry nothing the session shows: the station's own metadata stays.
    }
}
