/*
 * Tests drive the app's start from a launcher intent through a StartDriver built on a work
 * directory and a remote-config stub. They then check the static app state the start leaves behind
 * (AppConfig, SectionHandler, SectionContentModel, UserPrefs) and the views of the activity it
 * reached. setOnline switches Robolectric's shadow connectivity so that the splash screen's
 * offline error, retry and cancel paths can be reached. In the group test, a simulated GPS fix
 * sets the order of the paper list.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.pushnotification.PushType;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** Start-up and config sync, and choosing a publication, from the launcher intent, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Single-paper config stub that most tests start from; the group test passes a different stub
     * that lists several papers.
     */
    private static final String ONE_PAPER = "stubs/data/content/remote-config.json";

    /**
     * Each call builds a new StartDriver on the same directory under target, so tests differ only
     * in the config stub they pass.
     */
    private static StartDriver driver(String remoteConfig) throws Exception {
        return new StartDriver(new File("target/start-tests"), remoteConfig);
    }

    /**
     * Online installs a connected Wi-Fi NetworkInfo as the active network; offline clears both the
     * network list and the active info, so neither reports a connection.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            // Arguments are the detailed state, the Wi-Fi type, subtype 0, isAvailable true and
            // the plain CONNECTED state.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(manager).clearAllNetworks();
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }

    @Test
    public void launcherSyncsConfigPrefetchesFirstSectionAndOpensSectionFront() throws Exception {
        StartDriver driver = driver(ONE_PAPER);

        // The launcher start must end on the section front; a null result fails the test.
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));

        assertEquals("Riverton Ledger", AppConfig.getPaperName());
        // Section labels and the paper name come from the synced config stub, so a failed sync
        // fails these checks.
        assertEquals("Business", SectionHandler.getSection(13).mLabel);
        // The content model must hold section 11 and, first in its list, the story the content
        // stub supplies for it.
        assertEquals(11, SectionContentModel.getInstance().getSection().mSectionId);
        assertEquals("County board approves new bridge over the Wind River",
                SectionContentModel.getInstance().getContentList().get(0).getTitle());
        // A successful start must leave the cache flag set.
        assertTrue(new UserPrefs(MFApp.getContext()).isCacheAvilable());
    }

    @Test
    public void offlineStartUsesTheCacheOrOffersRetry() throws Exception {
        StartDriver driver = driver(ONE_PAPER);
        // The run result is not checked: offline, the start stays on the splash screen, which the
        // next two lines assert.
        setOnline(false);
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 3000);
        SplashScreenActivity splash = (SplashScreenActivity) driver.current();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.errMsgLayout).getVisibility());

        // After reconnecting, a tap on retry must carry the same start on to the section front.
        setOnline(true);
        splash.findViewById(R.id.retry).performClick();
        assertNotNull(driver.runUntil(SectionFrontActivity.class, 40000));

        // offline again, with the cache of the first start: the section front opens from it
        setOnline(false);
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        // Section 12's label here can only come from what the online start stored, since no
        // network is active.
        assertEquals("Sports", SectionHandler.getSection(12).mLabel);
    }

    @Test
    public void offlineCancelEndsTheStart() throws Exception {
        StartDriver driver = driver(ONE_PAPER);
        setOnline(false);
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 3000);
        // Cancel on the offline error must finish the splash activity rather than leave it
        // waiting.
        driver.current().findViewById(R.id.cancel).performClick();
        assertTrue(driver.current().isFinishing());
    }

    @Test
    public void pushOpenedStartReachesTheStory() throws Exception {
        StartDriver driver = driver(ONE_PAPER);
        String url = "https://content.publisher.example/stories/rl-2001";

        // The push extras (article type, section 12, story URL) must route the start past the
        // section front to the story view.
        StoryViewActivity story = (StoryViewActivity) driver.run(StartDriver.launcherIntent()
                .putExtra("PushNotification", true).putExtra("PushType", PushType.ARTICLE).putExtra("SectionId", 12)
                .putExtra("WhizStoryUrl", url), StoryViewActivity.class, 40000);

        assertEquals(url, story.getStory().getUri());
        assertEquals("Wolverines win the regional final 28-21", story.getStory().getTitle());
    }

    @Test
    public void groupStartListsPapersByDistanceAndSyncsTheChosenOne() throws Exception {
        StartDriver driver = driver("stubs/data/content/remote-config-group.json");
        // Location permission and a fix near Casper let the selector sort the group's papers by
        // distance.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location casper = new Location(LocationManager.GPS_PROVIDER);
        casper.setLatitude(42.85);
        casper.setLongitude(-106.32);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(casper);

        PaperSelectorActivity selector = (PaperSelectorActivity) driver.run(StartDriver.launcherIntent(),
                PaperSelectorActivity.class, 40000);
        RecyclerView list = selector.findViewById(R.id.paperList);
        // Rows are read from the first three children in order, so the joined string checks the
        // sort order, nearest first.
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tvPaperName)).getText().toString();
        }
        assertEquals("Casper Courier, Riverton Ledger, Cheyenne Herald", String.join(", ", names));

        // Tapping the third row picks Cheyenne Herald, so its publication id 103 and first section
        // 31 must follow.
        list.getChildAt(2).performClick();
        assertNotNull(driver.runUntil(SectionFrontActivity.class, 40000));

        assertEquals(103, new UserPrefs(MFApp.getContext()).getCurrentPubId());
        assertEquals("Cheyenne Herald", AppConfig.getPaperName());
        assertEquals(31, SectionContentModel.getInstance().getSection().mSectionId);

        // the menu names the chosen paper beside "Change"
        driver.current().findViewById(R.id.sectionSelector_button).performClick();
        driver.steps(5);
        TextView paperName = driver.current().findViewById(R.id.tvPaperName);
        assertTrue(paperName.isShown());
        assertEquals("Cheyenne Herald", paperName.getText().toString());
        // A positive width shows the name is laid out on screen, not only set on the view.
        assertTrue(paperName.getWidth() > 0);
    }
}
