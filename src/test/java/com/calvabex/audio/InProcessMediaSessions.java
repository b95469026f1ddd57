package com.calvabex.audio;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.Map;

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
 * would.
 */
public class InProcessMediaSessions {
    private static final Map<MediaSession.Token, Session> sessions = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession session;
        int flags;
        MediaSession.Callback callback;
        Handler handler;

        @Implementation
        protected void setFlags(int flags) {
            this.flags = flags;
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
            sessions.put(session.getSessionToken(), this);
        }

        @Resetter
        public static void reset() {
            sessions.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected long getFlags() {
            return sessions.get(controller.getSessionToken()).flags;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            Session s = sessions.get(controller.getSessionToken());
            s.handler.post(() -> s.callback.onCommand(command, args, cb));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls controls;

        private void post(java.util.function.Consumer<MediaSession.Callback> command) {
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
    }
}
