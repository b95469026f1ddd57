/*
 * Drives push messages, notification settings and geofencing through the running app. Messages are
 * built as FCM would hand them and passed straight to the library's messaging service. The
 * resulting notification is read from the shadow NotificationManager, and its content intent is
 * sent as a tap would send it; StartDriver then steps the app until the expected activity shows.
 * Settings are changed by clicking through the menu, and topic changes are read through helpers in
 * FCMTopicManagerTest. Geofencing is checked through the app's log lines.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvabex.fcm.FCMTopicManagerTest;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.MFApp;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** A data message from FCM becomes a notification whose tap opens the pushed story; notification settings; geofencing. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** A data message as FCM hands it to the service: sender, message id, sent time and the data keys. */
    static RemoteMessage message(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // Every message from one sender gets the same id, because the id is built from the
        // sender's hash.
        bundle.putString("google.message_id", "0:" + from.hashCode());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        // Data comes as key, value pairs. ("title", "News", "message", "New section") puts
        // title=News at i=0 and message=New section at i=2. An odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Starts the app from the launcher and answers its notification permission prompt with a grant. */
    static StartDriver startWithPushAllowed(File out) throws Exception {
        StartDriver driver = new StartDriver(out, "stubs/data/content/remote-config.json");
        // Granted in the shadow before the run so permission checks pass. The callback below then
        // gives the front the same answer, as if its prompt had been answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        front.onRequestPermissionsResult(100, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return driver;
    }

    /**
     * Polls for up to 100 steps and returns the newest posted notification, or null if none
     * appears. It returns as soon as any notification exists, which is why the test cancels all
     * notifications before sending the next message.
     */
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
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // on the default section, a push names a section the paper lacks: the default section comes back
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("/topics/breaking",
                "title", "News", "message", "New section", "whizAppDeepLink", "scheme://section?id=999"));
        // Kept so the wait below lasts until the tap has replaced the front that was showing,
        // since that front is itself a SectionFrontActivity.
        Activity before = driver.current();
        awaitNotification(driver).contentIntent.send();
        driver.until(() -> driver.current() != before);
        SectionFrontActivity first = (SectionFrontActivity) driver.runUntil(SectionFrontActivity.class, 20000);
        driver.until(() -> ReadingJobsTest.texts(first.findViewById(R.id.sfListView)).contains("Library extends weekend hours"));
        assertTrue(ReadingJobsTest.texts(first.findViewById(R.id.sfListView)).contains("Library extends weekend hours"));
        // Cleared so that awaitNotification can only return the next message's notification.
        manager.cancelAll();
        SectionSelectorFragment.loadSection(SectionHandler.getSection(13), first); // the menu's row for Business
        // The next push is sent only once the model holds section 13, so the later back step can
        // show which section the reader was on.
        driver.until(() -> SectionContentModel.getInstance().getSection().mSectionId == 13);
        String url = "https://content.publisher.example/stories/rl-2001";

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("/topics/breaking",
                "title", "Sports", "message", "Wolverines win the final", "sound", "default",
                "whizAppDeepLink", "scheme://content?url=" + url + "&sectionId=12"));
        Notification notification = awaitNotification(driver);

        assertNotNull(notification);
        // The message sets no channel; the app posts on "News alerts" and uses the message text,
        // not its title, as the body.
        assertEquals("News alerts", notification.getChannelId());
        assertEquals("Wolverines win the final", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 40000);
        // The story opened is the one whose URL the deep link carried, in section 12, while the
        // reader was on 13.
        assertEquals(url, story.getStory().getUri());
        // Back leads to the section front, with the list of the section the reader was on
        story.onBackPressed();
        // assertSame means the front that was open before the push comes back, not a new instance.
        assertSame(first, driver.runUntil(SectionFrontActivity.class, 20000));
        assertTrue(ReadingJobsTest.texts(first.findViewById(R.id.sfListView)).contains("Downtown bakery opens a second shop"));

        // a story published after the section's list was stored opens as a web page
        manager.cancelAll();
        String later = "https://content.publisher.example/stories/rl-2099";
        // rl-2099 is not in section 12's stored list, so the tap opens WebkitActivity with the URL
        // in its WebKitUrl extra.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("/topics/breaking",
                "title", "Sports", "message", "Late score", "whizAppDeepLink", "scheme://content?url=" + later + "&sectionId=12"));
        awaitNotification(driver).contentIntent.send();
        assertEquals(later, driver.runUntil(WebkitActivity.class, 20000).getIntent().getStringExtra("WebKitUrl"));
    }

    /**
     * Clicks a view of the current activity, then steps five times so the click's work runs before
     * the next lookup.
     */
    static void click(StartDriver driver, int id) throws Exception {
        driver.current().findViewById(id).performClick();
        for (int i = 0; i < 5; i++) {
            driver.step();
        }
    }

    @Test
    public void notificationSettingsSubscribeTheChosenTopicsAndTheSwitchDropsThemAll() throws Exception {
        // Set up before the start so the topic operations the app makes are recorded for
        // topicOperations and awaitAdded.
        FCMTopicManagerTest.setUpFirebase();
        StartDriver driver = startWithPushAllowed(new File("target/push-tests"));
        click(driver, R.id.sectionSelector_button);
        click(driver, R.id.setting);
        click(driver, R.id.pushNotification);
        // The settings page is a fragment found by its tag, reached through the menu, Settings and
        // Push notification.
        Fragment settings = ((FragmentActivity) driver.current()).getSupportFragmentManager()
                .findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT");
        // from Android O the system's channel settings (opened from the page) hold sound and vibration
        assertTrue(settings.getView().findViewById(R.id.openSystemSettings).isShown());
        assertFalse(settings.getView().findViewById(R.id.chkNotificationSound).isShown()
                || settings.getView().findViewById(R.id.chkNotificationVibration).isShown());
        click(driver, R.id.topicSettings);
        ListView topics = settings.getView().findViewById(R.id.notificationMenu);
        // Two topic rows; row 1 is Sports, whose box the test ticks.
        assertEquals(2, topics.getCount());
        CheckBox sports = topics.getChildAt(1).findViewById(R.id.notificationMenuItemCheck);
        assertEquals("Sports", ((TextView) topics.getChildAt(1).findViewById(R.id.notificationMenuItemCheckText)).getText());
        // A snapshot of the operations so far. awaitAdded then returns only what was added after
        // it, once the box is ticked and the page is left with back.
        String before = FCMTopicManagerTest.topicOperations();
        sports.performClick();
        settings.getView().findViewById(R.id.back).performClick();
        assertEquals(",S!breaking,S!sports", FCMTopicManagerTest.awaitAdded(before, ",S!breaking,S!sports"));

        click(driver, R.id.pushNotification);
        settings = ((FragmentActivity) driver.current()).getSupportFragmentManager()
                .findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT");
        before = FCMTopicManagerTest.topicOperations();
        // Unticking receive notifications drops the two topics listed plus all and all_android,
        // and the app then reports push as off.
        settings.getView().findViewById(R.id.chkReceiveNotifications).performClick();
        String dropped = ",U!all,U!all_android,U!breaking,U!sports";
        assertEquals(dropped, FCMTopicManagerTest.awaitAdded(before, dropped));
        assertFalse(WhizFCMInterface.isPushEnabled(driver.current()));
    }

    @Test
    public void startWithLocationAllowedGeofencesThePapersListFromTheConfig() throws Exception {
        // A config with a geofence list for the publication; fine location is granted before the
        // run.
        StartDriver driver = new StartDriver(new File("target/push-tests"), "stubs/data/content/remote-config-geofence.json");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cleared so only the log lines of this start are searched.
        ShadowLog.clear();
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);

        boolean geofencing = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MFApp")) {
            // |= keeps the flag set once any MFApp line matches the exact geofence URL for
            // publication 113.
            geofencing |= item.msg.equals("geofencing for https://content.publisher.example/api/geofence/113/");
        }
        assertTrue(geofencing);
    }
}
