/*
 * Robolectric creates the application named in the manifest before the test body runs, so MFApp's
 * start-up work has already happened. The test then checks its results and follows foreground
 * tracking through an activity's lifecycle.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.calvabex.database.Database;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MFAppTest {

    @Test
    public void applicationFromTheManifestDoesTheStartUpWorkAndTracksTheForeground() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MFApp);
        // The static context is the same instance Robolectric created.
        assertSame(app, MFApp.getContext());
        assertTrue(MFApp.getAppStartAdFlag());
        // the database is open with its tables
        Database.getDB().rawQuery("SELECT * FROM content", null).close();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel is looked up by the name taken from the string resource.
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.notificationChannelName)));

        // No activity has started yet, so the app counts as backgrounded.
        assertFalse(MFApp.isAppForegrounded());
        // setup() runs create, start and resume, which marks the app foregrounded.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MFApp.isAppForegrounded());
        assertSame(controller.get(), MFApp.getInstance().getCurrentForegroundActivity(true));
        // Pause and stop together return the app to the background.
        controller.pause().stop();
        assertFalse(MFApp.isAppForegrounded());
    }
}
