/*
 * Stores two stories, in sections 11 and 12, through Database.saveContent and follows one of them
 * through saving, a section refresh and removal. saveStory copies a story only when it is in that
 * section's content, and the saved copy keeps its title and URL after the section's content is
 * deleted. removeSavedStory reports whether there was a copy to remove. Both content tables are
 * emptied first, because the ContentTable instance is shared.
 */
package com.calvabex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Saved stories: copies in `saved_content` that outlive the section's cache, kept per section. */
@RunWith(RobolectricTestRunner.class)
public class SavedStoriesTest {

    /**
     * Sets only the fields the saved copy is checked on; the URL is built from the asset id.
     */
    private static ContentTable.ContentItem story(int section, String assetId, String title) {
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setSectionId(section);
        item.setAssetId(assetId);
        item.setType("story");
        item.setTitle(title);
        item.setUrl("https://content.publisher.example/stories/" + assetId);
        return item;
    }

    @Test
    public void savedStoryOutlivesTheSectionsRefreshUntilRemoved() {
        ContentTable table = ContentTable.getInstance();
        table.deleteAllContent();
        table.deleteAllSavedContent();
        // The list is copied into an ArrayList, which is what saveContent takes.
        Database.saveContent(new ArrayList<>(Arrays.asList(story(11, "rl-1001", "Bridge"), story(12, "rl-2001", "Final"))));

        assertTrue(table.saveStory("rl-1001", 11));
        assertFalse(table.saveStory("rl-1001", 12)); // not in that section's content
        assertTrue(table.isSaved("rl-1001", 11));
        // The story is saved for section 11 only; the same asset id in section 12 has no saved
        // copy.
        assertFalse(table.isSaved("rl-1001", 12));

        table.deleteSectionContent(11); // a refresh replaces the section's content
        // The saved copy holds its own title, so deleting the section's content does not empty it.
        assertEquals("Bridge", table.getSavedContentList().get(0).getTitle());
        // The URL set through setUrl comes back from getUri of the saved copy.
        assertEquals("https://content.publisher.example/stories/rl-1001",
                table.getSavedStoryContent("rl-1001", 11).getUri());

        assertTrue(table.removeSavedStory("rl-1001", 11));
        // A second removal finds nothing to remove and returns false.
        assertFalse(table.removeSavedStory("rl-1001", 11));
        assertFalse(table.isSaved("rl-1001", 11));
    }
}
