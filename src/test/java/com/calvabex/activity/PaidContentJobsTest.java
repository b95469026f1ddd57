/*
 * Robolectric tests that drive the app from its launcher through metered, login and in-app
 * subscription flows, then check the paymeter, the saved preferences and the subscription status.
 * Each test starts a fresh run through a StartDriver over a remote config. It opens stories by
 * finding tagged section-front rows, and moves the app forward with step, until and runUntil. The
 * helpers find clickable rows, read the HTML loaded into story web views, fill in text fields and
 * hand link taps straight to a page's WebViewClient. Tests that record a store purchase clear it
 * in a finally block.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The paymeter and the logins and subscription that open paid content, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PaidContentJobsTest {
    /**
     * Remote config of the metered paper, with the free-story limits that the first two tests
     * count against.
     */
    static final String PAID_PAPER = "stubs/data/content/remote-config-paid.json";

    /** The view of a section-front row: the app tags each row with its position in the list. */
    static View row(View view, int position) {
        // The tag must equal a boxed Integer and the view must have a click listener, so a row
        // whose tag is a String "0" or that cannot be tapped is passed over.
        if (Integer.valueOf(position).equals(view.getTag()) && view.hasOnClickListeners()) {
            return view;
        }
        // Depth-first search: the first matching descendant in child order wins, and null comes
        // back when the subtree holds none.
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
        // Clears the shared section content so the launch loads its sections again instead of
        // reusing those from an earlier test.
        SectionContentModel.getInstance().destroy();
        StartDriver driver = new StartDriver(new File("target/paid-tests"), PAID_PAPER);
        // Fails the test when the launcher does not reach the section front within the 40000
        // timeout.
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        return driver;
    }

    /**
     * Opens the story of the section-front row at the given position and returns it once it is the
     * current activity.
     */
    static StoryViewActivity openStory(StartDriver driver, int position) throws Exception {
        View row = null;
        // Rows appear only after the sections load, so the driver steps up to 100 times; if none
        // appears, row stays null and performClick fails the test.
        for (int i = 0; i < 100 && row == null; i++) {
            driver.step();
            row = row(driver.current().getWindow().getDecorView(), position);
        }
        row.performClick();
        return (StoryViewActivity) driver.runUntil(StoryViewActivity.class, 20000);
    }

    /**
     * Returns null when no paymeter is showing; the cast needs the activity to be a
     * FragmentActivity.
     */
    static DialogFragment paymeter(Activity activity) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(PayMeterDialogFragment.TAG);
    }

    @Test
    public void paidStoriesAreCountedAgainstTheMonthlyPaymeterThenGated() throws Exception {
        StartDriver driver = start();
        // limits 2 and 4: a view that reaches a limit shows that limit's message, and each free view opens its story
        String[] messages = {null, "Two free stories left this month.", null, "This is your last free story this month."};
        String[] bodies = {"closed until May", "voted five to two"};
        // Positions alternate 1, 0, 1, 0. View 2 reaches the first limit and view 4 the second, so
        // only those carry a message. bodies[view % 2] picks the text of the story just opened:
        // view 1 opens position 1 and expects "voted five to two".
        for (int view = 1; view <= 4; view++) {
            StoryViewActivity story = openStory(driver, view % 2);
            DialogFragment dialog = paymeter(story);
            // When no paymeter is found, null is compared with the null entries of messages, so a
            // dialog appearing on views 1 or 3 fails the test.
            assertEquals(messages[view - 1], dialog == null ? null
                    : ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
            // The stored count rises by one on each free view, from 1 to 4.
            assertEquals(view, UserPrefs.getFreeStoryViewedCount());
            assertTrue(storyPages(story.getWindow().getDecorView()).contains(bodies[view % 2]));
            // The dialog is dismissed before the story finishes, so the next round's paymeter
            // lookup cannot find a leftover dialog.
            if (dialog != null) {
                dialog.dismiss();
            }
            story.finish();
            driver.runUntil(SectionFrontActivity.class, 10000);
        }

        // The fifth view is past the last limit: the paymeter is shown, free content is refused,
        // and the page holds the opening line and the login stub in place of the full body.
        StoryViewActivity story = openStory(driver, 0);
        assertNotNull(paymeter(story));
        assertFalse(PaymeterModel.getInstance().canUseFreeContent());
        assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(story, story.getStory()));
        String page = storyPages(story.getWindow().getDecorView());
        assertTrue(page.contains("The road is closed above the park.") && page.contains("login-stub"));
        assertFalse(page.contains("closed until May"));

        // saved, its row in the saved stories bears the paid mark of its section
        story.findViewById(R.id.save).performClick();
        story.findViewById(R.id.back).performClick();
        driver.runUntil(SectionFrontActivity.class, 5000);
        ListView saved = ReadingJobsTest.menuTab(driver, R.id.saved).findViewById(R.id.listView);
        CharSequence title = ((TextView) saved.getChildAt(0).findViewById(R.id.tvTitle)).getText();
        // Exactly one ImageSpan in the first saved title is the paid mark; a plain String title
        // fails the instanceof check.
        assertTrue(title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), ImageSpan.class).length == 1);
    }

    /** The HTML that the story's web views show. */
    static String storyPages(View view) {
        // A WebView that has loaded data returns that HTML without searching its children; views
        // that have loaded nothing add an empty string.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }
        StringBuilder pages = new StringBuilder();
        // The loop condition also tests instanceof, so non-group views end the search with an
        // empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pages.append(storyPages(((ViewGroup) view).getChildAt(i)));
        }
        return pages.toString();
    }

    /**
     * Throws ClassCastException if the view with that id is not an EditText.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void publishersOwnLoginStoresTheProductsAndLogsInAgainOnEachConfigLoad() throws Exception {
        StartDriver driver = start();
        // Story 0 is opened and closed to use the first free view, so opening story 1 is the
        // second view, which reaches the first limit and shows the paymeter whose login button is
        // tapped next.
        openStory(driver, 0).finish();
        driver.runUntil(SectionFrontActivity.class, 10000);
        StoryViewActivity story = openStory(driver, 1);

        paymeter(story).getView().findViewById(R.id.login).performClick();
        DialogFragment login = null;
        // The login dialog is added asynchronously, so the driver steps up to 30 times until a
        // fragment with that tag exists.
        for (int i = 0; i < 30 && login == null; i++) {
            driver.step();
            login = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG_FRAGMENT");
        }
        type(login.getView(), R.id.userName, "reader@lander.example");
        type(login.getView(), R.id.password, "sinks-canyon");
        login.getView().findViewById(R.id.login).performClick();
        // Waits until the login response has been stored before checking the status.
        driver.until(() -> UserPrefs.isLoggedIn());

        assertTrue(UserPrefs.isLoggedIn());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));

        // the next start loads the config and logs in again with the stored login
        new ProductsTable().deleteAll();
        assertEquals(Subscription.Status.SL_LIMITED, Subscription.getStatus(story, story.getStory()));
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));

        // the settings page names the login beside Log Out, with no user name or password fields
        PushJobsTest.click(driver, R.id.sectionSelector_button);
        PushJobsTest.click(driver, R.id.setting);
        View settings = driver.current().findViewById(R.id.fragment_container);
        assertEquals("Logged in as: reader@lander.example", ((TextView) settings.findViewById(R.id.loginPrompt)).getText().toString());
        TextView logout = settings.findViewById(R.id.login);
        assertTrue(logout.isShown() && logout.getText().toString().equals("Log Out"));
        assertFalse(settings.findViewById(R.id.userName).isShown() || settings.findViewById(R.id.password).isShown());
    }

    /** A tap on a link of an in-app web page, as the WebView hands it to the page's client. */
    static void tapLink(WebView page, String url) {
        // The request reports a main-frame GET made by a user gesture, not a redirect, with no
        // headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Calls the client directly, so the URL is never loaded; the client's return value is
        // ignored.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request);
    }

    /** Starts the in-app subscription paper, whose config carries the tests' own key (TestPurchases) in a copy of the data. */
    static StartDriver startIapPaper() throws Exception {
        // Rewrites the license key in the publications file of the content data so that purchases
        // recorded by TestPurchases can be checked with it.
        File publications = new File(HomeJobsTest.contentData(), "publications.json");
        // replaceFirst changes only the first key, and only when the spacing around the colon
        // matches exactly; otherwise the file is written back unchanged.
        Files.write(publications.toPath(), new String(Files.readAllBytes(publications.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"google_license_key\": \"[^\"]*\"", "\"google_license_key\": \""
                        + com.calvabex.iap.TestPurchases.licenceKey() + "\"").getBytes(StandardCharsets.UTF_8));
        // The finally block clears the content-data property whether or not the start succeeds.
        try {
            SectionContentModel.getInstance().destroy();
            StartDriver driver = new StartDriver(new File("target/paid-tests"), "stubs/data/content/remote-config-iap.json");
            assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
            return driver;
        } finally {
            System.clearProperty("stubs.content.data");
        }
    }

    /**
     * A purchase recorded before the start is found by the restore check, yet the story stays
     * unsubscribed until the reader restores it on the offer page.
     */
    @Test
    public void inAppSubscriptionIsRestoredFromTheStoreAndLinkedToANewAccount() throws Exception {
        // bought earlier with this store account (the billing stand-in sells nothing itself)
        com.calvabex.iap.TestPurchases.buy("frontier_sub_1m");
        // The finally block clears the recorded purchases so later tests start with none.
        try {
            StartDriver driver = startIapPaper();
            assertTrue(UserPrefs.isRestoreSubscription());
            StoryViewActivity story = openStory(driver, 0);
            assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(story, story.getStory()));

            story.showLoginPage(false); // the story's "whiz:subscribe" link
            SubscriptionActivity offer = (SubscriptionActivity) driver.runUntil(SubscriptionActivity.class, 10000);
            // The link is handled by the offer page's client; restoring runs over several steps
            // and ends in an alert dialog.
            tapLink(offer.findViewById(R.id.subscriptionHtml), "app://restore");
            // Steps up to 40 times until the latest alert dialog carries the success message.
            for (int i = 0; i < 40 && !"Subscription Restored Successfully".equals(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
                driver.step();
            }
            // The negative button closes the success dialog, after which the app returns to the
            // story.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            driver.runUntil(StoryViewActivity.class, 10000);
            assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));

            story.startActivity(new Intent(story, CreateAccountActivity.class)); // Settings' "link subscription"
            CreateAccountActivity account = (CreateAccountActivity) driver.runUntil(CreateAccountActivity.class, 10000);
            // Pairs of field resource name and value, looked up by name at runtime through
            // getIdentifier.
            String[][] form = {{"firstName", "Ada"}, {"lastName", "Lund"}, {"email", "ada@dubois.example"},
                    {"userName", "ada.lund"}, {"password", "wind-river"}, {"verifyPassword", "wind-river"}};
            for (String[] field : form) {
                type(account.getWindow().getDecorView(), account.getResources().getIdentifier(field[0], "id",
                        account.getPackageName()), field[1]);
            }
            // Creating the account runs asynchronously; the success layout becomes visible when it
            // completes.
            account.findViewById(R.id.createAccount).performClick();
            driver.until(() -> account.findViewById(R.id.successMessageLayout).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, account.findViewById(R.id.successMessageLayout).getVisibility());
        } finally {
            BillingClient.clearPurchasesForTest();
        }
    }

    @Test
    public void inAppSubscriptionIsBoughtOnTheOfferPageAndItsReceiptLinkedToAnAccount() throws Exception {
        try {
            StartDriver driver = startIapPaper();
            StoryViewActivity story = openStory(driver, 0);
            story.showLoginPage(false); // the story's "whiz:subscribe" link
            SubscriptionActivity offer = (SubscriptionActivity) driver.runUntil(SubscriptionActivity.class, 10000);
            // Starts the purchase; one step later nothing has been bought yet, so the story
            // remains unsubscribed.
            tapLink(offer.findViewById(R.id.subscriptionHtml), "app://buy1m");
            driver.step();
            assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(story, story.getStory()));

            // the user completes the store's dialog
            com.calvabex.iap.TestPurchases.buy("frontier_sub_1m");
            CreateAccountActivity account = (CreateAccountActivity) driver.runUntil(CreateAccountActivity.class, 10000);
            assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));
            // Links the receipt to an existing account instead of creating a new one; success is
            // reported by a toast.
            account.findViewById(R.id.linkAccount).performClick();
            LinkAccountActivity link = (LinkAccountActivity) driver.runUntil(LinkAccountActivity.class, 10000);
            type(link.getWindow().getDecorView(), R.id.userName, "reader@lander.example");
            type(link.getWindow().getDecorView(), R.id.password, "sinks-canyon");
            link.findViewById(R.id.linkAccount).performClick();
            String linked = "Your subscription is linked to reader@lander.example.";
            driver.until(() -> ShadowToast.showedToast(linked));
            assertTrue(ShadowToast.showedToast(linked));
        } finally {
            BillingClient.clearPurchasesForTest();
        }
    }

    /**
     * Web login whose callback URL carries the tokens and user as query parameters.
     */
    @Test
    public void pianoWebLoginExchangesTheTokenAndOpensThePaidStory() throws Exception {
        SectionContentModel.getInstance().destroy();
        StartDriver driver = new StartDriver(new File("target/paid-tests"), "stubs/data/content/remote-config-piano.json");
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        StoryViewActivity story = openStory(driver, 0);
        assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(story, story.getStory()));

        // the login page, once the reader has signed in, sends the browser to the app's callback; a reader that it
        // gives no refresh token is refused and back on the story, and signs in again
        story.showLoginPage(true); // the story's "_login_activity_" link
        WebkitActivity login = (WebkitActivity) driver.runUntil(WebkitActivity.class, 10000);
        // An empty refresh_token is refused: the app returns to the same story instance and
        // authorisation stays false.
        tapLink(login.findViewById(R.id.webkit), "app://www.newsapp.example?access_token=at-0&refresh_token=&user=web@pinedale.example");
        assertEquals(story, driver.runUntil(StoryViewActivity.class, 20000));
        assertFalse(UserPrefs.getAuthorisation());
        story.showLoginPage(true);
        login = (WebkitActivity) driver.runUntil(WebkitActivity.class, 10000);
        // With a refresh token and uid present, the exchange succeeds and stores authorisation and
        // the product code.
        tapLink(login.findViewById(R.id.webkit),
                "app://www.newsapp.example?access_token=at-0&refresh_token=rt-503-pinedale&user=web@pinedale.example&uid=503");
        driver.runUntil(StoryViewActivity.class, 20000);

        assertTrue(UserPrefs.getAuthorisation());
        assertEquals("PR-DIGITAL", UserPrefs.getProductCode());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));
    }

    /**
     * Token sign-in through the publisher backend, followed by logging out from settings.
     */
    @Test
    public void auth0TokensAreExchangedWithTheBackendForTheProductsAndLogOutForgetsTheLogin() throws Exception {
        SectionContentModel.getInstance().destroy();
        StartDriver driver = new StartDriver(new File("target/paid-tests"), "stubs/data/content/remote-config-auth0.json");
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        StoryViewActivity story = openStory(driver, 0);
        assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, Subscription.getStatus(story, story.getStory()));

        // the tokens that an Auth0 sign-in hands over go to the publisher's backend, which answers with the products
        ((MFApp) story.getApplication()).doWhizBackendAuthorization("a0-at-504-thermopolis", "id-token-504", false, "", "Bearer");
        // Waits for the asynchronous exchange before checking the stored name and status.
        driver.until(() -> UserPrefs.isAuth0LoggedIn());
        assertEquals("Sam Soak", UserPrefs.getAuth0UserName());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(story, story.getStory()));

        // the settings page names the login; its Log Out forgets it
        story.finish();
        driver.runUntil(SectionFrontActivity.class, 10000);
        PushJobsTest.click(driver, R.id.sectionSelector_button);
        PushJobsTest.click(driver, R.id.setting);
        View settings = driver.current().findViewById(R.id.fragment_container);
        assertEquals("Logged in as: Sam Soak", ((TextView) settings.findViewById(R.id.loginPrompt)).getText().toString());
        // The login button is the Log Out button while logged in; one step lets the logout finish
        // before the flag is checked.
        settings.findViewById(R.id.login).performClick();
        driver.step();
        assertFalse(UserPrefs.isAuth0LoggedIn());
    }
}
