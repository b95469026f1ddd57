/*
 * Binds a screen to a media browser service and hands it the session's controller. onStart()
 * creates the browser and connects once; on connection a controller is built, the subclass's
 * onConnected() runs, each registered callback is attached and the service's root is subscribed,
 * whose children reach onChildrenLoaded(). onStop() detaches the callbacks and disconnects, but
 * keeps them listed, so the next connection attaches them again.
 */
package com.calvabex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a screen to the audio MediaBrowserService: onStart() connects and subscribes to the
 * service's root, onStop() disconnects. Subclasses hear of the connection and of the loaded
 * children; callbacks given to registerCallback() follow the session's controller.
 */
public class MediaBrowserHelper {
    private static final String TAG = MediaBrowserHelper.class.getSimpleName();

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    /**
     * Kept across connections; each new controller gets them all again in onConnected.
     */
    private final List<MediaControllerCompat.Callback> mCallbacks = new ArrayList<>();

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The controller exists only from here, built on the session token the connected
            // browser gives.
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            // The subclass hook runs before the callbacks are attached and before the subscription
            // is made.
            MediaBrowserHelper.this.onConnected(mMediaController);
            for (MediaControllerCompat.Callback callback : mCallbacks) {
                attach(callback);
            }
            // Subscribing to the root makes the service load its children, which arrive in
            // onChildrenLoaded().
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mSubscriptionCallback);
        }

        @Override
        public void onConnectionFailed() {
            // A failure is only logged; mMediaBrowser stays set, so a later onStart() does not
            // retry until onStop() clears it.
            Log.e(TAG, "onConnectionFailed: " + mServiceClass.getName());
        }
    };

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    };

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void onStart() {
        // A second onStart() without onStop() keeps the existing browser and connection.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass), mConnectionCallback, null);
            mMediaBrowser.connect();
        }
    }

    public void onStop() {
        if (mMediaController != null) {
            for (MediaControllerCompat.Callback callback : mCallbacks) {
                // Callbacks are detached from the old controller but stay in mCallbacks for the
                // next connection.
                mMediaController.unregisterCallback(callback);
            }
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            // also while still connecting, or its onConnected would find no browser
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
    }

    protected void onConnected(MediaControllerCompat mediaController) {
    }

    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    protected MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    /**
     * Null until the service is connected.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            Log.d(TAG, "getTransportControls: not connected");
            return null;
        }
        return mMediaController.getTransportControls();
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        // Null and already listed callbacks are ignored; before connection a callback waits in the
        // list until onConnected attaches it.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
            if (mMediaController != null) {
                attach(callback);
            }
        }
    }

    // The callback also gets the session's present metadata and state at once.
    private void attach(MediaControllerCompat.Callback callback) {
        mMediaController.registerCallback(callback);
        // A session with no metadata or state yet gives the callback nothing at once; it hears of
        // them when they are set.
        if (mMediaController.getMetadata() != null) {
            callback.onMetadataChanged(mMediaController.getMetadata());
        }
        if (mMediaController.getPlaybackState() != null) {
            callback.onPlaybackStateChanged(mMediaController.getPlaybackState());
        }
    }
}
