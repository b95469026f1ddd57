/*
 * Checks LoginManager's outcomes for the login the config sets up, against the stub content
 * server. setUp starts the server, writes the publication name and login settings into AppConfig's
 * preferences, and re-reads them. It also marks the reader logged out and empties the products
 * table, so no earlier login leaves products behind. A test that changes the preferences must call
 * AppConfig.init afterwards, because the config is read only then. Expected results rest on the
 * accounts the stub server answers for.
 */
package com.calvabex.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.database.ProductsTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.ContentServer;

/** The rules of the publisher's own login: refused logins, product expiry and the login the config drops. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ContentServer.start();
        configure("https://content.publisher.example/api/login");
        UserPrefs.setLoggedIn(false);
        // Stored products decide subscription status, so any left by an earlier test would alter
        // the results.
        new ProductsTable().deleteAll();
    }

    /**
     * A null URL removes both login keys, giving a config without a login. Otherwise login_type is
     * "whiz". The publication is always "lander".
     */
    private void configure(String loginUrl) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(AppConfig.PREF_ID, Context.MODE_PRIVATE).edit()
                .putString("publication_wsm_name", "lander");
        if (loginUrl == null) {
            prefs.remove("login_url").remove("login_type");
        } else {
            prefs.putString("login_url", loginUrl).putString("login_type", "whiz");
        }
        // commit() writes synchronously, so init() on the next line reads the new values.
        prefs.commit();
        AppConfig.init();
    }

    @Test
    public void aWrongPasswordOrAnotherPapersUserIsRefused() {
        // The flag starts true, so a false afterwards proves the callback ran before login
        // returned.
        boolean[] answer = {true};
        assertFalse(LoginManager.login(context, "reader@lander.example", "wrong", (ok, error, forgot, modified) -> answer[0] = ok));
        assertFalse(answer[0]);
        // The same credentials that succeed in anExpiredProductLeavesTheReaderLimited are refused
        // once the app is another publication.
        context.getSharedPreferences(AppConfig.PREF_ID, Context.MODE_PRIVATE).edit()
                .putString("publication_wsm_name", "riverton").commit();
        AppConfig.init();
        assertFalse(LoginManager.login(context, "reader@lander.example", "sinks-canyon", null));
    }

    @Test
    public void anExpiredProductLeavesTheReaderLimited() {
        // Login itself succeeds, but the account's product has lapsed, so the status stays
        // limited.
        assertTrue(LoginManager.login(context, "lapsed@lander.example", "red-desert", null));
        UserPrefs.setLoggedIn(true);
        assertEquals(Subscription.Status.SL_LIMITED, Subscription.getStatus(context, "LJ-DIGITAL"));

        assertTrue(LoginManager.login(context, "reader@lander.example", "sinks-canyon", null));
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(context, "LJ-DIGITAL"));
        // The subscription covers only its own product code. Any other product stays limited.
        assertEquals(Subscription.Status.SL_LIMITED, Subscription.getStatus(context, "OTHER-PAPER"));
        // A past end date counts as inactive.
        assertFalse(ProductsTable.isSubscriptionActive("2024-01-01 00:00:00"));
    }

    @Test
    public void aConfigWithoutLoginEndsTheLoginAndOpensEverything() {
        UserPrefs.setLoggedIn(true);
        UserPrefs.setLoginName("reader@lander.example");
        // Drops login_url and login_type and re-reads the config while the reader still counts as
        // logged in.
        configure(null);

        LoginManager.reLogin(context);

        assertFalse(UserPrefs.isLoggedIn());
        assertEquals("", UserPrefs.getLoginName());
        // Without a login in the config, content is open even after logout.
        assertEquals(Subscription.Status.SL_SUBSCRIBED, Subscription.getStatus(context, "LJ-DIGITAL"));
    }
}
