/*
 * Runs the app's start against Play Core's own fake update and review managers, and checks when an
 * update is offered and when a review is asked for. Robolectric shadows stand in for the two
 * factory classes, so the app always gets the fake the test set up or watches. The two library
 * packages are listed as instrumented because shadows only take hold on instrumented classes. Each
 * test writes a Remote Config file, starts the app to the section front through StartDriver, and
 * then reads the fakes' state.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.calvabex.utils.UserPrefs;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** In-app update and in-app review from the program's start, with Play Core's own fakes in place of Play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayCoreJobsTest.FakeUpdates.class, PlayCoreJobsTest.FakeReviews.class},
        instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.play.core.review"})
public class PlayCoreJobsTest {
    /** Play's update service as Play Core's FakeAppUpdateManager plays it. */
    @Implements(AppUpdateManagerFactory.class)
    public static class FakeUpdates {
        /**
         * Shared between a test and the shadow. A test must assign it before starting the app, or
         * the factory hands the app null.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        public static AppUpdateManager create(Context context) {
            // The context is ignored; every call returns the one fake the test holds.
            return manager;
        }
    }

    /** Play's review service as Play Core's FakeReviewManager plays it; it notes each review sheet it shows. */
    @Implements(ReviewManagerFactory.class)
    public static class FakeReviews {
        /**
         * Filled by every review manager this shadow creates, in the order the review flows are
         * launched. The review test reads its size and first element.
         */
        static final List<Activity> shownOver = new ArrayList<>();

        @Implementation
        public static ReviewManager create(Context context) {
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                    // Recorded before delegating, so apart from this record the fake behaves as it
                    // does on its own.
                    shownOver.add(activity);
                    return super.launchReviewFlow(activity, reviewInfo);
                }
            };
        }
    }

    /** Starts the Lookout publication with these extra Remote Config values, until the section front is shown. */
    private static StartDriver start(String extraRemoteConfig) throws Exception {
        File source = new File("target/start-tests-remote-config.json");
        // The extra text is pasted just before the closing brace, so it must begin with a comma.
        // With "" the file holds only BaseUrl and PubId; with the blocking-version text it also
        // gains that key. The same file is overwritten on each start.
        Files.write(source.toPath(), ("{\"BaseUrl\": \"https://content.publisher.example/api/\", \"PubId\": \"109\""
                + extraRemoteConfig + "}").getBytes(StandardCharsets.UTF_8));
        // Every start in this class writes into the same output folder.
        StartDriver driver = new StartDriver(new File("target/start-tests"), source.getPath());
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        return driver;
    }

    @Test
    public void availableUpdateIsOfferedFlexiblyOrImmediatelyAsRemoteConfigSays() throws Exception {
        FakeUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Version code 380 is on offer with no blocking version in the config, so the app takes
        // the flexible flow, seen here as the confirmation dialog.
        FakeUpdates.manager.setUpdateAvailable(380);
        start("");
        assertTrue(FakeUpdates.manager.isConfirmationDialogVisible());
        assertEquals(AppUpdateType.FLEXIBLE, (int) FakeUpdates.manager.getTypeForUpdateInProgress());

        // within a day of the last offer the next start does not ask again
        FakeUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        FakeUpdates.manager.setUpdateAvailable(380);
        start(", \"AndroidBlockingUpdateVersionCode\": \"380\"");
        assertFalse(FakeUpdates.manager.isImmediateFlowVisible() || FakeUpdates.manager.isConfirmationDialogVisible());

        // two days on, a version at or below the blocking version code must be installed at once
        UserPrefs.setAppUpdateCheckedDate(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        // The stored check date moves back by 2 * 24 * 3600 * 1000L = 172,800,000 ms, two days.
        // The fake from the previous start stays in place, still offering 380.
        start(", \"AndroidBlockingUpdateVersionCode\": \"380\"");
        assertTrue(FakeUpdates.manager.isImmediateFlowVisible());
    }

    @Test
    public void returnFromAStoryAsksForAReview() throws Exception {
        FakeUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        StartDriver driver = start("");
        SectionFrontActivity front = (SectionFrontActivity) driver.current();
        // Opens the first story of the front.
        ServiceJobsTest.tapCell(front, 0);
        driver.runUntil(StoryViewActivity.class, 20000).onBackPressed();
        driver.runUntil(SectionFrontActivity.class, 20000);

        // Exactly one review flow, launched over the front the reader came back to and not over
        // the story.
        assertEquals(1, FakeReviews.shownOver.size());
        assertTrue(FakeReviews.shownOver.get(0) instanceof SectionFrontActivity);
    }
}
