/*
 * Checks the push pipeline end to end: MyFirebaseMessagingService receiving a message, the
 * notification it posts, and WhizNotificationReceiver routing a tap to a screen. Messages are
 * built as the Bundle FCM delivers, and deliver() polls the NotificationManager shadow for the
 * newly posted notification. tap() reads back the intent the notification carries, which is handed
 * to the receiver. Push and sound are switched on before each test, because some tests turn them
 * off. The visible-screen counter in MFFragmentActivity is set through reflection to choose the
 * route.
 */
package com.calvabex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.servers.ContentServer;

/** The rules under push handling: payload parsing, channel choice, the config topic, the opt-out and routing. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageHandlerTest {
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContentServer.start();
        WhizFCMInterface.setPushEnabled(app, true);
        WhizFCMInterface.setSoundEnabled(app, true);
        // Robolectric creates the service through its lifecycle, so onCreate runs before any
        // message is delivered.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private static RemoteMessage message(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // A nanoTime-based id gives each built message its own id.
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        bundle.putLong("google.sent_time", System.currentTimeMillis());
        // The varargs are read as key, value pairs. An odd count would throw on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Delivers the message to the service and returns the notification it posts, or null after a while. */
    private Notification deliver(RemoteMessage message) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications from earlier deliveries are removed from the new list, so only the one
        // this message posts is returned.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        service.onMessageReceived(message);
        // Polls up to 50 times, about five seconds, idling the main looper between checks, because
        // the service may post the notification from another thread.
        for (int i = 0; i < 50; i++) {
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            posted.removeAll(before);
            if (!posted.isEmpty()) {
                return posted.get(0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return null;
    }

    private static Intent tap(Notification notification) {
        // This is the intent saved in the content PendingIntent, which is what a tap sends.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void payloadGivesTypeSectionAndChannel() throws Exception {
        Intent section = tap(deliver(message("/topics/breaking", "message", "Sports scores",
                "whizAppDeepLink", "scheme://section?id=12", "sound", "ding")));
        // A section deep link is read as PushType.SECTION, with the section id taken from the id
        // parameter.
        assertEquals(PushType.SECTION, section.getIntExtra("PushType", 0));
        assertEquals(12, section.getIntExtra("SectionId", 0));

        Notification silent = deliver(message("/topics/breaking", "message", "A video",
                "whizAppDeepLink", "scheme://video?url=https://video.publisher.example/a.m3u8"));
        // A message without a sound key goes to the silent channel.
        assertEquals("Silent news alerts", silent.getChannelId());
        assertEquals(PushType.VIDEO, tap(silent).getIntExtra("PushType", 0));
        assertEquals("https://video.publisher.example/a.m3u8", tap(silent).getStringExtra("WhizStoryUrl"));

        Intent article = tap(deliver(message("/topics/all", "message", "Story", "sound", "default",
                "whizurl", "https://content.publisher.example/stories/rl-1001")));
        assertEquals(PushType.ARTICLE, article.getIntExtra("PushType", 0));
        // The default of -1 shows that an article push sets the section id to 0.
        assertEquals(0, article.getIntExtra("SectionId", -1));

        // the single-story feed is fetched when the push arrives and travels with the notification
        Intent single = tap(deliver(message("/topics/all", "message", "Bakery",
                "whizStoryXmlUrl", "https://content.publisher.example/api/story/rl-3001")));
        assertEquals(PushType.SINGLE_ARTICLE_PUSH, single.getIntExtra("PushType", 0));
        assertEquals("Downtown bakery opens a second shop",
                ((ContentTable.ContentItem) single.getSerializableExtra("StoryFromPush")).getTitle());

        WhizFCMInterface.setSoundEnabled(app, false);
        // With sound off, a message with a custom sound still goes to the silent channel.
        assertEquals("Silent news alerts", deliver(message("/topics/all", "message", "Quiet", "sound", "ding"))
                .getChannelId());
    }

    @Test
    public void customSoundGetsItsOwnChannelAnImageABigPictureAndAMessageWithoutBodyIsNotShown() throws Exception {
        // A custom sound such as "ding" gets a channel of its own.
        assertEquals("news_alerts_sound", deliver(message("/topics/all", "message", "Ding", "sound", "ding"))
                .getChannelId());
        // an image URL gives a big picture notification, the picture fetched from the content server
        Notification picture = deliver(message("/topics/all", "message", "Pictured", "sound", "default",
                "whizMedia", "https://content.publisher.example/api/images/thumb-news.png"));
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        // A width of 120 shows the picture was actually fetched and decoded from the served image.
        assertEquals(120, ((Bitmap) picture.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // A message with only a title posts nothing, so deliver waits its full time and returns
        // null.
        assertNull(deliver(message("/topics/all", "title", "No body")));
    }

    @Test
    public void configTopicRefreshesRemoteConfigEvenWithPushOffAndOptOutShowsNothing() throws Exception {
        File source = File.createTempFile("remote-config", ".json");
        // A temporary Remote Config source with a known PubId of 102 is checked after the config
        // push.
        Files.write(source.toPath(), "{\"BaseUrl\":\"https://content.publisher.example/api/\",\"PubId\":\"102\"}".getBytes());
        System.setProperty("firebase.remoteconfig.source", source.getPath());
        // the app's first fetch (Remote Config throttles fetches to one an hour)
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Resetting the static instance makes the next fetch a first fetch, which is not
        // throttled.
        instance.set(null, null);
        WhizFCMInterface.setPushEnabled(app, false);

        // The config topic posts no notification but refreshes Remote Config, even with push
        // turned off.
        assertNull(deliver(message("/topics/UPDATE_CONFIG", "message", "config")));
        assertEquals("102", RemoteConfig.getString("PubId"));
        // With push off, an ordinary topic message shows nothing.
        assertNull(deliver(message("/topics/all", "message", "Not shown")));

        service.onNewToken("token-1");
        // onNewToken stores the token in UserPrefs.
        assertEquals("token-1", UserPrefs.getPushToken());
    }

    @Test
    public void tapWhileTheAppIsNotRunningStartsTheSplashWithThePush() throws Exception {
        // no screen of the app is shown (screens of earlier tests leave their count in the sandbox)
        Field visible = MFFragmentActivity.class.getDeclaredField("mVisibleActivityCount");
        visible.setAccessible(true);
        // A count of zero means no screen of the app is visible, so the tap starts the splash
        // screen.
        visible.set(null, 0);
        Intent tap = tap(deliver(message("/topics/all", "message", "Sports",
                "whizAppDeepLink", "scheme://content?url=https://content.publisher.example/stories/rl-2001&sectionId=12")));

        // The receiver gets the tap intent directly, as the system would deliver it on a tap.
        new WhizNotificationReceiver().onReceive(app, tap);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        // The splash screen gets the push's type, section and story URL, along with a flag that it
        // was started from a push.
        assertTrue(started.getBooleanExtra("PushNotification", false));
        assertEquals(PushType.ARTICLE, started.getIntExtra("PushType", 0));
        assertEquals(12, started.getIntExtra("SectionId", 0));
        assertEquals("https://content.publisher.example/stories/rl-2001", started.getStringExtra("WhizStoryUrl"));
    }

    private Intent started() throws InterruptedException {
        Intent started = null;
        // Polls for about five seconds, because the receiver may start the activity from another
        // thread. getNextStartedActivity consumes each start it returns.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void tapWhileTheAppRunsOpensTheSectionOrPlaysTheVideo() throws Exception {
        Field visible = MFFragmentActivity.class.getDeclaredField("mVisibleActivityCount");
        visible.setAccessible(true);
        // A visible screen routes the tap straight to the section or video screen instead of the
        // splash screen.
        visible.set(null, 1); // a screen of the app is shown

        new WhizNotificationReceiver().onReceive(app, tap(deliver(message("/topics/all", "message", "Sports",
                "whizAppDeepLink", "scheme://section?id=12"))));
        Intent section = started();
        assertEquals(SectionFrontActivity.class.getName(), section.getComponent().getClassName());
        assertEquals(12, section.getIntExtra("SectionId", 0));

        new WhizNotificationReceiver().onReceive(app, tap(deliver(message("/topics/all", "message", "Live",
                "whizAppDeepLink", "scheme://video?url=https://video.publisher.example/live.m3u8"))));
        Intent video = started();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video URL is passed under VideoPlayerActivity's own extra key.
        assertEquals("https://video.publisher.example/live.m3u8", video.getStringExtra(VideoPlayerActivity.VIDEO_URL));
        // Resets the static count so later tests in the same sandbox see no visible screen.
        visible.set(null, 0);
    }
}
