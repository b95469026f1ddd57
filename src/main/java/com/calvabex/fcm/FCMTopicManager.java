/*
 * Keeps Firebase Cloud Messaging topic subscriptions in step with a JSON topic list, and creates
 * the app's Android notification channels. A topic list is a JSON array of objects with "tag" and
 * "name", plus either a "default" string from the push config or "defaultSelected"/"userSelected"
 * booleans from saved user prefs. getPushTopicList reads the saved prefs first and falls back to
 * the config's "tags" array, while saveUserPushTopicPrefs and processNewTopics write the prefs
 * back. The topic methods other than processNewTopics return early unless Utils.shallUseWhizFCM is
 * true. Every topic change goes through subscribeToTopic or unsubscribeFromTopic, which start
 * asynchronous Firebase tasks and log the outcome and an analytics event.
 */
package com.calvabex.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMTopicManager {
    private static final String TAG = "FCMTopicManager";

    /**
     * One entry of a topic list, with the tag used as the FCM topic, a display name and the two
     * selection flags.
     */
    public static class Topic {
        public String displayName;
        public String topicName;
        /**
         * defaultSelected is the config's initial choice, and userSelected is the choice that
         * decides whether the topic is subscribed.
         */
        public boolean defaultSelected;
        public boolean userSelected;

        /**
         * Accepts both list formats, and "default" wins if both are present. An object with
         * neither key leaves both flags false, and a null object leaves the names null.
         */
        Topic(JSONObject jsonObject) {
            if (jsonObject != null) {
                displayName = jsonObject.optString("name", "");
                topicName = jsonObject.optString("tag", "");
                if (jsonObject.has("default")) {
                    // Only the exact string "1" counts, so "default":"1" gives true for both
                    // flags, while "0", a missing value or a JSON boolean true (read as "true")
                    // gives false.
                    defaultSelected = jsonObject.optString("default", "0").equals("1");
                    userSelected = defaultSelected;
                }
                else if (jsonObject.has("userSelected")) {
                    defaultSelected = jsonObject.optBoolean("defaultSelected");
                    userSelected = jsonObject.optBoolean("userSelected");
                }
            }
        }

        /**
         * Field-by-field copy of the four fields, and it throws if topic is null.
         */
        public Topic(Topic topic) {
            displayName = topic.displayName;
            topicName = topic.topicName;
            defaultSelected = topic.defaultSelected;
            userSelected = topic.userSelected;
        }

        /**
         * Returns topic object in JSON format. This is used for storing selected topic preferences in shared pref.
         */
        public JSONObject toJson() {
            // The saved format writes booleans under "defaultSelected"/"userSelected" and no
            // "default", so reading it back through Topic(JSONObject) takes the second branch and
            // keeps the user's choice.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("name", displayName);
                jsonObject.put("tag", topicName);
                jsonObject.put("defaultSelected", defaultSelected);
                jsonObject.put("userSelected", userSelected);
                return jsonObject;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

    }

    // ----------------------------------------------------------

    private static void subscribeToTopics(JSONArray jsonArray) {
        // Subscribes or unsubscribes each entry by its userSelected flag, which for config entries
        // equals the "default" flag. The per-entry try lets a malformed entry be skipped without
        // stopping the rest. A null or empty array does nothing.
        if (jsonArray != null) {
            int len = jsonArray.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Topic topic = new Topic(jsonObject);
                        if (topic.userSelected)
                        {
                            subscribeToTopic(topic.topicName);
                        }
                        else {
                            unsubscribeFromTopic(topic.topicName);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Used to save user prefs.
     */
    public static void saveUserPushTopicPrefs(List<Topic> list) {
        if (!Utils.shallUseWhizFCM(MFApp.getContext())) {
            return;
        }

        // A null or empty list returns without touching subscriptions or the saved prefs, so this
        // cannot be used to clear the saved selection.
        if (list != null) {
            int len = list.size();
            if (len > 0) {
                JSONArray jaResult = new JSONArray();

                for (int i = 0; i < len; i++) {
                    try {
                        Topic topic = list.get(i);
                        // The whole list is stored in the saved-prefs format, including unselected
                        // topics, so later reads keep every entry's flags.
                        jaResult.put(topic.toJson());

                        Utils.log(topic.displayName + ": " + topic.userSelected);

                        if (topic.userSelected) {
                            subscribeToTopic(topic.topicName);
                        }
                        else {
                            unsubscribeFromTopic(topic.topicName);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The array is written after the loop even when some entries threw, so any entry
                // that failed before being added is dropped from the saved list.
                UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
                userPrefs.setNotificationTopicsUserPrefs(jaResult);
            }
        }
    }

    /**
     * When the Whiz path is off, the change is only broadcast. Otherwise the enabled flag is
     * stored and the topic subscriptions follow it.
     */
    public static void enablePush(boolean enabled) {
        if (!Utils.shallUseWhizFCM(MFApp.getContext())) {
            Utils.sendPushEnabledBroadcast(enabled);
            return;
        }

        WhizFCMInterface.setPushEnabled(MFApp.getContext(), enabled);

        // Can be null (no topics anywhere, or a JSON error), which the null checks below treat as
        // an empty list.
        List<Topic> list = getPushTopicList();

        if (enabled) {
            // "all" and "all_android" are subscribed whenever push is on, whatever the saved topic
            // selection.
            subscribeToTopic("all");
            subscribeToTopic("all_android");

            if (list != null && list.size() > 0) {
                for (Topic topic : list) {
                    if (topic.userSelected) {
                        subscribeToTopic(topic.topicName);
                    }
                }
            }
        }
        else {
            unsubscribeFromTopic("all");
            unsubscribeFromTopic("all_android");

            if (list != null && list.size() > 0) {
                for (Topic topic : list) {
                    // Every listed topic is dropped regardless of userSelected, but the saved
                    // prefs are left unchanged, so a later enablePush(true) resubscribes the same
                    // selected set.
                    unsubscribeFromTopic(topic.topicName);
                }
            }



        }

    }



    /**
     * Drops only the listed topics. It leaves "all", "all_android", the enabled flag and the saved
     * prefs as they are.
     */
    public static void unsubscribeAllTopics() {
        if (!Utils.shallUseWhizFCM(MFApp.getContext())) {
            return;
        }

        List<Topic> list = getPushTopicList();
        if (list != null && list.size() > 0) {
            for (Topic topic : list) {
                unsubscribeFromTopic(topic.topicName);
            }
        }
    }


    /**
     * Used to get the list of topics. They are read from user prefs, falling back to the app config.
     */
    public static List<Topic> getPushTopicList() {
        // Returns null when the Whiz path is off, when neither source has a tag array, or on a
        // JSON error. A non-null saved array is used even if it is empty, and then an empty list
        // comes back.
        if (!Utils.shallUseWhizFCM(MFApp.getContext())) {
            return null;
        }

        try {
            List<Topic> list = new ArrayList<>();

            UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
            JSONArray jaTopics = userPrefs.getNotificationTopicsUserPrefs();

            if (jaTopics == null) {
                String config = AppConfig.getPushNotificationConfig();
                if (!TextUtils.isEmpty(config)) {
                    JSONObject jsonConfig = new JSONObject(config);
                    jaTopics = jsonConfig.optJSONArray("tags");
                }
            }

            if (jaTopics != null) {
                int len = jaTopics.length();
                for (int i = 0; i < len; i++) {
                    // A non-object element throws JSONException, so the whole call returns null
                    // instead of a partial list.
                    JSONObject jsonObject = jaTopics.getJSONObject(i);
                    list.add(new Topic(jsonObject));
                }

                return list;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    // ----------------------------------------------------------
    public static void initTopics() {
        // With null, the private overload reads the tags from the stored push config.
        initTopics(null);
    }





    /**
     * Applies each topic's default selection, for a fresh install or when a config first brings
     * topics.
     */
    private static void initTopics(JSONArray jaTopics) {
        if (!Utils.shallUseWhizFCM(MFApp.getContext())) {
            return;
        }

        Utils.logPush("FCMTopicManager.initTopics()");

        try {
            if (jaTopics == null) {
                String config = AppConfig.getPushNotificationConfig();
                if (!TextUtils.isEmpty(config)) {
                    JSONObject jsonObject = new JSONObject(config);
                    jaTopics = jsonObject.optJSONArray("tags");
                }
            }

            // subscribeToTopics catches its own per-entry errors, so the catch below only sees a
            // malformed config string.
            if (jaTopics != null)
                subscribeToTopics(jaTopics);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSON error or when there are no tags, so the two broadcast topics are
        // always requested.
        subscribeToTopic("all");
        subscribeToTopic("all_android");
    }



    /**
     * Compare the old and the new list of topics
     */
    public static void processNewTopics(String newConfig) {
        // Diffs a newly received config against the stored config and the saved prefs, and changes
        // subscriptions and saved prefs to match. It does not store newConfig itself, and it has
        // no Whiz check. A newConfig that is not valid JSON ends in the outer catch with nothing
        // changed.
        try {
            // Get the tags from the new config
            boolean foundNewNoTags = TextUtils.isEmpty(newConfig);
            JSONArray jaNewTags = null;
            if (!foundNewNoTags) {
                JSONObject jsonNewConfig = new JSONObject(newConfig);
                jaNewTags = jsonNewConfig.optJSONArray("tags");
                // An empty string, a missing "tags" key and an empty array all count as no topics.
                if (jaNewTags == null || jaNewTags.length() == 0) {
                    foundNewNoTags = true;
                }
            }

            // Get old config, from user prefs and app config
            UserPrefs userPrefs = new UserPrefs(MFApp.getContext());
            JSONArray jaOldUserTags = userPrefs.getNotificationTopicsUserPrefs();

            JSONArray jaOldAppConfigTags = null;
            // This raw string is later compared to newConfig as whole text, ignoring case only, so
            // whitespace or key-order differences count as a changed config.
            String appOldConfig = AppConfig.getPushNotificationConfig();
            if (!TextUtils.isEmpty(appOldConfig)) {
                JSONObject jsonObject = new JSONObject(appOldConfig);
                jaOldAppConfigTags = jsonObject.optJSONArray("tags");
            }


            // With no new topics, every old tag is unsubscribed, from the saved prefs if present
            // and otherwise from the old config. An entry without "tag" makes getString throw,
            // which ends the whole method in the outer catch and leaves the later tags subscribed.
            if (foundNewNoTags) {
                // New tag list is empty
                // If old tag list has tags, loop and unsubscribe from all the tags
                if (jaOldUserTags == null) {
                    // User prefs is empty
                    if (jaOldAppConfigTags != null) {
                        // App prefs has tags, so loop and unregister from the topics
                        int size = jaOldAppConfigTags.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonObject = jaOldAppConfigTags.getJSONObject(i);
                            // In this branch the saved prefs are already absent, so only
                            // subscriptions change.
                            String tag = jsonObject.getString("tag");
                            unsubscribeFromTopic(tag);
                        }

                    }
                }
                else {
                    // User prefs is not empty, so loop and unregister from the topics
                    int size = jaOldUserTags.length();
                    // All saved tags are dropped regardless of their userSelected flag, and the
                    // prefs are then cleared so getPushTopicList falls back to the config.
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = jaOldUserTags.getJSONObject(i);
                        String tag = jsonObject.getString("tag");
                        unsubscribeFromTopic(tag);
                    }

                    // Now, since the new config has no tags, clear the old tags from user prefs
                    userPrefs.setNotificationTopicsUserPrefs(null);
                }
            }
            else {
                // The new config has tags. Compare them with the app config tags and the user chosen ones

                if (TextUtils.isEmpty(appOldConfig)) {
                    // The old config is empty

                    if (WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
                        // If the user enabled push, initiate all topics as if a app is fresh installed
                        initTopics(jaNewTags);
                    }

                }
                else if (appOldConfig.equalsIgnoreCase(newConfig)) {
                    // The old config and the new config matches, do nothing
                }
                else {
                    // The old config and the new config is different

                    if (jaOldUserTags == null) {
                        // User has not selected any topic
                        if (jaOldAppConfigTags == null) {
                            // The old app config has no topics
                            if (WhizFCMInterface.isPushEnabled(MFApp.getContext())) {
                                // If the user enabled push, initiate all topics as if a app is fresh installed
                                initTopics(jaNewTags);
                            }
                        }
                        else {
                            // The old app config has topics. We need to unsubscribe to the ones which are not present in the new list
                            // and subscribe the ones which are present in the new list but not in the old app config list
                            compareAndUnsubscribeFromOldTopics(jaNewTags, jaOldAppConfigTags);
                            // Unsubscribing from removed topics runs first, and subscribing to
                            // added topics second. Topics in both lists are left untouched.
                            // Example: old tags [a, b] and new tags [b, c with "default":"1"]
                            // unsubscribe a and subscribe c. The prefs are not written here
                            // because they are absent.
                            compareAndSubscribeToNewTopics(jaNewTags, jaOldAppConfigTags);
                        }

                    }
                    else {
                        // User has selected some topics
                        // We need to unsubscribe to the ones which are not present in the new list
                        // and subscribe the ones which are present in the new list but not in old user pref map
                        compareAndUnsubscribeFromOldTopics(jaNewTags, jaOldUserTags);
                        // The same diff runs against the saved list. A topic the user had
                        // deselected but that is still listed is not touched, so the user's choice
                        // survives.
                        compareAndSubscribeToNewTopics(jaNewTags, jaOldUserTags);
                        // Bring the saved prefs in line with the new tag list, keeping the user's choices
                        userPrefs.setNotificationTopicsUserPrefs(mergeUserTopics(jaNewTags, jaOldUserTags));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the new saved list in the order and membership of the new config. Each entry keeps
     * the userSelected of the saved entry with the same tag, or else its own default. Example: new
     * [a default "1", c default "0"] with saved [a userSelected false] gives a false and c false.
     * Dropped topics disappear from the result.
     */
    private static JSONArray mergeUserTopics(JSONArray jaNewTopics, JSONArray jaOldUserTopics) throws JSONException {
        JSONArray jaResult = new JSONArray();
        for (int iNew = 0; iNew < jaNewTopics.length(); iNew++) {
            Topic topic = new Topic(jaNewTopics.getJSONObject(iNew));
            for (int iOld = 0; iOld < jaOldUserTopics.length(); iOld++) {
                Topic oldTopic = new Topic(jaOldUserTopics.getJSONObject(iOld));
                // Entries without a tag parse to "", so two tagless entries would match each other
                // here.
                if (topic.topicName.equals(oldTopic.topicName)) {
                    topic.userSelected = oldTopic.userSelected;
                    break;
                }
            }
            jaResult.put(topic.toJson());
        }
        return jaResult;
    }

    /**
     * Subscribes only to tags that are missing from the old list and have "default" "1". A new
     * topic with "default" "0" stays unsubscribed. A null array counts as empty. The first
     * malformed entry ends the loop through the catch, so later new tags are not checked.
     */
    private static void compareAndSubscribeToNewTopics(JSONArray jaNewTopics, JSONArray jaOldTopics) {
        try {
            int lenNew = (jaNewTopics == null ? 0 : jaNewTopics.length());
            int lenOld = (jaOldTopics == null ? 0 : jaOldTopics.length());

            for (int iNew = 0; iNew < lenNew; iNew++) {
                JSONObject jsonObjectNew = jaNewTopics.getJSONObject(iNew);
                String newTag = jsonObjectNew.getString("tag");

                boolean topicFound = false;

                for (int iOld = 0; iOld < lenOld; iOld++) {
                    JSONObject jsonObjectOld = jaOldTopics.getJSONObject(iOld);
                    String oldTag = jsonObjectOld.getString("tag");

                    if (oldTag.equals(newTag)) {
                        topicFound = true;
                        break;
                    }
                }

                if (!topicFound) {
                    // The new topic has to be subscribed only if the new topic's default is set to 1.
                    String default_flag = jsonObjectNew.optString("default", "0");

                    // Compared as a string, so a JSON boolean true reads as "true" and the topic
                    // is not subscribed.
                    if(default_flag.equals("1"))
                    {
                        String newTagForSubscribe = jsonObjectNew.getString("tag");
                        subscribeToTopic(newTagForSubscribe);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Unsubscribes every old tag missing from the new list, whether or not the user had selected
     * it. A null new list unsubscribes all old tags. As in the subscribe pass, one malformed entry
     * stops the rest.
     */
    private static void compareAndUnsubscribeFromOldTopics(JSONArray jaNewTopics, JSONArray jaOldTopics) {
        try {

            int lenOld = (jaOldTopics == null ? 0 : jaOldTopics.length());
            int lenNew = (jaNewTopics == null ? 0 : jaNewTopics.length());

            for (int iOld = 0; iOld < lenOld; iOld++) {
                JSONObject jsonObjectOld = jaOldTopics.getJSONObject(iOld);
                String oldTag = jsonObjectOld.getString("tag");

                boolean topicFound = false;

                for (int iNew = 0; iNew < lenNew; iNew++) {
                    JSONObject jsonObjectNew = jaNewTopics.getJSONObject(iNew);
                    String newTag = jsonObjectNew.getString("tag");

                    if (oldTag.equals(newTag)) {
                        topicFound = true;
                        break;
                    }
                }

                if (!topicFound) {
                    String oldTagForUnsubscribe = jsonObjectOld.getString("tag");
                    unsubscribeFromTopic(oldTagForUnsubscribe);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once, and the Firebase task finishes later. Exceptions thrown synchronously by
     * getInstance or subscribeToTopic are caught here, while task failures reach only the
     * listeners.
     */
    private static void subscribeToTopic(final String topicName) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Utils.logPush("subscribeToTopic(" + topicName + ") " + task.isSuccessful());

                    // The opt-in event is logged on every completion, including failed ones. A
                    // failure also logs a second "FAILED" line from the failure listener.
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("NotificationTopicOptIn")
                            .add(FBAnalytics.Param.PUSH_TOPIC_NAME, topicName)
                            .build());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Utils.logPush("FAILED: subscribeToTopic(" + topicName + ") ");
                }
            });
        }
        catch (Exception fex) {
            fex.printStackTrace();
        }

    }

    /**
     * Mirrors subscribeToTopic with the unsubscribe call and the "NotificationTopicOptOut" event,
     * which is also logged even when the task failed.
     */
    private static void unsubscribeFromTopic(final String topicName) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Utils.logPush("unsubscribeFromTopic(" + topicName + ") " + task.isSuccessful());

                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("NotificationTopicOptOut")
                            .add(FBAnalytics.Param.PUSH_TOPIC_NAME, topicName)
                            .build());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Utils.logPush("FAILED: unsubscribeFromTopic(" + topicName + ") ");
                }
            });
        }
        catch (Exception fex) {
            fex.printStackTrace();
        }

    }


    // To create the default channel for showing notifications on Android O and above
    public static void createDefaultChannel(Context context) {
        // The channel name string is also used as the channel ID. Calling this again with an
        // existing ID does not reset the channel's lights or vibration. The "UPDATE_CONFIG"
        // subscription afterwards runs on every API level and goes straight to Firebase, without
        // the logging helpers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.logPush("createDefaultChannel()");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = context.getString(R.string.notificationChannelName);
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel: " + channelName);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Subscribe to the config update topic
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");

    }

    // To create the custom sound channel for showing notifications on Android O and above
    public static void createCustomSoundChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.logPush("createCustomSoundChannel()");

            // A boolean resource decides whether the channel gets the bundled sound.
            boolean customSound = context.getResources().getBoolean(R.bool.customNotificationSound);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Delete old notif channel first, if it exists
            String oldChannel = context.getString(R.string.oldNotifChannelIdToDelete);
            // An empty resource string skips the deletion, and an ID that does not exist is also
            // left alone.
            if (oldChannel.length() > 0) {
                if (notificationManager.getNotificationChannel(oldChannel) != null) {
                    notificationManager.deleteNotificationChannel(oldChannel);
                }
            }

            String channelId = context.getString(R.string.notifCustomSoundChannelId);
            String channelName = context.getString(R.string.notifCustomSoundChannelName);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            String packageName = context.getPackageName();
            // The URI points at the raw resource named "notification" in this app's own package.
            // Without customSound, the channel keeps the system default sound.
            if (customSound) {
                notificationChannel.setSound(
                        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/raw/notification"),
                        Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            notificationChannel.setDescription("Channel: " + channelName);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // To create the DND channel for showing DND notifications on Android O and above
    public static void createDNDChannel(Context context) {
        // Creates a silent channel with lights, vibration and sound all off, keyed by its name
        // string like the default channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.logPush("createDNDChannel()");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelName = context.getString(R.string.notificationChannelDND);
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel: " + channelName);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            // Overrides the HIGH passed to the constructor, so the channel is registered at LOW
            // importance.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
