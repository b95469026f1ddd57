package com.calvabex.analytics;

import static org.junit.Assert.assertEquals;

import com.calvabex.utils.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The rules under J48: each custom dimension of a hit keeps its own index, on both trackers. */
@RunWith(RobolectricTestRunner.class)
public class WhizGoogleAnalyticsTest {
    @Test
    public void screenViewKeepsEveryDimensionOnBothTrackers() throws Exception {
        AppConfig.readFromJson(new JSONObject().put("google_analytics_key_android", "UA-1-1")
                .put("google_analytics_key_rollup", "UA-2-1"));
        Analytics.startTracking(RuntimeEnvironment.getApplication());

        WhizGoogleAnalytics.logScreenView("Story", "Sports", "bridge", "https://site.example/s/1");

        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("GoogleAnalytics")) {
                hits.add(item.msg);
            }
        }
        assertEquals(2, hits.size());
        for (String hit : hits) {
            for (String dimension : new String[]{"&cd1=Sports", "&cd2=False", "&cd3=False",
                    "&cd4=https://site.example/s/1", "&cd5=bridge", "&cd10=Android", "&t=screenview"}) {
                assertEquals(hit, true, hit.contains(dimension));
            }
        }
    }
}
