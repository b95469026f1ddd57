package com.calvabex.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Topic diffing when a config load brings new push tags: what is subscribed and unsubscribed at FCM. */
@RunWith(RobolectricTestRunner.class)
public class FCMTopicManagerTest {

    private static String tag(String tag, String on) {
        return "{\"name\":\"" + tag + "\",\"tag\":\"" + tag + "\",\"default\":\"" + on + "\"}";
    }

    /** Firebase set up anew for this test's application (the sandbox keeps the one of an earlier test). */
    public static void setUpFirebase() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** FCM's queue of the topic operations handed to it (FCM writes it from its own thread). */
    public static String topicOperations() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }

    /** The operations added to the queue since it was `before`, once `expected` is there or a while has passed. */
    public static String awaitAdded(String before, String expected) throws InterruptedException {
        String added = added(before, topicOperations());
        for (int i = 0; i < 20 && !added.equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            added = added(before, topicOperations());
        }
        return added;
    }

    /** Loads a config with these push tags and checks the topic operations it hands to FCM. */
    private static void load(String expected, String... tags) throws Exception {
        String before = topicOperations();
        AppConfig.readFromJson(new JSONObject("{\"push_notification\":{\"tags\":[" + String.join(",", tags) + "]}}"));
        assertEquals(expected, awaitAdded(before, expected));
    }

    /** What was appended to FCM's queue of topic operations, which FCM takes from its head meanwhile. */
    static String added(String before, String after) {
        int taken = 0;
        while (!after.startsWith(before.substring(taken))) {
            taken++;
        }
        return after.substring(before.length() - taken);
    }

    @Before
    public void setUp() {
        setUpFirebase();
        AppConfig.init(); // a new install: no config loaded yet
        WhizFCMInterface.setPushEnabled(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void newTagsOnByDefaultAreSubscribedAndDroppedTagsUnsubscribed() throws Exception {

        load(",S!breaking,U!sports,S!all,S!all_android", tag("breaking", "1"), tag("sports", "0"));
        load("", tag("breaking", "1"), tag("sports", "0"));
        load(",U!sports,S!weather", tag("breaking", "1"), tag("weather", "1"), tag("obits", "0"));
    }

    @Test
    public void theReadersChoiceIsKeptAndClearedWhenTheConfigHasNoTags() throws Exception {
        load(",S!breaking,U!sports,S!all,S!all_android", tag("breaking", "1"), tag("sports", "0"));
        List<FCMTopicManager.Topic> topics = FCMTopicManager.getPushTopicList();
        topics.get(0).userSelected = false;
        topics.get(1).userSelected = true;
        String before = topicOperations();
        FCMTopicManager.saveUserPushTopicPrefs(topics);
        assertEquals(",U!breaking,S!sports", awaitAdded(before, ",U!breaking,S!sports"));

        // a tag the reader turned off stays off, a new one that is on by default is added
        load(",S!weather", tag("breaking", "1"), tag("sports", "0"), tag("weather", "1"));
        load(",U!breaking,U!sports,U!weather");
        assertNull(UserPrefs.getNotificationTopicsUserPrefs());
    }
}
