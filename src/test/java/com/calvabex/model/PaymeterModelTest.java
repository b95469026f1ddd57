/*
 * Checks PaymeterModel's monthly count of free views against the thresholds in the
 * paymeter_config_android preference. configure writes that preference and re-reads AppConfig,
 * which the model consults on each call.
 */
package com.calvabex.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PaymeterModelTest {

    private static void configure(String paymeterConfig) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREF_ID, Context.MODE_PRIVATE).edit()
                .putString("paymeter_config_android", paymeterConfig).commit();
        AppConfig.init();
    }

    @Test
    public void freeViewsAreCountedMonthlyAgainstTheConfiguredThresholds() {
        PaymeterModel paymeter = PaymeterModel.getInstance();
        // The list includes a null entry and a "message1" key. Free content ends at the largest
        // count, 4.
        configure("{\"paymeter_config\":[{\"count\":2,\"message\":\"1 left\"},null,{\"count\":4,\"message1\":\"last\"}]}");
        // The count belongs to the current month, so it is not reset on the first check.
        UserPrefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
        UserPrefs.setFreeStoryViewedCount(0);

        assertTrue(paymeter.canUsePaymeter());
        boolean[] shown = new boolean[6];
        for (int view = 0; view < 6; view++) {
            // Views 0 through 3 are free. From view 4 on, canUseFreeContent is false.
            assertTrue(view < 4 == paymeter.canUseFreeContent());
            shown[view] = paymeter.shallShowPaymeter();
            paymeter.incrementFreeContentUsedCount();
        }
        // one view before each threshold (2 and 4), then on every view past the free total
        assertTrue(!shown[0] && shown[1] && !shown[2] && shown[3] && shown[4] && shown[5]);

        // A month other than the stored one starts a new month, so the earlier views no longer
        // count.
        UserPrefs.setLastFreeStoryViewedInMonth((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12);
        assertTrue(paymeter.canUseFreeContent());
        assertFalse(paymeter.shallShowPaymeter());

        // An empty threshold list turns the paymeter and free content off.
        configure("{\"paymeter_config\":[]}");
        assertFalse(paymeter.canUsePaymeter());
        assertFalse(paymeter.canUseFreeContent());
        configure(null);
        assertFalse(paymeter.canUsePaymeter());
    }
}
