/*
 * Checks how AudioDownloadsModel finds downloads among the files in the app's files directory,
 * whose names take the form section::title::file. A download is matched to an audio URL by the
 * last part of its name, also when that part is a cut-short prefix of the URL's file name.
 * Deleting a download removes its file.
 */
package com.calvabex.audiodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvabex.database.AudioDownloadsTable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadsModelTest {

    @Test
    public void downloadIsFoundByItsAudioUrlEvenWhenItsNameWasCutShort() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File episode = new File(app.getFilesDir(), "Podcasts::Morning show::episode-01.mp3");
        // Its last part, a-long-episode-na, is a prefix of a-long-episode-name.mp3, which
        // isDownloaded below still matches.
        File cutShort = new File(app.getFilesDir(), "Podcasts::A very long title cut at 25::a-long-episode-na");
        assertTrue(episode.createNewFile() && cutShort.createNewFile()
                && new File(app.getFilesDir(), "FeedDatabase.db").createNewFile());
        AudioDownloadsModel model = AudioDownloadsModel.getInstance();

        AudioDownloadsTable.AudioDownloadItem item = model.getDownloadInfo("https://media.example/pod/episode-01.mp3");
        // The local path is the bare file name, not a full path.
        assertEquals("Podcasts::Morning show::episode-01.mp3", item.getLocalFilePath());
        // The title is the middle part of the name.
        assertEquals("Morning show", item.getTitle());
        assertTrue(model.isDownloaded("https://media.example/pod/a-long-episode-name.mp3"));
        // No file name ends in episode-02.mp3 or in a prefix of it, so there is no entry and the
        // result is null.
        assertNull(model.getDownloadInfo("https://media.example/pod/episode-02.mp3"));

        // Deleting by URL removes the file itself, and isDownloaded then turns false.
        model.deleteDownloadItem("https://media.example/pod/episode-01.mp3");
        assertFalse(episode.exists());
        assertFalse(model.isDownloaded("https://media.example/pod/episode-01.mp3"));
    }
}
