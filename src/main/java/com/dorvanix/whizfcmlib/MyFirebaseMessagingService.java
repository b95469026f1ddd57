/*
 * Handles Firebase Cloud Messaging callbacks: a new token subscribes the app to the UPDATE_CONFIG
 * topic and is saved through UserPrefs, a message from that topic calls RemoteConfig.init(), and
 * any other message, if push is enabled, goes with its data payload to PushMessageHandler to build
 * a notification.
 */
package com.dorvanix.whizfcmlib;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Runs on each token refresh, so the topic subscription is requested again for every new
        // token.
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");

        Log.d(TAG, "onNewToken() " + token);

        UserPrefs userPrefs = new UserPrefs(this);
        userPrefs.setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived()");

        if (remoteMessage != null) {
            String topic = remoteMessage.getFrom();
            if (topic != null) {
                // contains() matches a sender such as "/topics/UPDATE_CONFIG", and these messages
                // skip the push-enabled check and notification handling.
                if (topic.contains("UPDATE_CONFIG")) {
                    RemoteConfig.init();
                    return;
                }
            }
        }

        if (!PushMessageHandler.isPushEnabled()) {
            Log.d(TAG, "onMessageReceived() PUSH DISABLED BY USER");
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived(DATA): " + remoteMessage.getData());

            // Exceptions while building the notification are printed and swallowed, so the
            // callback still returns normally.
            try {
                PushMessageHandler.sendNotification(getApplicationContext(), remoteMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Payloads with only a notification part are logged here, and this method posts
            // nothing for them.
            Log.d(TAG, "onMessageReceived(NOTIFICATION) " + remoteMessage.getNotification().getBody());
        }
    }
}
