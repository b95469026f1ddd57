package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calvabex.utils.MFApp;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** J19: a data message from FCM becomes a notification whose tap opens the pushed story. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MFApp.class)
public class PushJobsTest {

    /** A data message as FCM hands it to the service: sender, message id, sent time and the data keys. */
    static RemoteMessage message(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("google.message_id", "0:" + from.hashCode());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Starts the app from the launcher and answers its notification permission prompt with a grant. */
    static StartDriver startWithPushAllowed(File out) throws Exception {
        StartDriver driver = new StartDriver(out, "stubs/data/content/remote-config.json");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        front.onRequestPermissionsResult(100, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return driver;
    }

    static Notification awaitNotification(StartDriver driver) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100; i++) {
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            if (!posted.isEmpty()) {
                return posted.get(posted.size() - 1);
            }
            driver.step();
        }
        return null;
    }

    @Test
    public void dataMessageNotifiesAndItsTapOpensTheStory() throws Exception {
        StartDriver driver = startWithPushAllowed(new File("target/push-tests"));
        String url = "https://content.publisher.example/stories/rl-2001";

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("/topics/breaking",
                "title", "Sports", "message", "Wolverines win the final", "sound", "default",
                "whizAppDeepLink", "scheme://content?url=" + url + "&sectionId=12"));
        Notification notification = awaitNotification(driver);

        assertNotNull(notification);
        assertEquals("News alerts", notification.getChannelId());
        assertEquals("Wolverines win the final", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 40000);
        assertEquals(url, story.getStory().getUri());
    }
}
