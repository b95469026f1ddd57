/*
 * Each test first loads a ccpa section into AppConfig, because CCPAHelper.getSettings checks its
 * ccpa_display flag before building anything from the stored opt-in choice.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CCPA settings: none while CCPA is off, opted in by default, and the do-not-sell choice sets the ad flags. */
@RunWith(RobolectricTestRunner.class)
public class CCPAHelperTest {

    @Test
    public void settingsAreNullWhileCcpaIsOff() throws Exception {
        AppConfig.readFromJson(new JSONObject("{\"ccpa\":{\"ccpa_display\":\"0\"}}"));

        assertNull(CCPAHelper.getSettings());
    }

    @Test
    public void aUserWhoNeverChoseIsOptedInAndDoNotSellTogglesTheFlags() throws Exception {
        AppConfig.readFromJson(new JSONObject("{\"ccpa\":{\"ccpa_display\":\"1\"}}"));
        CCPAHelper.Settings settings = CCPAHelper.getSettings();
        // With no stored choice, all three values take their off state.
        assertEquals(0, settings.rdpValue);
        assertEquals("1YNN", settings.iabValue);
        assertEquals("false", settings.taboolaCdnsValue);

        // Choosing do-not-sell sets rdpValue to 1, turns the third character of the IAB string
        // from N to Y, and sets the flag string to "true".
        CCPAHelper.setOptInPrefs(true);
        settings = CCPAHelper.getSettings();
        assertEquals(1, settings.rdpValue);
        assertEquals("1YYN", settings.iabValue);
        assertEquals("true", settings.taboolaCdnsValue);

        // Clearing the choice restores exactly the never-chose values, so an unset choice and
        // false give the same settings.
        CCPAHelper.setOptInPrefs(false);
        settings = CCPAHelper.getSettings();
        assertEquals(0, settings.rdpValue);
        assertEquals("1YNN", settings.iabValue);
        assertEquals("false", settings.taboolaCdnsValue);
    }
}
