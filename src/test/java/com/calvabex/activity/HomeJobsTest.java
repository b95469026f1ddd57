/*
 * Robolectric tests that launch the app from its launcher intent through StartDriver and check the
 * home jobs against the content server, whose answers come from stubs/data/content. Each test
 * builds its driver through driver(), which keeps it in a field so that endActivities can finish
 * its activities after the test. A test that changes server data while the app runs first calls
 * contentData, which copies the data to a temporary directory and names that copy in the
 * stubs.content.data property, then edits the copy with replace. The helpers await, tap and drag
 * step the driver until a view shows, or feed the window touch events as a finger would.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.MyHomeEditPageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PrivacySettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.ui.forecast.BSForecastActivity;
import com.sybemex.forecastsdk.ui.forecast.BSForecastLocationFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.servers.AlertFeeds;


/**
 * The home jobs from the program's start, against the content server: alert table, alert bars,
 * weather, home page, timeline, My Home, prompts, CCPA.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {
    /**
     * Remote-config files handed to StartDriver; the other tests pass the homepage and myhome
     * files by path.
     */
    private static final String CONSENT = "stubs/data/content/remote-config-consent.json";
    private static final String ALERTS = "stubs/data/content/remote-config-alerts.json";

    /**
     * The last driver a test built, kept so that endActivities can finish its activities even when
     * the test fails partway.
     */
    private StartDriver driver;

    /**
     * Each driver writes into target/home-tests and is recorded in the field before it is
     * returned.
     */
    private StartDriver driver(String remoteConfig) throws Exception {
        driver = new StartDriver(new File("target/home-tests"), remoteConfig);
        return driver;
    }

    /**
     * Runs after every test, passed or failed, so the activities of one test are finished before
     * the next starts.
     */
    @After
    public void endActivities() {
        // Null when the test failed before it built a driver.
        if (driver != null) {
            driver.finishAll();
        }
        // Drops the copy that contentData named, so a later test that never calls contentData does
        // not start with this test's edited data.
        System.clearProperty("stubs.content.data");
    }

    /** Runs the app's looper and threads until the view shows, or about ten seconds pass. */
    private static View await(StartDriver driver, int id) throws Exception {
        // Returns as soon as the view exists and is shown; after 100 steps it returns whatever the
        // lookup gives, possibly null or a hidden view, so the caller's cast or assertion fails
        // there.
        for (int i = 0; i < 100; i++) {
            // The current activity is looked up again each round because stepping may start a new
            // one.
            View view = driver.current().findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
            driver.step();
        }
        return driver.current().findViewById(id);
    }

    /** A finger's tap on the middle of the view, handed to its window as the touch screen does. */
    private static void tap(View view) {
        drag(view, 0);
    }

    /** A finger put on the middle of the view and drawn dy pixels down the screen (up when negative). */
    static void drag(View view, int dy) {
        // getLocationInWindow fills the view's top-left corner in window coordinates; e.g. a 200
        // by 40 view at (20, 100) gives the middle (120, 120).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // The events go to the root view, so every parent on the way may intercept them, as with a
        // real touch.
        View window = view.getRootView();
        // All events share this down time, which marks them as one gesture.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dy 0 no move is sent and the gesture is a tap; otherwise ten moves 10 ms apart each
        // go a tenth further, e.g. dy -300 gives y-30, y-60 up to y-300 at 100 ms.
        for (int i = 1; dy != 0 && i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The finger lifts at 120 ms at the end point of the drag.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A copy of the content server's data that a test may change while the app runs. */
    static File contentData() throws Exception {
        // A fresh temporary directory, so edits never touch the files under stubs/data/content.
        File data = Files.createTempDirectory("content").toFile();
        // Top-level files are copied and may be edited; directories are only linked, so a change
        // inside one would change the originals.
        for (File file : new File("stubs/data/content").listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(data, file.getName()).toPath());
            } else {
                Files.createSymbolicLink(new File(data, file.getName()).toPath(), file.getAbsoluteFile().toPath());
            }
        }
        // Cleared again by endActivities.
        System.setProperty("stubs.content.data", data.getPath());
        return data;
    }

    /**
     * Every occurrence is replaced, so a general pattern such as a breaking flag changes all
     * stories at once.
     */
    private static void replace(File file, String what, String with) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails the test when the data no longer holds the expected text, rather than leaving the
        // data unchanged without notice.
        assertTrue(text.contains(what));
        Files.write(file.toPath(), text.replace(what, with).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void alertTableShowsTheFeedAndATapOpensTheStory() throws Exception {
        // The copy is made before the driver, so the app reads the editable data from its start.
        File data = contentData();
        StartDriver driver = driver(ALERTS);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);

        ListView table = (ListView) await(driver, R.id.alert_table_list);
        // The alert feed holds three alerts at the start.
        assertEquals(3, table.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row, which serves as the clicked
        // view.
        View first = table.getAdapter().getView(0, null, table);
        driver.snapshot(driver.current());
        table.performItemClick(first, 0, 0);

        // The first alert's story opens.
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        assertEquals("Flash flood warning for the Popo Agie canyon", story.getStory().getTitle());

        // while the story is read for the bars' two-minute update interval, a new alert, a breaking story and a
        // new live show come in; back on the section front the table and the bars show them
        replace(new File(data, "alerts.json"), "{\"104\": [", "{\"104\": [{\"action\": \"scheme://section?id=41\", "
                + "\"alertTitle\": \"ROADS\", \"text\": \"Highway 287 reopens over Beaver Rim\"},");
        // Each new entry is put at the front of its array, so it becomes the first alert and the
        // newest story.
        replace(new File(data, "stories.json"), "{\"stories\": [", "{\"stories\": [{\"category_id\": 41, "
                + "\"assetid\": \"lj-1000\", \"age\": 1, \"breaking\": true, \"title\": \"Sinks Canyon road washes out\"},");
        // Renames the live show so that the live bar's title can be told apart after the update.
        replace(new File(data, "publications.json"), "Journal Live at Five", "Journal Live at Six");
        // Wall-clock time, 125 s, covers the two-minute update interval with a margin; the sleep
        // lets the app's own threads fetch while the looper is stepped.
        for (long end = System.currentTimeMillis() + 125000; System.currentTimeMillis() < end; ) {
            driver.step();
            Thread.sleep(800);
        }
        // Back returns to the section front that was left open.
        story.onBackPressed();
        // One more row and ticker entry each: table 3 to 4, ticker 2 to 3, and the live show
        // renamed.
        driver.until(() -> driver.current() == front && table.getAdapter().getCount() == 4
                && ((ViewGroup) front.findViewById(R.id.horiztonal_outer_layout_id)).getChildCount() == 3
                && ((TextView) front.findViewById(android.R.id.title)).getText().toString().endsWith("Six"));
        driver.snapshot(front);
        // The new alert was put first in the feed, so it fills row 0.
        assertTrue(((TextView) table.getAdapter().getView(0, null, table).findViewById(R.id.title)).getText().toString()
                .contains("Highway 287 reopens over Beaver Rim"));
        // The ticker is looked up once and its children are read after each update.
        ViewGroup ticker = front.findViewById(R.id.horiztonal_outer_layout_id);
        assertEquals("Sinks Canyon road washes out",
                ((TextView) ticker.getChildAt(0).findViewById(R.id.newsTitle)).getText().toString().trim());
        assertEquals("Journal Live at Six", ((TextView) front.findViewById(android.R.id.title)).getText().toString());

        // while the reader stays on the front, another alert, breaking story and live show come in; the table and the
        // bars show them after one update interval (the next tick), not two
        replace(new File(data, "alerts.json"), "{\"104\": [", "{\"104\": [{\"action\": \"scheme://section?id=41\", "
                + "\"alertTitle\": \"ROADS\", \"text\": \"South Pass road open again\"},");
        // Same pattern as before, putting the new story at the front of the list.
        replace(new File(data, "stories.json"), "{\"stories\": [", "{\"stories\": [{\"category_id\": 41, "
                + "\"assetid\": \"lj-1004\", \"age\": 1, \"breaking\": true, \"title\": \"Rockslide closes Highway 28\"},");
        replace(new File(data, "publications.json"), "Journal Live at Six", "Journal Live at Seven");
        // Waits at most 130 s and stops as soon as all three changes show: 5 rows, 4 ticker
        // entries, the Seven title.
        for (long end = System.currentTimeMillis() + 130000; System.currentTimeMillis() < end && !(table.getAdapter().getCount() == 5
                && ticker.getChildCount() == 4 && ((TextView) front.findViewById(android.R.id.title)).getText().toString().endsWith("Seven")); ) {
            driver.step();
            Thread.sleep(800);
        }
        // Checked again outside the loop, because the loop also ends when time runs out.
        assertEquals(5, table.getAdapter().getCount());
        assertEquals(4, ticker.getChildCount());
        assertEquals("Journal Live at Seven", ((TextView) front.findViewById(android.R.id.title)).getText().toString());

        // then an alert without a title comes in, the breaking stories are withdrawn and the live show loses its
        // stream: on the next tick both bars are gone, and the table's rows, scrolled to its end, show their own alerts
        replace(new File(data, "alerts.json"), "\"textColor\": \"#212121\"}\n],", "\"textColor\": \"#212121\"},\n  {\"alertTitle\": \"\", \"text\": \"Chains required\"}\n],");
        // Flips every breaking story off, so the breaking bar has nothing to show.
        replace(new File(data, "stories.json"), "\"breaking\": true", "\"breaking\": false");
        // An empty stream leaves the live bar nothing to play.
        replace(new File(data, "publications.json"), "\"stream\": \"https://content.publisher.example/api/video/live-at-five.m3u8\"", "\"stream\": \"\"");
        // Waits for both bars to disappear and the sixth row to appear.
        for (long end = System.currentTimeMillis() + 130000; System.currentTimeMillis() < end && !(table.getAdapter().getCount() == 6
                && !front.findViewById(R.id.breakingNewsLayout).isShown() && !front.findViewById(R.id.liveTVLayout).isShown()); ) {
            driver.step();
            Thread.sleep(800);
        }
        assertEquals(6, table.getAdapter().getCount());
        // Scrolls to the last row; the steps let the list lay out its recycled rows.
        table.setSelection(5);
        driver.steps(3);
        // Each visible child is compared with a fresh row for the same adapter position, so a
        // recycled row that kept another alert's title fails here.
        for (int i = 0; i < table.getChildCount(); i++) {
            View own = table.getAdapter().getView(table.getFirstVisiblePosition() + i, null, table);
            assertEquals(((TextView) own.findViewById(R.id.title)).getText().toString(),
                    ((TextView) table.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Position 5 is the last of the six rows.
        assertEquals(5, table.getLastVisiblePosition());
        assertFalse(front.findViewById(R.id.breakingNewsLayout).isShown());
        assertFalse(front.findViewById(R.id.liveTVLayout).isShown());
        assertTrue(table.isShown());

        // the publisher adds a breaking story again: a pull to refresh shows it in the bar
        replace(new File(data, "stories.json"), "{\"stories\": [", "{\"stories\": [{\"category_id\": 41, "
                + "\"assetid\": \"lj-1008\", \"age\": 1, \"breaking\": true, \"title\": \"Wind River bridge reopens\"},");
        // Called directly, as a pull to refresh would call it.
        front.onRefresh();
        // The refresh brings the breaking bar back without waiting for an update tick.
        driver.until(() -> front.findViewById(R.id.breakingNewsLayout).isShown() && ticker.getChildCount() > 0);
        assertEquals("Wind River bridge reopens",
                ((TextView) ticker.getChildAt(0).findViewById(R.id.newsTitle)).getText().toString().trim());

        // its X closes the table with its buttons
        front.findViewById(R.id.closeAlertTable).performClick();
        // All three views hide together when the close button is clicked.
        assertFalse(table.isShown());
        assertFalse(front.findViewById(R.id.closeAlertTable).isShown());
        assertFalse(front.findViewById(R.id.moreVertical).isShown());
    }

    @Test
    public void breakingNewsTickerOpensTheStory() throws Exception {
        StartDriver driver = driver(ALERTS);
        // A non-null result means the section front started within the limit.
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));

        // the scrolling ticker holds the breaking stories, newest first; the second one is tapped
        await(driver, R.id.newsTitle);
        ViewGroup ticker = driver.current().findViewById(R.id.horiztonal_outer_layout_id);
        // The feed holds two breaking stories at the start.
        assertEquals(2, ticker.getChildCount());
        // Child 1 is the second, older story, since the ticker shows the newest first.
        TextView second = ticker.getChildAt(1).findViewById(R.id.newsTitle);
        assertEquals("Tigers advance to the state semifinal", second.getText().toString().trim());
        second.performClick();

        // The story opened is the tapped one, matched by title.
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        assertEquals("Tigers advance to the state semifinal", story.getStory().getTitle());
    }

    @Test
    public void liveTvBarOpensTheStreamInTheVideoPlayer() throws Exception {
        StartDriver driver = driver(ALERTS);
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));

        // Waits for the live TV bar to show before reading its title.
        View bar = await(driver, R.id.liveTVLayout);
        assertEquals("Journal Live at Five", ((TextView) bar.findViewById(android.R.id.title)).getText().toString());
        // Clicking the bar starts the video player with the stream.
        bar.performClick();

        VideoPlayerActivity player = (VideoPlayerActivity) driver.runUntil(VideoPlayerActivity.class, 20000);
        // The stream and title travel to the player as intent extras.
        assertEquals("https://content.publisher.example/api/video/live-at-five.m3u8",
                player.getIntent().getStringExtra(VideoPlayerActivity.VIDEO_URL));
        assertEquals("Journal Live at Five", player.getIntent().getStringExtra(VideoPlayerActivity.VIDEO_TITLE));
    }

    @Test
    public void headerWeatherOpensTheNativeWeatherPage() throws Exception {
        // the paper (its timeline first in the menu) has a live radio stream too: the header offers it
        replace(new File(contentData(), "publications.json"), "{\"id\": 41, ", "{\"id\": 49, \"name\": \"radio\", "
                + "\"label\": \"Lander Radio\", \"atype\": \"liveaudio\", \"uri\": \"https://content.publisher.example/api/media/live-radio.wav\"},\n"
                + "     {\"id\": 41, ");
        StartDriver driver = driver(ALERTS);
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        // The radio entry makes the header show the radio section.
        assertTrue(driver.current().findViewById(R.id.radioSection).isShown());

        View header = await(driver, R.id.weatherLayout);
        // The temperature arrives after the header shows, so the test waits until it has text.
        driver.until(() -> ((TextView) header.findViewById(R.id.temperature)).length() > 0);
        assertEquals("41°", ((TextView) header.findViewById(R.id.temperature)).getText().toString());
        // A click on the header opens the native weather page.
        header.performClick();

        // Waits for the weather activity, then for its main layout.
        NativeWeatherActivity weather = (NativeWeatherActivity) driver.runUntil(NativeWeatherActivity.class, 20000);
        await(driver, R.id.main_layout_weather);
        assertEquals("Lander, WY", ((TextView) weather.findViewById(R.id.location)).getText().toString());
        assertEquals("Partly Cloudy", ((TextView) weather.findViewById(R.id.cur_condition)).getText().toString());
        // The forecast data holds four hourly and four daily entries.
        assertEquals(4, ((RecyclerView) weather.findViewById(R.id.hourly_forecast)).getAdapter().getItemCount());
        assertEquals(4, ((RecyclerView) weather.findViewById(R.id.weekly_forecast)).getAdapter().getItemCount());
        // The radar and video forecast parts show alongside the forecast.
        assertTrue(weather.findViewById(R.id.radar_title).isShown());
        assertTrue(weather.findViewById(R.id.video_forecast_layout).isShown());
    }

    @Test
    public void homePageShowsTheSectionGridAndOpensASection() throws Exception {
        // This remote config starts the app on the home page grid.
        StartDriver driver = driver("stubs/data/content/remote-config-homepage.json");
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);

        assertEquals("Frontier Home", ((TextView) front.findViewById(R.id.sectionName)).getText().toString());
        // The grid is the first child of the home page container.
        RecyclerView grid = (RecyclerView) ((ViewGroup) front.findViewById(R.id.sfHomePageFragmentContainer)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The section's icon URL comes from the server data.
        assertEquals("https://content.publisher.example/api/images/thumb-sports.png", SectionHandler.getSection(52).mIconUrl);
        // Child 1 is the second laid-out cell, here Sports.
        View sports = grid.getChildAt(1);
        assertEquals("Dubois Sports", ((TextView) sports.findViewById(R.id.sectionLabel)).getText().toString());
        // A click on the cell opens that section.
        sports.performClick();

        // The section's content loads asynchronously, so the test waits until the model holds
        // section 52 and its list.
        driver.until(() -> SectionContentModel.getInstance().getSection() != null
                && SectionContentModel.getInstance().getSection().mSectionId == 52
                && SectionContentModel.getInstance().getContentList() != null);
        assertEquals("Rams win their home opener", SectionContentModel.getInstance().getContentList().get(0).getTitle());

        // the section shows over the home page and takes the finger: a tap on its first story row opens it
        ListView list = (ListView) await(driver, R.id.sfListView);
        // Waits for at least two rows; by the test's own comment child 1 is the first story row.
        driver.until(() -> list.getChildCount() > 1);
        driver.snapshot(front);
        // A real tap through the window checks that the section, not the home page under it, takes
        // the finger.
        tap(list.getChildAt(1));
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        assertNotNull(story);
        // The tapped row opens its story, matched by title.
        assertEquals("Rams win their home opener", story.getStory().getTitle());
    }

    /**
     * Joins the items' asset ids with spaces, so a list compares as one string in its order.
     */
    private static String titles(java.util.List<ContentTable.ContentItem> items) {
        StringBuilder titles = new StringBuilder();
        for (ContentTable.ContentItem item : items) {
            titles.append(item.getAssetId()).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void timelineMergesTheChosenSectionsNewestFirst() throws Exception {
        // The alerts config starts the app on the timeline.
        StartDriver driver = driver(ALERTS);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);

        // by default the favourite sections, News and Sports
        assertEquals(40, SectionContentModel.getInstance().getSection().mSectionId);
        // The News (lj-1xxx) and Sports (lj-2xxx) stories merged by age, newest first.
        assertEquals("lj-1001 lj-2001 lj-1002 lj-2002 lj-1003", titles(SectionContentModel.getInstance().getContentList()));

        front.findViewById(R.id.timeline_settings).performClick();
        // One step lets the dialog fragment's transaction commit.
        driver.step();
        DialogFragment settings = (DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag("TimelineSettingsFragment");
        GridView sections = settings.getView().findViewById(R.id.sectionList);
        // The dialog shows one cell per section that can be chosen, three here.
        assertEquals(3, sections.getAdapter().getCount());
        // each cell has its own fill: the chosen News in the app colour, the unchosen third in white
        ListAdapter cells = sections.getAdapter();
        View news = cells.getView(0, null, sections), third = cells.getView(2, null, sections);
        // Fills are read from the GradientDrawable each cell has as its background.
        assertEquals(AppConfig.getAppColorScheme(), ((GradientDrawable) news.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.WHITE, ((GradientDrawable) third.getBackground()).getColor().getDefaultColor());
        // Position 1 deselects Sports and position 2 selects the third section, whose ids start
        // with lj-3.
        sections.performItemClick(null, 1, 0);
        sections.performItemClick(null, 2, 0);
        // a tap on the dialog's title closes it, and the timeline stays
        tap(((ViewGroup) settings.getView()).getChildAt(0));
        driver.step();
        assertNull(front.getSupportFragmentManager().findFragmentByTag("TimelineSettingsFragment"));

        driver.until(() -> SectionContentModel.getInstance().getContentList() != null
                && titles(SectionContentModel.getInstance().getContentList()).contains("lj-3001"));
        // The Sports stories are gone and the third section's story is merged in by age.
        assertEquals("lj-1001 lj-1002 lj-3001 lj-1003", titles(SectionContentModel.getInstance().getContentList()));
        // The section front stays loaded after the dialog closes.
        assertTrue(front.isSectionFrontLoaded());
        assertTrue(front.findViewById(R.id.sfListView).isShown());

        // the update interval passes; the user reads News, then goes back to the timeline, which keeps News
        long old = System.currentTimeMillis() - 24 * 3600 * 1000L;
        UserPrefs.setTimelineLastUpdated(old);
        for (int id : new int[] {41, 43}) {
            SectionTable.getInstance().setLastUpdated(id, old);
        }
        // Opens News, waits for its list, then goes back to the timeline.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(41), front);
        driver.until(() -> SectionContentModel.getInstance().getSection().mSectionId == 41
                && SectionContentModel.getInstance().getContentList() != null);
        SectionSelectorFragment.loadSection(SectionHandler.getSection(40), front);
        driver.until(() -> SectionContentModel.getInstance().getSection().mSectionId == 40
                && SectionContentModel.getInstance().getContentList() != null);
        // The timeline keeps the chosen sections after the update.
        assertEquals("lj-1001 lj-1002 lj-3001 lj-1003", titles(SectionContentModel.getInstance().getContentList()));
    }

    /**
     * Joins the section ids with spaces, in list order.
     */
    private static String sectionIds(java.util.List<SectionHandler.NewsSection> sections) {
        StringBuilder ids = new StringBuilder();
        for (SectionHandler.NewsSection section : sections) {
            ids.append(section.mSectionId).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void myHomeShowsAlertsAndSectionsAndItsEditPageReordersThem() throws Exception {
        // This remote config starts the app on My Home.
        StartDriver driver = driver("stubs/data/content/remote-config-myhome.json");
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        MyHomeFragment myHome = (MyHomeFragment) front.getSupportFragmentManager()
                .findFragmentById(R.id.sfHomePageFragmentContainer);
        RecyclerView grid = myHome.getView().findViewById(R.id.recyclerView);
        // Waits until the content has loaded and starts with the alert.
        driver.until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                && MyHomeSectionModel.getInstance().getContentList().get(0) instanceof AlertTableItem);

        // the alert first, then the configured sections with at least min_items stories each
        java.util.List<Object> content = MyHomeSectionModel.getInstance().getContentList();
        assertEquals("Teton Pass closed for avalanche control", ((AlertTableItem) content.get(0)).getAlertDescriptionText());
        // The configured sections, in their configured order.
        assertEquals("61 62", sectionIds(MyHomeSectionModel.getInstance().getSectionList()));
        int stories = 0;
        for (Object item : content) {
            // Counts only the stories, not the alert or the section headers.
            stories += item instanceof ContentTable.ContentItem ? 1 : 0;
        }
        // Six stories across the configured sections.
        assertEquals(6, stories);

        // My Home is joined to its activity: its title shows, the timeline's wrench does not, and a finger drawn
        // up the page hides the header, drawn down shows it again
        assertEquals("My Gazette", ((TextView) front.findViewById(R.id.sectionName)).getText().toString());
        // The timeline's wrench stays hidden on My Home.
        assertFalse(front.findViewById(R.id.timeline_settings).isShown());
        // A drag 300 px up hides the header; the step lets the change take effect before it is
        // read.
        drag(grid, -300);
        driver.step();
        assertEquals(View.GONE, front.findViewById(R.id.headerLayout).getVisibility());
        // A drag 300 px down shows the header again.
        drag(grid, 300);
        driver.step();
        assertEquals(View.VISIBLE, front.findViewById(R.id.headerLayout).getVisibility());

        // Clicks each cell that has an edit icon, which opens the edit page.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.ivEdit) != null) {
                grid.getChildAt(i).performClick();
            }
        }
        // One step lets the edit page's fragment transaction commit.
        driver.step();
        // The edit page is a child fragment of My Home, tagged with its class name.
        MyHomeEditPageFragment edit = (MyHomeEditPageFragment) myHome.getChildFragmentManager()
                .findFragmentByTag(MyHomeEditPageFragment.class.getName());
        RecyclerView rows = edit.getView().findViewById(R.id.recyclerView);
        // a drag of Sports (row 2, under the "my topics" header) onto News (row 1), then save
        ((MyHomeEditPageAdapter) rows.getAdapter()).onRowMoved(2, 1);
        // Saving writes the new order back.
        edit.getView().findViewById(R.id.btnSubmit).performClick();

        // The new order shows once the sections reload.
        driver.until(() -> sectionIds(MyHomeSectionModel.getInstance().getSectionList()).equals("62 61"));
        assertEquals("62 61", sectionIds(MyHomeSectionModel.getInstance().getSectionList()));
    }

    /**
     * Works only for fragments added with their class name as tag; the current activity is read
     * again at each check.
     */
    private static <T extends Fragment> T awaitFragment(StartDriver driver, Class<T> type) throws Exception {
        driver.until(() -> ((FragmentActivity) driver.current()).getSupportFragmentManager()
                .findFragmentByTag(type.getName()) != null);
        return type.cast(((FragmentActivity) driver.current()).getSupportFragmentManager()
                .findFragmentByTag(type.getName()));
    }

    @Test
    public void decliningTheUserConsentSheetClosesTheApp() throws Exception {
        // The consent config makes the app ask for user consent at start.
        StartDriver driver = driver(CONSENT);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        // Waits for the consent sheet to appear.
        driver.until(() -> front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment") != null);
        DialogFragment consent = (DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag("UserConsentBottomSheetDialogFragment");

        // A decline on the consent sheet closes the app.
        consent.getDialog().findViewById(R.id.btnDecline).performClick();

        // The activity is finishing right after the click, with no step in between.
        assertTrue(front.isFinishing());
        // The refusal leaves consent unaccepted in the user prefs.
        assertFalse(UserPrefs.isUserConsentAccepted());
    }

    @Test
    public void acceptedConsentLeadsToThePushAndLocationPrompts() throws Exception {
        StartDriver driver = driver(CONSENT);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        driver.until(() -> front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment") != null);
        ((DialogFragment) front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment"))
                .getDialog().findViewById(R.id.btnAccept).performClick();
        // One step lets the accept handler ask for the notification permission.
        driver.step();

        // the notification permission (API 33+), granted
        ShadowActivity.PermissionsRequest push = shadowOf(front).getLastRequestedPermission();
        // The notification permission is the first entry of the last request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, push.requestedPermissions[0]);
        // The permission is granted in the shadow application before the result is delivered by
        // hand, since the request gets no answer otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        front.onRequestPermissionsResult(push.requestCode, push.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Push counts as enabled once the permission is granted.
        assertTrue(WhizFCMInterface.isPushEnabled(front));

        // the geofence's location prompt, then the system's
        LocationPermissionDialogFragment location = awaitFragment(driver, LocationPermissionDialogFragment.class);
        // Sharing the location leads to the system's permission request.
        location.getDialog().findViewById(R.id.btnShareLocation).performClick();
        ShadowActivity.PermissionsRequest fine = shadowOf(front).getLastRequestedPermission();
        // Fine location is the second entry of that request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, fine.requestedPermissions[1]);
    }

    @Test
    public void acceptedConsentWithNotificationsAllowedGoesOnToTheCcpaOverlay() throws Exception {
        // notifications allowed before, so accepting asks nothing for push
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The same consent config as the tests above.
        StartDriver driver = driver(CONSENT);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        driver.until(() -> front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment") != null);
        ((DialogFragment) front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment"))
                .getDialog().findViewById(R.id.btnAccept).performClick();

        // the detector places this machine's address in California
        driver.until(() -> front.getSupportFragmentManager().findFragmentById(R.id.section_front_container)
                instanceof CCPAMessageDialogFragment);
        // The CCPA overlay takes the section front's container.
        assertTrue(front.getSupportFragmentManager().findFragmentById(R.id.section_front_container)
                instanceof CCPAMessageDialogFragment);
    }

    @Test
    public void ccpaOverlayLeadsToTheDoNotSellSetting() throws Exception {
        // The same consent config as the tests above.
        StartDriver driver = driver(CONSENT);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        // the detector places this machine's address in California
        assertTrue(UserPrefs.isCCPADeviceInCA());
        driver.until(() -> front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment") != null);
        ((DialogFragment) front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment"))
                .getDialog().findViewById(R.id.btnAccept).performClick();
        // Waits until the overlay takes the section front's container.
        driver.until(() -> front.getSupportFragmentManager().findFragmentById(R.id.section_front_container)
                instanceof CCPAMessageDialogFragment);

        // "click here" in the overlay opens the do-not-sell settings
        TextView message = front.findViewById(R.id.ccpaMessage);
        // The first clickable span in the message is the "click here" link.
        ClickableSpan clickHere = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0];
        clickHere.onClick(message);
        driver.until(() -> front.getSupportFragmentManager().findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT") != null);
        PrivacySettingsFragment privacy = (PrivacySettingsFragment) front.getSupportFragmentManager()
                .findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT");
        // Opening the settings from the overlay counts as the CCPA notice accepted.
        assertTrue(UserPrefs.isCCPAAccpeted());
        // The setting is off, 0, until the switch is checked, and turns to 1 after it.
        assertEquals(0, CCPAHelper.getSettings().rdpValue);

        ((CompoundButton) privacy.getView().findViewById(R.id.dontSellMyInfoSwitch)).setChecked(true);
        assertEquals(1, CCPAHelper.getSettings().rdpValue);
        // The IAB string that the settings hold once the switch is on.
        assertEquals("1YYN", CCPAHelper.getSettings().iabValue);

        // a delete request goes to the mail app and its ids to the data endpoint
        privacy.getView().findViewById(R.id.deleteData).performClick();
        // The server collects data requests in AlertFeeds.DATA_REQUESTS; the last one is this
        // request.
        driver.until(() -> !AlertFeeds.DATA_REQUESTS.isEmpty());
        JSONObject upload = AlertFeeds.DATA_REQUESTS.get(AlertFeeds.DATA_REQUESTS.size() - 1);
        // The id is 32 lower-case hex digits.
        assertTrue(upload.getString("FAID").matches("[0-9a-f]{32}"));
        assertTrue(upload.getBoolean("CAU"));
        // The driver's leftToOthers list holds the intents handed to other apps; the last is the
        // mail.
        Intent mail = driver.leftToOthers.get(driver.leftToOthers.size() - 1);
        assertEquals("privacy@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail carries the same id as the upload, which ties the two together.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("FAID: " + upload.getString("FAID")));
    }

    @Test
    public void tickerShowsTheConfiguredPageAtItsHeight() throws Exception {
        StartDriver driver = driver(ALERTS);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);

        // The ticker is a WebView whose last loaded URL shows its page.
        WebView ticker = front.findViewById(R.id.tickerLayout);
        // The page's key, 104, is the same key the alert feed uses.
        assertEquals("https://content.publisher.example/api/ticker/104", shadowOf(ticker).getLastLoadedUrl());
        // The height is 32 scaled by Utils.scalePixels for this device's density.
        assertEquals(Utils.scalePixels(front, 32), ticker.getLayoutParams().height);
    }

    @Test
    public void weatherSdkSectionAsksForLocationThenOpensTheForecast() throws Exception {
        // notifications allowed before, so that no other permission request is under way
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The alerts config serves the weather sections 45 and 47 as well.
        StartDriver driver = driver(ALERTS);
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        LocationManager locationManager = (LocationManager) front.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned on so that location counts as available.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // without the location permission the section asks for it first
        SectionSelectorFragment.loadSection(SectionHandler.getSection(45), front);
        awaitFragment(driver, LocationPermissionDialogFragment.class).getDialog()
                .findViewById(R.id.btnShareLocation).performClick();
        // Fine location is the second entry of the request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(front).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // With both location permissions granted, the same section opens the forecast activity.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(45), front);
        FragmentActivity forecast = (FragmentActivity) driver.runUntil(BSForecastActivity.class, 20000);

        // on the paper as shipped (ads off, no banner code) the device location's page is built from the first fix,
        // which the fused location provider (a device service) delivers
        Location fix = new Location("fused");
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        GPSManager.getInstance().onLocationChanged(fix);
        // The location page is a child of one of the forecast's fragments, so each fragment's
        // child manager is searched.
        driver.until(() -> forecast.getSupportFragmentManager().getFragments().stream().anyMatch(fragment -> fragment
                .getChildFragmentManager().getFragments().stream().anyMatch(BSForecastLocationFragment.class::isInstance)));
        // The steps let the page finish its work before the forecast is closed.
        driver.steps(10);
        forecast.finish();
        // Waits until the section front is current again.
        driver.runUntil(SectionFrontActivity.class, 10000);
        // Section 47 opens the weather map.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(47), front);
        assertNotNull(driver.runUntil(BSMapActivity.class, 20000));
    }

    // the rules underneath

    @Test
    public void alertTableRoutesSectionAndVideoActions() throws Exception {
        StartDriver driver = driver(ALERTS);
        // The alerts config serves alerts with section and video actions.
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        // Waits for the alert table to show.
        ListView table = (ListView) await(driver, R.id.alert_table_list);

        // scheme://section?id=42 opens that section
        table.performItemClick(table.getAdapter().getView(1, null, table), 1, 1);
        driver.until(() -> SectionContentModel.getInstance().getSection() != null
                && SectionContentModel.getInstance().getSection().mSectionId == 42);
        // The section's content model holds section 42 once it opens.
        assertEquals(42, SectionContentModel.getInstance().getSection().mSectionId);

        // scheme://video?url= plays the URL with the alert's text as its title
        table.performItemClick(table.getAdapter().getView(2, null, table), 2, 2);
        VideoPlayerActivity player = (VideoPlayerActivity) driver.runUntil(VideoPlayerActivity.class, 20000);
        // The alert's URL plays in the player, with the alert's text as title.
        assertEquals("https://content.publisher.example/api/video/live-at-five.m3u8",
                player.getIntent().getStringExtra(VideoPlayerActivity.VIDEO_URL));
        assertEquals("Journal Live at Five", player.getIntent().getStringExtra(VideoPlayerActivity.VIDEO_TITLE));
    }

    @Test
    public void myHomeKeepsTheUsersOrderAndTrimsEachStoryListToMinItems() throws Exception {
        StartDriver driver = driver("stubs/data/content/remote-config-myhome.json");
        SectionFrontActivity front = (SectionFrontActivity) driver.run(StartDriver.launcherIntent(),
                SectionFrontActivity.class, 40000);
        // The user's choice puts Outdoors (63) before News (61).
        MyHomeSectionModel.getInstance().saveUserHomeSections(front, new java.util.ArrayList<>(java.util.Arrays.asList(
                SectionHandler.getSection(63), SectionHandler.getSection(61))));
        // Waits until the download is over and the list holds both the add-section marker and
        // section 63.
        driver.until(() -> !MyHomeSectionModel.getInstance().isDownloading()
                && MyHomeSectionModel.getInstance().getContentList().contains("ADD_SECTION")
                && MyHomeSectionModel.getInstance().getContentList().contains(SectionHandler.getSection(63)));

        // The user's order is kept.
        assertEquals("63 61", sectionIds(MyHomeSectionModel.getInstance().getSectionList()));
        // on a phone a story list shorter than min_items shows what it has (Outdoors: one), a longer one is cut
        // to min_items (News: three of four)
        StringBuilder cells = new StringBuilder();
        // Builds one string from the list: " | id:" per section, then its stories' asset ids.
        for (Object item : MyHomeSectionModel.getInstance().getContentList()) {
            if (item instanceof SectionHandler.NewsSection) {
                cells.append(" | ").append(((SectionHandler.NewsSection) item).mSectionId).append(':');
            } else if (item instanceof ContentTable.ContentItem) {
                cells.append(' ').append(((ContentTable.ContentItem) item).getAssetId());
            }
        }
        // Outdoors shows its one story; News shows three of its four.
        assertEquals(" | 63: jg-3001 | 61: jg-1001 jg-1002 jg-1003", cells.toString());
    }
}
