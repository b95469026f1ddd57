/*
 * Keeps two static maps keyed by session token: the Session shadows, and the controller callbacks
 * each paired with a handler. Controllers and sessions meet through these maps. A Session shadow
 * registers itself in any of its setters and posts each metadata, state or queue change to the
 * callbacks registered for its token. Controller reads values back from the map and forwards
 * sendCommand, and Controls turns each transport call into a post of the matching session
 * callback. A session's callback must be set before commands arrive, as they run on its handler;
 * the Resetter empties both maps.
 */
package com.calvabex.audio;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper. Robolectric has no media session service, so a controller's commands never reach
 * its session; these shadows hand them over in-process, on the session's handler, as the system
 * would. The session's metadata, playback state and play queue go back to its controllers, read
 * by their getters and sent to their callbacks on the callbacks' handlers.
 */
public class InProcessMediaSessions {
    /**
     * Each setter puts the shadow back under its token, so the entry exists as soon as any setter
     * has run.
     */
    private static final Map<MediaSession.Token, Session> sessions = new HashMap<>();
    /**
     * LinkedHashMap keeps the callbacks in registration order, and updates are posted in that
     * order.
     */
    private static final Map<MediaSession.Token, Map<MediaController.Callback, Handler>> callbacks = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * The framework session this shadow belongs to, used for its token.
         */
        @RealObject MediaSession session;
        /**
         * The values below are the latest ones set on the session; the Controller getters read
         * them back.
         */
        int flags;
        MediaSession.Callback callback;
        Handler handler;
        MediaMetadata metadata;
        PlaybackState state;
        List<MediaSession.QueueItem> queue;

        @Implementation
        protected void setFlags(int flags) {
            this.flags = flags;
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // A null handler falls back to the calling thread's looper.
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            sessions.put(session.getSessionToken(), this);
            // Controllers learn of the change only when their handlers run the post, never within
            // this call.
            toControllers(callback -> callback.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
            sessions.put(session.getSessionToken(), this);
            toControllers(callback -> callback.onPlaybackStateChanged(state));
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            this.queue = queue;
            sessions.put(session.getSessionToken(), this);
            toControllers(callback -> callback.onQueueChanged(queue));
        }

        /**
         * Each callback gets its own post on the handler it was registered with; with no callbacks
         * for the token, nothing is posted.
         */
        private void toControllers(Consumer<MediaController.Callback> update) {
            Map<MediaController.Callback, Handler> registered = callbacks.get(session.getSessionToken());
            if (registered != null) {
                // Iterates over a copy of the entries, so the registry can change while the posts
                // are handed out.
                for (Map.Entry<MediaController.Callback, Handler> entry : new ArrayList<>(registered.entrySet())) {
                    entry.getValue().post(() -> update.accept(entry.getKey()));
                }
            }
        }

        /**
         * Robolectric calls this between tests, so no session or callback carries over into the
         * next test.
         */
        @Resetter
        public static void reset() {
            sessions.clear();
            callbacks.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected long getFlags() {
            // Requires a registered session for this token; the other getters return null when
            // there is none.
            return sessions.get(controller.getSessionToken()).flags;
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            Session s = sessions.get(controller.getSessionToken());
            // A controller whose session has not yet set anything sees null.
            return s == null ? null : s.metadata;
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            Session s = sessions.get(controller.getSessionToken());
            return s == null ? null : s.state;
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            Session s = sessions.get(controller.getSessionToken());
            return s == null ? null : s.queue;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // The super call keeps Robolectric's own record of the callback; the registry entry is
            // what session updates are posted through.
            super.registerCallback(callback, handler);
            callbacks.computeIfAbsent(controller.getSessionToken(), token -> new LinkedHashMap<>())
                    .put(callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            super.unregisterCallback(callback);
            Map<MediaController.Callback, Handler> registered = callbacks.get(controller.getSessionToken());
            if (registered != null) {
                // Removing a callback that is not registered changes nothing.
                registered.remove(callback);
            }
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            Session s = sessions.get(controller.getSessionToken());
            // Commands run on the session's handler, so they reach the session only when that
            // looper is idled.
            s.handler.post(() -> s.callback.onCommand(command, args, cb));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls controls;

        /**
         * Every transport call goes through here: it finds the session by the controller's token
         * and posts the command to the session's handler.
         */
        private void post(Consumer<MediaSession.Callback> command) {
            // The transport controls hold no token of their own, so the enclosing MediaController
            // is read reflectively from the field that refers to it.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            Session s = sessions.get(controller.getSessionToken());
            s.handler.post(() -> command.accept(s.callback));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            post(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void play() {
            post(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            post(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            post(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            post(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void fastForward() {
            post(MediaSession.Callback::onFastForward);
        }

        @Implementation
        protected void rewind() {
            post(MediaSession.Callback::onRewind);
        }

        @Implementation
        protected void stop() {
            post(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void seekTo(long pos) {
            post(callback -> callback.onSeekTo(pos));
        }

        /**
         * Only applied from Android Q on, where the framework has setPlaybackSpeed.
         */
        @Implementation(minSdk = android.os.Build.VERSION_CODES.Q)
        protected void setPlaybackSpeed(float speed) {
            post(callback -> callback.onSetPlaybackSpeed(speed));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            post(callback -> callback.onCustomAction(action, args));
        }
    }
}
