/*
 * Exercises the reader's paths through the app, each from a fresh launcher start that reaches the
 * section front. The paths are the section list and its refresh, a story with font size, save,
 * share, video and comments, the menu's sections and sub-sections, search, saved stories,
 * settings, galleries, media and web pages. Views are found by id or by row tag and clicked
 * directly, and StartDriver's steps and runUntil let the app's work finish. Results are read from
 * shadows, the app's models and tables, and log lines. Shared helpers gather visible texts, pick
 * the story page a pager shows, open menu tabs, click list rows by text and build tapped link
 * requests.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The reading jobs from the launcher intent, against the content server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingJobsTest {

    /**
     * Starts from the launcher with the stock Remote Config and returns once the section front
     * shows.
     */
    private static StartDriver start(String name) throws Exception {
        // a new process starts with no current section (the app's statics outlive a test in Robolectric's sandbox)
        SectionContentModel.getInstance().destroy();
        // Each test writes its output under its own folder name. The start must reach the front
        // within 40 seconds, so a failed start stops the test here.
        StartDriver driver = new StartDriver(new File("target/reading-tests/" + name),
                "stubs/data/content/remote-config.json");
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        return driver;
    }

    /** Texts of the shown views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only a shown, non-empty TextView counts. A ViewGroup is searched child by child in index
        // order, so a row with a visible title and a hidden caption yields just the title.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String storyPage(StoryViewActivity story) {
        // Several StoryDetailFragments can be attached at once, so the page is the one whose last
        // loaded HTML contains the shown story's title. An empty string means none did.
        for (Fragment fragment : story.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StoryDetailFragment && fragment.getView() != null) {
                WebView web = fragment.getView().findViewById(R.id.webView);
                // The shadow keeps the HTML given to the WebView's last loadDataWithBaseURL call.
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
                if (html.contains(story.getStory().getTitle())) {
                    return html;
                }
            }
        }
        return "";
    }

    /** Opens the menu (section selector button) and one of its tabs. */
    static View menuTab(StartDriver driver, int tab) throws Exception {
        // Steps after each click so the menu, then the tab, are in place before the next lookup.
        driver.current().findViewById(R.id.sectionSelector_button).performClick();
        driver.steps(5);
        driver.current().findViewById(tab).performClick();
        driver.steps(5);
        // The tab's content is shown in fragment_container, which callers search.
        return driver.current().findViewById(R.id.fragment_container);
    }

    private static void clickItem(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // Child indexes count from the first visible row, so the adapter position adds
                // getFirstVisiblePosition. With row 3 on top, child 1 clicks position 4.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Only visible rows are searched, so a text scrolled out of view fails here and the
        // message lists the rows that were shown.
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** A main-frame link the user tapped. */
    private static WebResourceRequest request(String url) {
        // Stands for a user's tap on a top-level link: main frame, no redirect, with a gesture,
        // GET, and no headers. This is the request shouldOverrideUrlLoading is handed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void sectionFrontListsTheServersStoriesFromItsFeedAndRefreshesThem() throws Exception {
        // The stub content is copied to a temporary folder so the test can edit publications.json
        // and stories.json without touching stubs/data/content.
        File data = Files.createTempDirectory("content").toFile();
        for (File file : new File("stubs/data/content").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // the publication turns in-app parsing on: the section reads its RSS feed
        File publications = new File(data, "publications.json");
        // replaceFirst needs the exact text, with one space after the colon; any other spacing
        // leaves the flag at 0 without an error.
        Files.write(publications.toPath(), new String(Files.readAllBytes(publications.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"android_inapp_parsing\": \"0\"", "\"android_inapp_parsing\": \"1\"")
                .getBytes(StandardCharsets.UTF_8));
        // Set for this test only and cleared in finally, because system properties are
        // process-wide and later tests must see the stub folder again.
        System.setProperty("stubs.content.data", data.getPath());
        try {
            StartDriver driver = start("j3");
            SectionFrontActivity front = (SectionFrontActivity) driver.current();
            // The model's list must hold the feed's three stories in this order. Section 11 stores
            // exactly three, and the log shows that section 11's RSS URL was read.
            assertEquals("[County board approves new bridge over the Wind River, Library extends weekend hours, "
                            + "Snow plows ready for the first storm of the season]",
                    SectionContentModel.getInstance().getContentList().stream().map(ContentTable.ContentItem::getTitle)
                            .collect(java.util.stream.Collectors.toList()).toString());
            assertTrue(texts(front.findViewById(R.id.sfListView)).contains("Library extends weekend hours"));
            assertEquals(3, ContentTable.getInstance().getAllContentList(11, false).size());
            assertTrue(ShadowLog.getLogsForTag("MF").stream()
                    .anyMatch(log -> log.msg.equals("Section Url: https://content.publisher.example/api/rss/11")));

            File stories = new File(data, "stories.json");
            String json = new String(Files.readAllBytes(stories.toPath()), StandardCharsets.UTF_8);
            // the new story has a picture; four older ones run the list past the screen
            StringBuilder more = new StringBuilder("{\"category_id\": 11, \"assetid\": \"rl-1000\", \"age\": 1, \"title\": "
                    + "\"Water main break closes Federal Boulevard\", \"icon_uri\": \"https://content.publisher.example/api/images/thumb-news.png\"},");
            // Builds rl-1004 to rl-1007, each with age 2000 and no icon. Every entry ends in a
            // comma because the existing stories follow in the array, after the new rl-1000.
            for (int i = 4; i < 8; i++) {
                more.append("{\"category_id\": 11, \"assetid\": \"rl-100" + i + "\", \"age\": 2000, \"title\": \"Story " + i + "\"},");
            }
            Files.write(stories.toPath(), json.replace("{\"stories\": [", "{\"stories\": [" + more).getBytes(StandardCharsets.UTF_8));
            // Refresh reads the edited file; twenty steps let the load finish before the list is
            // read.
            front.onRefresh();
            driver.steps(20);
            ListView list = front.findViewById(R.id.sfListView);
            assertTrue(texts(list).contains("Water main break closes Federal Boulevard"));
            // after a finger's scroll each row without a picture takes the room of its text only, also the row the picture left
            HomeJobsTest.drag(list, -list.getHeight() / 2);
            driver.steps(10);
            assertFalse(texts(list).contains("Water main break closes Federal Boulevard"));
            // Every visible row must be exactly its text part's height plus the cell's top and
            // bottom padding, so no room is kept for a picture.
            for (int i = 0; i < list.getChildCount(); i++) {
                View cell = list.getChildAt(i).findViewById(R.id.col1);
                assertEquals(cell.findViewById(R.id.cellWithoutImage).getHeight() + cell.getPaddingTop() + cell.getPaddingBottom(),
                        cell.getHeight());
            }
        } finally {
            System.clearProperty("stubs.content.data");
        }
    }

    @Test
    public void storyOpensWithItsPageFontSizeSaveShareAndComments() throws Exception {
        StartDriver driver = start("j7");
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        // Tag 1 is the second row, so the story counter reads "2 of 3" over section 11's three
        // stories.
        front.findViewById(R.id.sfListView).findViewWithTag(1).performClick();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);

        assertEquals("Library extends weekend hours", story.getStory().getTitle());
        assertTrue(storyPage(story).contains("the main branch of the county library opens on Sundays"));
        assertEquals("2 of 3", ((TextView) story.findViewById(R.id.storyIndex)).getText().toString());

        story.findViewById(R.id.fontSize).performClick();
        driver.steps(3);
        DialogFragment font = (DialogFragment) story.getSupportFragmentManager()
                .findFragmentByTag("FONT_SETTINGS_DIALOG_FRAGMENT");
        SeekBar seekBar = font.getDialog().findViewById(R.id.seekBar);
        seekBar.setProgress(4);
        // The listener is also called directly with fromUser true, as a drag reports it. Progress
        // 4 gives a stored font size of 160, which the story's WebView then uses as its text zoom.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4, true);
        assertEquals(160, UserPrefs.getFontSize());
        WebView web = story.findViewById(R.id.webView);
        assertEquals(160, web.getSettings().getTextZoom());
        font.dismiss();

        // Save toggles: the first click stores rl-1002 in section 11, and the second removes it.
        story.findViewById(R.id.save).performClick();
        assertTrue(ContentTable.getInstance().isSaved("rl-1002", 11));
        story.findViewById(R.id.save).performClick();
        assertFalse(ContentTable.getInstance().isSaved("rl-1002", 11));

        story.findViewById(R.id.share).performClick();
        // The share goes out wrapped in a chooser, with the actual share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://content.publisher.example/stories/rl-1002"));

        // a link to an embedded video hands the player the video's own address
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("whiz://iframe-https://www.youtube.com/embed/abc")));
        Intent video = shadowOf(story).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://www.youtube.com/embed/abc", video.getStringExtra("youTubeUrl"));

        story.findViewById(R.id.comments).performClick();
        // Comments open in WebkitActivity at the story's page under /pages/comments/.
        WebkitActivity comments = (WebkitActivity) driver.runUntil(WebkitActivity.class, 10000);
        assertEquals("https://content.publisher.example/pages/comments/rl-1002",
                shadowOf((WebView) comments.findViewById(R.id.webkit)).getLastLoadedUrl());
    }

    @Test
    public void shareChooserTellsItsReceiverWhichAppWasPicked() throws Exception {
        StartDriver driver = start("j43");
        driver.current().findViewById(R.id.sfListView).findViewWithTag(0).performClick();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        // Installed with the label Mail, so the app can find a label for the component the chooser
        // reports.
        shadowOf(story.getPackageManager()).installPackage(mail);

        story.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the user picks the mail app: the chooser reports it through the share's pending broadcast
        PendingIntent picked = PendingIntent.getBroadcast(story, 999,
                new Intent(story, SharingHelper.SharingBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns only a pending intent the app already made with request code 999
        // and this receiver, so picked is the app's own. Sending it with EXTRA_CHOSEN_COMPONENT is
        // how the system chooser reports a pick.
        picked.send(story, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.example.mail", "org.example.mail.Compose")));
        driver.steps(3);

        // The receiver logs an event named by the chosen app's label and the shared story's URL;
        // rl-1001 is the story in the first row.
        assertTrue(ShadowLog.getLogsForTag("WhizGAV").stream().anyMatch(log -> log.msg.equals(
                "logEvent('Mail', 'https://content.publisher.example/stories/rl-1001')")));
    }

    @Test
    public void menuOpensSubSectionsOfAMainSection() throws Exception {
        StartDriver driver = start("j16");
        View menu = menuTab(driver, R.id.menu);
        ListView main = menu.findViewById(android.R.id.list);
        // The menu's main list in its order, one text per row.
        assertEquals("[News, Sports, Business, Photos, Obituaries, Listen Live, Podcasts, Video, Stations]", texts(main).toString());

        clickItem(main, "Business");
        driver.steps(5);
        clickItem(menu.findViewById(R.id.childList), "Markets");
        driver.steps(20);

        // Markets is section 14, a child of Business, and the front now lists its stories.
        assertEquals(14, SectionContentModel.getInstance().getSection().mSectionId);
        assertTrue(texts(driver.current().findViewById(R.id.sfListView)).contains("Cattle prices climb for a third week"));
    }

    @Test
    public void menuOpensEachSectionTypeItsOwnWay() throws Exception {
        StartDriver driver = start("j16-types");
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        SectionHandler.NewsSection isay = new SectionHandler.NewsSection();
        // Sections are built by hand with only the fields each type uses; type 5 opens the ISAY
        // dialog fragment instead of a list.
        isay.mSectionType = 5;
        isay.mLabel = "Send us a photo";
        SectionSelectorFragment.loadSection(isay, front);
        driver.steps(3);
        assertTrue(front.getSupportFragmentManager().findFragmentByTag("ISAY_DIALOG_FRAGMENT") instanceof ISayFragment);

        SectionHandler.NewsSection weather = new SectionHandler.NewsSection();
        weather.mSectionType = 13;
        weather.mUrl = "https://content.publisher.example/pages/weather";
        SectionSelectorFragment.loadSection(weather, front);
        // Type 13 starts NativeWeatherActivity with the section's URL in weatherUrl, and the front
        // stays in place.
        Intent opened = shadowOf(front).getNextStartedActivity();
        assertEquals(NativeWeatherActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(weather.mUrl, opened.getStringExtra("weatherUrl"));

        // A list section from the config, 12, still loads into the same front.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(12), front);
        driver.steps(20);
        assertTrue(texts(front.findViewById(R.id.sfListView)).contains("Wolverines win the regional final 28-21"));
    }

    @Test
    public void searchListsTheServersMatchesAndOpensOne() throws Exception {
        StartDriver driver = start("j14");
        View search = menuTab(driver, R.id.search);
        EditText term = search.findViewById(R.id.searchText);
        term.setText("bridge");
        // IME_ACTION_SEARCH stands for the keyboard's search key.
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.steps(20);
        // The results list is looked up once and read again after the second search, so its rows
        // must be replaced in place.
        ListView results = search.findViewById(android.R.id.list);
        assertTrue(texts(results).contains("Video: the bridge vote in two minutes"));
        // a second search in the same tab finds fewer stories
        term.setText("new bridge");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        driver.steps(20);

        assertTrue(texts(results).contains("County board approves new bridge over the Wind River"));
        assertFalse(texts(results).contains("Library extends weekend hours"));
        // Clicking the remaining match opens its story, whose page holds the story's body.
        clickItem(results, "County board approves new bridge over the Wind River");
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        assertTrue(storyPage(story).contains("The Fremont County board voted 4-1"));
    }

    @Test
    public void savedStoriesListOpensAndRemovesThem() throws Exception {
        StartDriver driver = start("j15");
        // An empty saved tab shows its placeholder text.
        assertTrue(texts(menuTab(driver, R.id.saved)).contains("No saved stories"));
        driver.current().onBackPressed();
        driver.steps(5);
        // the third row, scrolled into view (the mini player takes the bottom of the screen)
        ((ListView) driver.current().findViewById(R.id.sfListView)).setSelection(2);
        driver.steps(2);
        driver.current().findViewById(R.id.sfListView).findViewWithTag(2).performClick();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        // Saves rl-1003, then back returns to the front.
        story.findViewById(R.id.save).performClick();
        story.findViewById(R.id.back).performClick();
        driver.runUntil(SectionFrontActivity.class, 5000);

        View saved = menuTab(driver, R.id.saved);
        ListView list = saved.findViewById(R.id.listView);
        assertTrue(texts(list).contains("Snow plows ready for the first storm of the season"));
        clickItem(list, "Snow plows ready for the first storm of the season");
        story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        assertTrue(storyPage(story).contains("Road crews loaded sand and salt"));
        // Unsaving from the story removes rl-1003 from the table and, once the front is back, from
        // the saved list it shows.
        story.findViewById(R.id.save).performClick();
        driver.runUntil(SectionFrontActivity.class, 5000);

        assertFalse(ContentTable.getInstance().isSaved("rl-1003", 11));
        assertFalse(texts(driver.current().findViewById(R.id.fragment_container))
                .contains("Snow plows ready for the first storm of the season"));
    }

    @Test
    public void settingsPageSetsTheRefreshIntervalAndOpensAboutAndLegalPages() throws Exception {
        StartDriver driver = start("j17");
        View settings = menuTab(driver, R.id.setting);
        // The version is read from the settings page's visible texts.
        assertTrue(texts(settings).contains("Version 5.0.379"));
        ((EditText) settings.findViewById(R.id.refrershCnt)).setText("30");
        // Typing into the field stores the interval at once, with no confirm step.
        assertEquals(30, UserPrefs.getUpdateInterval());
        // an over-long interval: the field takes only as many digits as the refresh can count in seconds
        ((EditText) settings.findViewById(R.id.refrershCnt)).setText("99999999999");
        // Eleven nines become seven, 9999999, before they are stored.
        assertEquals(9999999, UserPrefs.getUpdateInterval());
        android.widget.CheckBox autoPlay = settings.findViewById(R.id.chkAutoPlayVdo);
        autoPlay.performClick();
        // The pref follows the box after each of two clicks, so both directions are checked.
        assertEquals(autoPlay.isChecked(), UserPrefs.isAutoPlayEnabled());
        autoPlay.performClick();
        assertEquals(autoPlay.isChecked(), UserPrefs.isAutoPlayEnabled());

        settings.findViewById(R.id.aboutApp).performClick();
        driver.steps(5);
        // The About page is a fragment over the front, found by its tag; its WebView got the
        // publication's text as data.
        Fragment about = ((SectionFrontActivity) driver.current()).getSupportFragmentManager()
                .findFragmentByTag("ABOUT_PAGE_FRAGMENT");
        assertTrue(shadowOf((WebView) about.getView().findViewById(R.id.aboutText)).getLastLoadDataWithBaseURL().data
                .contains("The Riverton Ledger: news of Fremont County since 1901."));
        driver.current().onBackPressed();
        driver.steps(5);

        // feedback goes to the mail app with the analytics and installation ids
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Registered so a mailto SENDTO intent resolves to an app.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "example.mail";
        mailApp.activityInfo.name = "example.mail.Compose";
        shadowOf(driver.current().getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        settings.findViewById(R.id.feedback).performClick();
        // filterEquals compares action, data, type, class, package and categories but not extras,
        // so any mailto SENDTO intent matches. The extras are then read from the first match.
        driver.until(() -> driver.leftToOthers.stream().anyMatch(mailto::filterEquals));
        Intent mail = driver.leftToOthers.stream().filter(mailto::filterEquals).findFirst().get();
        assertEquals("feedback@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // (?s) lets the dot cross line breaks. The body must hold FAID followed by 32 lowercase
        // hex digits and, later, FIID.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*FAID: [0-9a-f]{32}.*FIID: .*"));

        settings.findViewById(R.id.terms).performClick();
        // Terms open in WebkitActivity at the publication's terms page.
        WebkitActivity terms = (WebkitActivity) driver.runUntil(WebkitActivity.class, 10000);
        assertEquals("https://content.publisher.example/pages/terms",
                shadowOf((WebView) terms.findViewById(R.id.webkit)).getLastLoadedUrl());
    }

    @Test
    public void galleryOpensThePhotoViewerOverItsMedia() throws Exception {
        StartDriver driver = start("j8");
        // Photos is a gallery section, and its first row opens PhotoViewerActivity rather than a
        // story.
        clickItem(menuTab(driver, R.id.menu).findViewById(android.R.id.list), "Photos");
        driver.steps(20);
        driver.current().findViewById(R.id.sfListView).findViewWithTag(0).performClick();
        PhotoViewerActivity photos = (PhotoViewerActivity) driver.runUntil(PhotoViewerActivity.class, 20000);

        androidx.viewpager.widget.ViewPager pager = photos.findViewById(R.id.imagepager);
        // Two photos in the pager, and the first caption is visible.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(texts(photos.getWindow().getDecorView()).toString(),
                texts(photos.getWindow().getDecorView()).contains("The marching band leads the parade."));
        // the photo is the server's picture (120 x 80)
        android.widget.ImageView picture = pager.findViewById(R.id.imageView);
        // The drawable is waited for. 120 by 80 gives 120 / 80 = 1.5, checked to within 0.01.
        driver.until(() -> picture.getDrawable() != null);
        assertEquals(1.5, picture.getDrawable().getIntrinsicWidth() / (double) picture.getDrawable().getIntrinsicHeight(), 0.01);

        // back, then a story with no media (the News front's first): none of the parade's photos stay
        photos.onBackPressed();
        driver.steps(5);
        ContentTable.ContentItem story = new ContentTable.ContentItem();
        story.setAssetId("rl-1001");
        // Opened directly with a bare item that holds only rl-1001's asset id, in section 11.
        PhotoViewerActivity.openPhotoGallery(driver.current(), 11, story);
        PhotoViewerActivity none = (PhotoViewerActivity) driver.runUntil(PhotoViewerActivity.class, 20000);
        assertNotNull(none);
        androidx.viewpager.widget.ViewPager empty = none.findViewById(R.id.imagepager);
        // Either no adapter or an empty one counts as no media.
        assertTrue(empty.getAdapter() == null || empty.getAdapter().getCount() == 0);
        assertFalse(texts(none.getWindow().getDecorView()).contains("The marching band leads the parade."));
    }

    @Test
    public void storyMediaOpensTheMediaViewer() throws Exception {
        StartDriver driver = start("j8-media");
        View menu = menuTab(driver, R.id.menu);
        clickItem(menu.findViewById(android.R.id.list), "Business");
        driver.steps(5);
        clickItem(menu.findViewById(R.id.childList), "Markets");
        driver.steps(20);
        driver.current().findViewById(R.id.sfListView).findViewWithTag(0).performClick();
        StoryViewActivity story = (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
        // This Markets story carries two media items, and the counter shows the first.
        assertEquals("1 of 2", ((TextView) story.findViewById(R.id.photoCount)).getText().toString());

        // The feature image opens the media viewer, which shows that item's caption.
        story.findViewById(R.id.featureImage).performClick();
        MediaViewerActivity media = (MediaViewerActivity) driver.runUntil(MediaViewerActivity.class, 10000);
        assertEquals("Bidders at the Riverton auction.", ((TextView) media.findViewById(R.id.imageDesc)).getText().toString());
    }

    @Test
    public void webkitSectionOpensItsPageAndHandsPhoneLinksToTheDialer() throws Exception {
        StartDriver driver = start("j30");
        clickItem(menuTab(driver, R.id.menu).findViewById(android.R.id.list), "Obituaries");
        // Obituaries is a web section, so it opens WebkitActivity on its page.
        WebkitActivity page = (WebkitActivity) driver.runUntil(WebkitActivity.class, 10000);
        WebView web = page.findViewById(R.id.webkit);
        assertEquals("https://content.publisher.example/pages/obituaries", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("tel:3075550100")));
        // A tel: link is taken over, returning true, and handed out as ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void webkitSectionOpensInACustomTabWhenTheConfigSaysSo() throws Exception {
        // Cleared as start() does, because this test builds its own driver with the custom tabs
        // config.
        SectionContentModel.getInstance().destroy();
        StartDriver driver = new StartDriver(new File("target/reading-tests/j30-tab"),
                "stubs/data/content/remote-config-customtabs.json");
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        clickItem(menuTab(driver, R.id.menu).findViewById(android.R.id.list), "Obituaries");

        // Read from the application's shadow, not an activity's. The session extra checked below
        // is what marks a Custom Tabs intent.
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://content.publisher.example/pages/obituaries", tab.getDataString());
        assertTrue(tab.hasExtra(androidx.browser.customtabs.CustomTabsIntent.EXTRA_SESSION));
    }
}
