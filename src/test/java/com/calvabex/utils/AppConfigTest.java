package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void eachConfigReplacesTheLastOne() throws Exception {
        AppConfig.readFromJson(new JSONObject("{\"paper_name\":\"Daily \",\"about_text\":\"About us\","
                + "\"video_ads\":\"https://ads.example/preroll\",\"live_video_ads\":\"https://ads.example/live\"}"));
        assertEquals("Daily", AppConfig.getPaperName());
        assertEquals("About us", AppConfig.getAboutText());
        assertEquals("https://ads.example/preroll", AppConfig.getPrerollUrl());
        assertEquals("https://ads.example/live", AppConfig.getLiveVideoPrerollAd());

        AppConfig.readFromJson(new JSONObject("{\"paper_name\":\"Weekly\"}"));
        assertEquals("Weekly", AppConfig.getPaperName());
        assertNull(AppConfig.getAboutText());
        assertNull(AppConfig.getPrerollUrl());
    }
}
