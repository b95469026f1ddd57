package com.calvabex.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubs.servers.ContentServer;

/** The content cache of a section: served from the `content` table until it is older than the update interval. */
@RunWith(RobolectricTestRunner.class)
public class SectionContentModelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SectionContentModel model = SectionContentModel.getInstance();

    /** Asks the model for the section's content and waits for its answer. */
    private String load(SectionHandler.NewsSection section) throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        model.deleteObservers();
        model.addObserver((observable, arg) -> answered.countDown());
        model.getContent(context, section);
        answered.await(10, TimeUnit.SECONDS);
        return model.getContentList().stream().map(ContentTable.ContentItem::getAssetId)
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void cacheServesTheSectionUntilTheUpdateIntervalHasPassed() throws Exception {
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, "stubs/data/content/remote-config.json");
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        File data = Files.createTempDirectory("content").toFile();
        for (File file : new File("stubs/data/content").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        ContentServer.start(data);
        NetworkHelper.getSections(context, true); // the section rows that keep the time of their content
        SectionHandler.NewsSection news = new SectionHandler.NewsSection();
        news.mSectionId = 11;
        UserPrefs.setUpdateInterval(15);

        assertEquals("[rl-1001, rl-1002, rl-1003]", load(news));
        for (int i = 0; i < 50 && SectionTable.getInstance().getLastUpdated(11) <= 0; i++) {
            Thread.sleep(100); // the content is cached by a thread of its own
        }

        // a new story on the server is not fetched while the cache is fresh
        File stories = new File(data, "stories.json");
        String json = new String(Files.readAllBytes(stories.toPath()), StandardCharsets.UTF_8);
        Files.write(stories.toPath(), json.replace("{\"stories\": [", "{\"stories\": [{\"category_id\": 11, "
                + "\"assetid\": \"rl-1000\", \"age\": 1, \"title\": \"Water main break\"},").getBytes(StandardCharsets.UTF_8));
        assertEquals("[rl-1001, rl-1002, rl-1003]", load(news));

        // 16 minutes old: fresh for an interval of 30 minutes, expired for one of 15
        SectionTable.getInstance().setLastUpdated(11, System.currentTimeMillis() - 16 * 60000L);
        UserPrefs.setUpdateInterval(30);
        assertEquals("[rl-1001, rl-1002, rl-1003]", load(news));
        UserPrefs.setUpdateInterval(15);
        assertEquals("[rl-1000, rl-1001, rl-1002, rl-1003]", load(news));
    }
}
