package com.calvabex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentTableTest {

    private static ContentTable.ContentItem item(long id, int section, String type, String url) {
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setContentId(id);
        item.setSectionId(section);
        item.setAssetId("asset" + id);
        item.setType(type);
        item.setTitle("Story " + id);
        item.setUrl(url);
        return item;
    }

    @Test
    public void savedStoriesAndSectionsAreFoundAgain() {
        Database.saveContent(new ArrayList<>(Arrays.asList(
                item(1, 7, "video", "https://news.example/v1"),
                item(2, 8, "story", "https://news.example/s2"))));
        ContentTable contents = ContentTable.getInstance();

        ContentTable.ContentItem video = contents.findStoryContentByUrl("https://news.example/v1", 7);
        assertEquals("Story 1", video.getTitle());
        assertEquals(7, video.getSectionID());
        assertEquals("Story 2", contents.findStoryContentByUrl("https://news.example/s2").getTitle());
        assertNull(contents.findStoryContentByUrl("https://news.example/v1", 8));
        assertEquals(5, contents.getAllContentList(7, false).get(0).getTypeId());
        assertEquals(0, contents.getAllContentList(8, false).get(0).getTypeId());

        SectionTable.Section section = new SectionTable.Section();
        section.setSectionId(7);
        section.setSectionName("video");
        section.setSectionLabel("Video");
        section.setSectionAType("video");
        section.setSourceUri("https://news.example/video.json");
        Database.saveSections(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(section)), -1);
        SectionTable.getInstance().setLastUpdated(7, 1234L);
        assertEquals(1234L, SectionTable.getInstance().getLastUpdated(7));
        assertEquals(-1, SectionTable.getInstance().getLastUpdated(8));
    }
}
