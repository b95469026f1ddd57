package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** J35 (paymeter) and the logins and subscription that open paid content, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MFApp.class)
public class PaidContentJobsTest {
    static final String PAID_PAPER = "stubs/data/content/remote-config-paid.json";

    /** The view of a section-front row: the app tags each row with its position in the list. */
    static View row(View view, int position) {
        if (Integer.valueOf(position).equals(view.getTag()) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), position);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the metered paper from the launcher, with no section shown yet (as in a new process). */
    static StartDriver start() throws Exception {
        SectionContentModel.getInstance().destroy();
        StartDriver driver = new StartDriver(new File("target/paid-tests"), PAID_PAPER);
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        return driver;
    }

    static StoryViewActivity openStory(StartDriver driver, int position) throws Exception {
        View row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            driver.step();
            row = row(driver.current().getWindow().getDecorView(), position);
        }
        row.performClick();
        return (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
    }

    static DialogFragment paymeter(Activity activity) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(PayMeterDialogFragment.TAG);
    }

    @Test
    public void paidStoriesAreCountedAgainstTheMonthlyPaymeterThenGated() throws Exception {
        StartDriver driver = start();

        StoryViewActivity story = openStory(driver, 0);
        assertNull(paymeter(story));
        assertEquals(1, UserPrefs.getFreeStoryViewedCount());
        story.finish();
        driver.runUntil(SectionFrontActivity.class, 10000);

        story = openStory(driver, 1);
        DialogFragment dialog = paymeter(story);
        assertEquals("One free story left this month.",
                ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
        assertEquals(2, UserPrefs.getFreeStoryViewedCount());
        dialog.dismiss();
        story.finish();
        driver.runUntil(SectionFrontActivity.class, 10000);

        story = openStory(driver, 0);
        assertNotNull(paymeter(story));
        assertFalse(PaymeterModel.getInstance().canUseFreeContent());
        assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(story, story.getStory()));
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void publishersOwnLoginStoresTheProductsAndLogsInAgainOnEachConfigLoad() throws Exception {
        StartDriver driver = start();
        openStory(driver, 0).finish();
        driver.runUntil(SectionFrontActivity.class, 10000);
        StoryViewActivity story = openStory(driver, 1);

        paymeter(story).getView().findViewById(R.id.login).performClick();
        DialogFragment login = null;
        for (int i = 0; i < 30 && login == null; i++) {
            driver.step();
            login = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT");
        }
        type(login.getView(), R.id.userName, "reader@lander.example");
        type(login.getView(), R.id.password, "sinks-canyon");
        login.getView().findViewById(R.id.login).performClick();
        for (int i = 0; i < 50 && !UserPrefs.isLoggedIn(); i++) {
            driver.step();
        }

        assertTrue(UserPrefs.isLoggedIn());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));

        // the next start loads the config and logs in again with the stored login
        new ProductsTable().deleteAll();
        assertEquals(Subscription.Status.SL_LIMITED, Subscription.getStatus(story, story.getStory()));
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));
    }
}
