/*
 * Tests NetworkHelper's section feeds as served by the stub content server. Before each test,
 * Firebase Remote Config is reset to read its values from the stub data, and then the server is
 * started. contents() sets android_inapp_parsing through AppConfig before each fetch, so one
 * section can be read from its RSS feed or from the JSON. The menu test serves a copy of the stub
 * data with the categories reversed, then checks the order SectionHandler builds from it.
 */
package com.calvabex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.servers.ContentServer;

/** The section feeds read from the content server: JSON and RSS parsing, and the sections' menu order. */
@RunWith(RobolectricTestRunner.class)
public class SectionFeedsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtTheContentServer() throws Exception {
        // The source property has to be set before the instance is recreated, because
        // getInstance() builds a new instance from it.
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, "stubs/data/content/remote-config.json");
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clears the instance left in the static field by an earlier test in the same sandbox, so
        // the next getInstance() reads the stub source.
        instance.set(null, null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        ContentServer.start();
    }

    private static SectionHandler.NewsSection section(int id, String rss) {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = id;
        section.mUrl = rss;
        return section;
    }

    private List<ContentTable.ContentItem> contents(boolean inAppParsing, SectionHandler.NewsSection section)
            throws Exception {
        // readFromJson stores the flag, and init() re-reads the config so the next fetch sees it.
        // The third argument to getSectionContents is false.
        AppConfig.readFromJson(new JSONObject().put("android_inapp_parsing", inAppParsing ? "1" : "0"));
        AppConfig.init();
        return NetworkHelper.getSectionContents(context, section, false);
    }

    private static List<String> titles(List<ContentTable.ContentItem> items) {
        return items.stream().map(ContentTable.ContentItem::getTitle).collect(Collectors.toList());
    }

    @Test
    public void sectionReadsItsRssOnlyWhenInAppParsingIsOn() throws Exception {
        // Section 11 is given the RSS URL of feed 12. With parsing on, the items come from that
        // feed rather than from section 11's JSON.
        SectionHandler.NewsSection news = section(11, "https://content.publisher.example/api/rss/12");

        assertEquals("[Wolverines win the regional final 28-21, Cross-country team sends three runners to state]",
                titles(contents(true, news)).toString());
        assertEquals("[County board approves new bridge over the Wind River, Library extends weekend hours, "
                + "Snow plows ready for the first storm of the season]", titles(contents(false, news)).toString());
        // a section without a feed reads its JSON even with in-app parsing on
        assertEquals(3, contents(true, section(11, null)).size());
    }

    @Test
    public void jsonAndRssGiveTheSameStory() throws Exception {
        // Item 1, the second story, is compared, read once from JSON and once from feed 11.
        ContentTable.ContentItem json = contents(false, section(11, null)).get(1);
        ContentTable.ContentItem rss = contents(true, section(11, "https://content.publisher.example/api/rss/11")).get(1);

        for (ContentTable.ContentItem item : new ContentTable.ContentItem[]{json, rss}) {
            assertEquals("rl-1002", item.getAssetId());
            assertEquals("Library extends weekend hours", item.getTitle());
            assertEquals("The main branch now opens on Sundays from noon to five.", item.getDescription());
            assertEquals("https://content.publisher.example/stories/rl-1002", item.getUri());
            assertEquals("https://content.publisher.example/pages/comments/rl-1002", item.getCommentsUrl());
            assertEquals(11, item.getSectionID());
            assertEquals("story", item.getType());
        }
        // both carry the date the server gives (140 minutes before now)
        assertEquals(json.getPubDate().getTime() / 60000, rss.getPubDate().getTime() / 60000);
        // The date is compared in whole minutes, within a two-minute tolerance of 140 minutes
        // before now. For example, a difference of 90 seconds passes.
        assertTrue(Math.abs(System.currentTimeMillis() - 140 * 60000L - json.getPubDate().getTime()) < 120000);
    }

    @Test
    public void galleryCarriesItsMediaListFromTheJson() throws Exception {
        // Section 15's first item is a gallery with type id 2. Its media list is kept as a JSON
        // array string.
        ContentTable.ContentItem gallery = contents(false, section(15, null)).get(0);

        assertEquals(2, gallery.getTypeId());
        JSONArray media = new JSONArray(gallery.getMediaList());
        assertEquals(2, media.length());
        assertEquals("Riders of the rodeo club.", media.getJSONObject(1).getString("caption"));
    }

    @Test
    public void menuKeepsTheServersOrderWithSubSectionsUnderTheirParent() throws Exception {
        // the publication's categories served in another order
        File data = Files.createTempDirectory("content").toFile();
        // The files are copied to a temporary directory, so rewriting publications.json leaves the
        // shared stub data unchanged.
        for (File file : new File("stubs/data/content").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        JSONObject publications = new JSONObject(new String(Files.readAllBytes(new File(data, "publications.json").toPath()),
                StandardCharsets.UTF_8));
        // Only the first publication's categories are reversed and written back.
        JSONObject paper = publications.getJSONArray("publications").getJSONObject(0);
        JSONArray categories = paper.getJSONArray("categories");
        JSONArray reversed = new JSONArray();
        for (int i = categories.length() - 1; i >= 0; i--) {
            reversed.put(categories.get(i));
        }
        paper.put("categories", reversed);
        Files.write(new File(data, "publications.json").toPath(), publications.toString().getBytes(StandardCharsets.UTF_8));
        ContentServer.start(data);

        // getSections is called with true, and initSections then builds the menu from those rows.
        SectionHandler.initSections(context, NetworkHelper.getSections(context, true));

        List<String> menu = new ArrayList<>();
        // Each entry is the section label followed by the labels of its sub-sections. Here Markets
        // nests under Business instead of appearing at the top level.
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            menu.add(section.mLabel + section.mSubSectionList.stream().map(s -> s.mLabel)
                    .collect(Collectors.toList()));
        }
        assertEquals("[Stations[], Video[], Podcasts[], Listen Live[], Obituaries[], Photos[], Business[Markets], Sports[], News[]]", menu.toString());
    }
}
