package com.calvabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

    @Test
    public void staticAndInstanceCallersShareOneStoreAndTheAlarmClearsAsAWhole() {
        new UserPrefs(RuntimeEnvironment.getApplication()).setUser("ann");
        assertEquals("ann", UserPrefs.getUser());

        assertEquals(-1, UserPrefs.getAlarmSet());
        UserPrefs.setAlarmTime("07:30");
        UserPrefs.setSnoozeTime("10 mins");
        UserPrefs.setAlarmSet(0);
        assertEquals(0, UserPrefs.getAlarmSet());
        assertEquals("10 mins", UserPrefs.getSnoozeTime());

        UserPrefs.clearAlarmSharedPreferences();
        assertEquals(-1, UserPrefs.getAlarmSet());
        assertNull(UserPrefs.getAlarmTime());
        assertEquals("5 mins", UserPrefs.getSnoozeTime());
        assertEquals("Never", UserPrefs.getSelectedDays());
        assertEquals("ann", UserPrefs.getUser());
    }
}
