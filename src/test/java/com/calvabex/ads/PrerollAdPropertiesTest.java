/*
 * Checks how preroll ad properties pick their video ad code: a section's own code wins, and an
 * empty section code falls back to the app-wide code stored under the video_ads preference.
 * configure writes that preference and then calls AppConfig.init, so it must run before any
 * properties are read.
 */
package com.calvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calvabex.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrerollAdPropertiesTest {

    private static void configure(String videoAds) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREF_ID, Context.MODE_PRIVATE).edit()
                .putString("video_ads", videoAds).commit();
        // The commit comes first, so the value is already stored when AppConfig.init runs.
        AppConfig.init();
    }

    @Test
    public void sectionPrerollWinsAndSectionsWithoutOneGetTheAppWideOne() {
        configure("https://ads.example/vast/app");
        assertEquals("https://ads.example/vast/section", PrerollAdProperties.forSection("https://ads.example/vast/section").getVideoAdCode());
        // An empty section code counts as none, so the app-wide code is used.
        assertEquals("https://ads.example/vast/app", PrerollAdProperties.forSection("").getVideoAdCode());
        assertEquals("https://ads.example/vast/app", PrerollAdProperties.getDefaultProperties().getVideoAdCode());

        configure(null);
        // With no app-wide code and no section code, forSection gives null rather than properties
        // with an empty code.
        assertNull(PrerollAdProperties.forSection(null));
    }
}
