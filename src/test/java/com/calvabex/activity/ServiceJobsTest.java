/*
 * Robolectric tests that start the app from its launcher intent through StartDriver, against the
 * stub servers and the lookout Remote Config. Each test then drives one service the way a reader
 * would and checks what reached its endpoint. Checks go through Robolectric's ShadowLog (read by
 * tag), through walks of the view tree, or through the shadows of the activity and WebView. Every
 * test builds its own driver, which empties target/start-tests and resets the app's statics. A
 * test should therefore not depend on what an earlier test left behind, apart from AdFill, which
 * the @After method resets.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.content.pm.ActivityInfo;

import com.calvabex.ads.nativo.NativeLandingPageActivity;
import com.google.android.exoplayer2.ui.PlayerView;

import net.nativo.sdk.ntvcore.NtvSectionAdapter;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.calvabex.fragments.ISayFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.database.ContentTable;
import com.calvabex.offline.OfflineOptionsActivity;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import android.view.ViewGroup;

import com.calvabex.utils.MFApp;
import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Ads, analytics, iSay, in-app review, Android Auto data, sponsored content, video chat and offline download, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /** A publication with banner, interstitial and foreground ads, CCPA and the other services' settings. */
    private static final String LOOKOUT = "stubs/data/content/remote-config-lookout.json";

    /**
     * Each call empties target/start-tests, so only the screenshots and log of the latest test
     * remain there.
     */
    private static StartDriver driver() throws Exception {
        return new StartDriver(new File("target/start-tests"), LOOKOUT);
    }

    /** What the ad service stand-in was asked for, in order (tag "Ads"). */
    static List<String> adRequests() {
        // Collects the messages in logged order and cuts any ", extras …" tail. For example,
        // "request /6499/lookout/sold: no fill, extras {…}" becomes "request /6499/lookout/sold:
        // no fill", so whole entries can be compared.
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Ads")) {
                requests.add(item.msg.replaceFirst(", extras .*", ""));
            }
        }
        return requests;
    }

    /**
     * Walks depth-first in pre-order, parent before children, and appends each match to found,
     * which it also returns. A caller can pass a fresh list, or keep one list across calls and
     * stop once something is found. With View.class every view matches.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Taps the list cell of the story at this position, as a reader does. */
    static void tapCell(SectionFrontActivity front, int position) {
        // The first cell in tree order wins, so the page's own cell is used only if no earlier
        // view carries the same tag and a click listener.
        for (View cell : find(front.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            // The tag must be a boxed Integer equal to the position, so a cell tagged with the
            // string "0" would not match.
            if (Integer.valueOf(position).equals(cell.getTag()) && cell.hasOnClickListeners()) {
                cell.performClick();
                return;
            }
        }
        // Failing here, rather than returning quietly, shows that the list had not been laid out
        // or bound when the tap was tried.
        throw new AssertionError("no cell " + position);
    }

    /**
     * Returns the messages in the order they were logged, throwables left out.
     */
    static List<String> logs(String tag) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /**
     * AdFill keeps the filled unit in static state, so null is passed after every test to keep the
     * banner test's setting from reaching the next one.
     */
    @After
    public void noFill() {
        AdFill.fillForTest(null);
    }

    @Test
    public void sectionFrontListShowsTheFirstBannerOfTheWaterfallThatFills() throws Exception {
        // Only the remnant unit fills, so the sold unit ahead of it in the waterfall has to come
        // back empty first.
        AdFill.fillForTest("/6499/lookout/remnant");
        StartDriver driver = driver();
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        assertNotNull(front);
        List<PublisherAdView> banners = new ArrayList<>();
        // The loop runs at most 50 steps, each 100 ms of looper time plus 100 ms of sleep, and
        // stops as soon as the shared list holds a banner. If none ever shows, get(0) below
        // throws.
        for (int i = 0; i < 50 && banners.isEmpty(); i++) {
            driver.step();
            find(front.getWindow().getDecorView(), PublisherAdView.class, banners);
        }
        // Writes the section front with its banner as a PNG for inspection.
        driver.snapshot(front);

        assertEquals("/6499/lookout/remnant", banners.get(0).getAdUnitId());
        List<String> requests = adRequests();
        // The entry just before the remnant fill must be the sold unit's miss. If the fill is
        // absent, indexOf gives -1 and get(-2) throws.
        assertEquals("request /6499/lookout/sold: no fill", requests.get(requests.indexOf("request /6499/lookout/remnant: filled") - 1));
        assertEquals(false, requests.toString().contains("1010_2020"));
    }

    @Test
    public void storyPageViewReachesTheAnalyticsTrackers() throws Exception {
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE); // Firebase Analytics logs each event it takes
        StartDriver driver = driver();
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        tapCell(front, 0);
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);

        // The story's own URI is what the publication tracker's hit carries as &cd.
        String url = story.getStory().getUri();
        List<String> screenViews = new ArrayList<>();
        for (String hit : logs("GoogleAnalytics")) {
            if (hit.contains("&t=screenview") && hit.contains("&cd10=Android")) {
                // The regex keeps the text after the last &tid= up to the next comma or brace. The
                // URL is appended only when the hit names this page. A hit
                // "…&cd=<url>…&tid=UA-5550104-1}" gives "UA-5550104-1 <url>", and a hit without
                // &cd gives the bare id.
                screenViews.add(hit.replaceFirst(".*&tid=([^,}]*).*", "$1") + (hit.contains("&cd=" + url) ? " " + url : ""));
            }
        }
        // the story's page view went to the publication's tracker and to its roll-up tracker
        assertEquals("[UA-5550104-1 " + url + ", UA-5550000-1]",
                screenViews.subList(screenViews.size() - 2, screenViews.size()).toString());
        // and its event to Firebase Analytics (which turns itself off without the install-time permissions)
        driver.until(() -> logs("FA").stream().anyMatch(line -> line.startsWith("Logging event: origin=app,name=ArticleViewed,")));
        // until gives up silently after about a hundred steps, so this assertion is what reports a
        // missing event.
        assertTrue(logs("FA").stream().anyMatch(line -> line.startsWith("Logging event: origin=app,name=ArticleViewed,")));
    }

    @Test
    public void returnFromAStoryAsksPlayForAReviewWhichTheDeviceWithoutThePlayStoreRefuses() throws Exception {
        // The story is reached by tapping the first cell, as a reader would.
        StartDriver driver = driver();
        tapCell((SectionFrontActivity) driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000), 0);
        // Going back finishes the story; the next steps pop it and restart the section front,
        // where the review is asked for.
        driver.runUntil(StoryViewActivity.class, 20000).onBackPressed();
        driver.runUntil(SectionFrontActivity.class, 20000);
        // The Play Store's review service is declared unbindable by the driver, so Play Core's
        // failure is logged rather than a review being shown.
        driver.until(() -> logs("InAppReviewManager").contains("in-app review not available"));

        assertTrue(logs("InAppReviewManager").contains("in-app review not available"));
    }

    @Test
    public void iSaySendsThePickedPhotoAndTheSendersDetailsByMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartDriver driver = driver();
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        SectionSelectorFragment.loadSection(SectionHandler.getSection(94), front); // the menu's row for the iSay section
        // The fragment transaction must commit before the fragment can be looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        // If section 94 does not load the iSay fragment, the lookup returns null and the next line
        // throws.
        ISayFragment iSay = (ISayFragment) front.getSupportFragmentManager().findFragmentByTag(ISayFragment.TAG);
        View page = iSay.getView();

        // asked while another permission request is open, Android cancels the gallery's request with empty arrays
        page.findViewById(R.id.tvLinkGallery).performClick();
        // Handing back empty permission and result arrays imitates Android's cancellation, so the
        // fragment's handling of a cancelled request runs first.
        front.onRequestPermissionsResult(shadowOf(front).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // After this grant, the second tap on the gallery link starts the picker without asking
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

        // the gallery hands back a photo
        page.findViewById(R.id.tvLinkGallery).performClick();
        // The picker is started for a result, so the driver's shadow records it as the next such
        // start.
        ShadowActivity.IntentForResult pick = shadowOf(front).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(app.getExternalFilesDir("Pictures"), "river.png");
        // A real 8×8 PNG is written, so whatever the app reads from the URI is a valid image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        // getUriForFile needs the app's provider under this authority, and a path it shares that
        // covers external Pictures. Otherwise it throws.
        Uri photoUri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", photo);
        // Answering with the picker's own intent routes the result to the request that started it.
        shadowOf(front).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photoUri));
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) page.findViewById(R.id.name)).setText("Ann Reader");
        ((EditText) page.findViewById(R.id.phone)).setText("307-555-0101");
        ((EditText) page.findViewById(R.id.email)).setText("ann@example.org");
        ((EditText) page.findViewById(R.id.comments)).setText("Ice on the river");
        page.findViewById(R.id.sendAction).performClick();
        // Sending first shows an agreement dialog; the mail is built only after its positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the agreement
        shadowOf(Looper.getMainLooper()).idle();

        // The mail is started for a result too, after the picker, so it is the next entry.
        Intent mail = shadowOf(front).getNextStartedActivityForResult().intent;
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            // A chooser carries the real mail intent as EXTRA_INTENT, so the checks below see the
            // same intent whether or not the app wraps it.
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals("isay@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Lander Lookout (Send Us Your Photos)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists name, email, phone and comments in that order, each ending in a newline,
        // whatever order the fields were filled in.
        assertEquals("Sender Name: Ann Reader\nEmail Id: ann@example.org\nPhone: 307-555-0101\nComments: Ice on the river\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photoUri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Masking checks only the read grant, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void configSyncKeepsTheCarFeedForAndroidAuto() throws Exception {
        driver().run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        // The file name is the one the app's config sync writes the car feed to in internal
        // storage. If the file is absent, readAllBytes throws NoSuchFileException.
        File feed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "android_auto_feed");
        assertTrue(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)
                .contains("Wolverines win the regional final 28-21"));
    }

    @Test
    public void sponsoredRowIsAskedOfNativoAndItsLandingPageOpens() throws Exception {
        StartDriver driver = driver();
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        // The log line shows that the section front asked Nativo to place an ad for the news
        // section.
        assertTrue(logs("MF").contains("placeAdInView(lookout.publisher.example/news) returned: false"));

        // Nativo hands a tapped sponsored row back to the list, which opens the landing page
        ListView list = find(front.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        ((NtvSectionAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).needsDisplayLandingPage("lookout.publisher.example/news", 77);
        // needsDisplayLandingPage stands in for Nativo's callback; campaign id 77 must reach the
        // landing page intact.
        NativeLandingPageActivity landing = (NativeLandingPageActivity) driver.runUntil(NativeLandingPageActivity.class, 20000);
        // The default 0 makes a missing extra fail, since 77 is expected.
        assertEquals(77, landing.getIntent().getIntExtra(NativeLandingPageActivity.SP_CAMPAIGN_ID, 0));
        assertEquals("News", landing.getIntent().getStringExtra(NativeLandingPageActivity.MF_SECTION_LABEL));

        // The back button finishes the landing page; runUntil pops it and resumes the section
        // front.
        landing.findViewById(R.id.back).performClick();
        assertNotNull(driver.runUntil(SectionFrontActivity.class, 20000));
    }

    @Test
    public void videoChatSectionPlaysItsLiveVideoInlineAndFullScreen() throws Exception {
        StartDriver driver = driver();
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        SectionSelectorFragment.loadSection(SectionHandler.getSection(95), front); // the menu's row for the section
        // Ten steps, about two seconds, let the section's fragment load and its player take the
        // stream.
        for (int i = 0; i < 10; i++) {
            driver.step();
        }
        View chat = front.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer).getView();
        ViewGroup inline = chat.findViewById(R.id.playerLayout);
        // The first PlayerView inside the inline layout is the one toggled below.
        PlayerView player = find(inline, PlayerView.class, new ArrayList<>()).get(0);
        assertEquals("https://content.publisher.example/live/chat.m3u8",
                player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

        // Going full screen reparents the player to the chat fragment's root view and asks for
        // landscape.
        player.findViewById(R.id.exo_fullscreen_toggle).performClick();
        assertEquals(chat, player.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, front.getRequestedOrientation());

        // A second toggle puts the player back into the inline layout and asks for portrait again.
        player.findViewById(R.id.exo_fullscreen_toggle).performClick();
        assertEquals(inline, player.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, front.getRequestedOrientation());

        // the chat below: the viewer's chat page (by installation id), where a message sent under a new chat name shows
        WebView page = chat.findViewById(R.id.chatPage);
        // The shadow WebView only records loaded URLs, so the test waits for one and then fetches
        // the page itself.
        driver.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must end with the viewer id, publication 109 and category 95, matching section
        // 95, and the id must not be the string null.
        assertTrue(url, url.matches(".*\\?id=[^&]+&pubId=109&categoryId=95") && !url.contains("id=null"));
        EditText message = chat.findViewById(R.id.etMessage);
        // Touching the message field without a chat name opens the bottom sheet asking for one.
        // The three steps let its fragment appear.
        message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        driver.steps(3);
        View sheet = ((DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag("CreateChatUserBottomSheetDialogFragment")).getView();
        ((EditText) sheet.findViewById(R.id.etUserName)).setText("river_watcher");
        sheet.findViewById(R.id.btnSubmit).performClick();
        message.setText("Ice jam at the bridge");
        chat.findViewById(R.id.btnSend).performClick();
        // The stub server renders sent messages with the name in bold, so the page is fetched
        // until the new line shows.
        driver.until(() -> fetch(url).contains("<b>river_watcher</b>: Ice jam at the bridge"));
        assertTrue(fetch(url).contains("<b>river_watcher</b>: Ice jam at the bridge"));
    }

    /** The page at this address, as a web view loads it. */
    static String fetch(String url) throws java.io.IOException {
        // Try-with-resources closes the connection's stream even when reading fails.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // With \A as the delimiter, the whole stream is one token; an empty body has no token,
            // so "" is returned.
            return page.useDelimiter("\\A").hasNext() ? page.next() : "";
        }
    }

    @Test
    public void offlineOptionsDownloadEverySection() throws Exception {
        StartDriver driver = driver();
        // The app is started first so its config and sections are in place before the options
        // screen opens.
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        // no screen of the app opens the offline options: they are started as any screen can be
        OfflineOptionsActivity options = (OfflineOptionsActivity) driver.run(new Intent(RuntimeEnvironment.getApplication(),
                OfflineOptionsActivity.class), OfflineOptionsActivity.class, 20000);
        // The download button starts fetching every section; UserPrefs.isOffline turns true once
        // this is done.
        options.findViewById(R.id.btnDownload).performClick();
        driver.until(() -> UserPrefs.isOffline());

        assertTrue(UserPrefs.isOffline());
        // The content table now holds the headline that the stub content server serves, read back
        // from storage instead of the network.
        assertEquals("Wolverines win the regional final 28-21",
                new ContentTable().getAllContentList(12, false).get(0).getTitle());
    }
}
