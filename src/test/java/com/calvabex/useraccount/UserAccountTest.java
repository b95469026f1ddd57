package com.calvabex.useraccount;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.servers.ContentServer;

/** The in-app subscription's account API as the app calls it: what it sends and what it shows of the answer. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {
    private static final String RECEIPT = "{\"productId\":\"frontier_sub_1y\",\"purchaseState\":0}";
    private JSONObject iap;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        JSONObject publications = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/content/publications.json").toPath())));
        JSONArray papers = publications.getJSONArray("publications");
        for (int i = 0; i < papers.length(); i++) {
            if (papers.getJSONObject(i).getInt("id") == 110) { // the paper with in-app subscriptions
                iap = papers.getJSONObject(i).getJSONObject("config").getJSONObject("inapp_params");
            }
        }
        configure(iap);
    }

    private static void configure(JSONObject iap) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREF_ID, Context.MODE_PRIVATE).edit()
                .putString("inapp_params", iap.toString()).commit();
        AppConfig.init();
    }

    private static Bundle form(String username, String password, String receipt) {
        Bundle form = new Bundle();
        form.putString("firstname", "Ada");
        form.putString("lastname", "Lund");
        form.putString("email", "ada@dubois.example");
        form.putString("username", username);
        form.putString("password", password);
        form.putString("receipt", receipt);
        return form;
    }

    private static String answer(boolean create, Bundle form) {
        String[] answer = new String[1];
        UserAccount account = new UserAccount((success, display) -> answer[0] = success + ": " + display);
        if (create) {
            account.createAccount(form);
        } else {
            account.setReceipt(form);
        }
        return answer[0];
    }

    @Test
    public void accountsNeedTheAppsTokenAPaperReceiptAndAFreeUsername() throws Exception {
        assertEquals("false: The receipt is not a subscription of this paper.",
                answer(true, form("bo.lund", "pw", "{\"productId\":\"other_sub\",\"purchaseState\":0}")));
        assertEquals("false: No store receipt was sent.", answer(true, form("bo.lund", "pw", null)));
        assertEquals("false: The username is taken.", answer(true, form("reader@lander.example", "pw", RECEIPT)));
        assertEquals("true: Your subscription is linked to bo.lund.", answer(true, form("bo.lund", "pw", RECEIPT)));

        configure(iap.put("auth_token", "another-token"));
        assertEquals("false: Not authorised.", answer(true, form("cy.lund", "pw", RECEIPT)));
    }

    @Test
    public void aReceiptIsLinkedOnlyToAnAccountWhosePasswordMatches() {
        assertEquals("false: Incorrect username/password.", answer(false, form("reader@lander.example", "wrong", RECEIPT)));
        assertEquals("true: Your subscription is linked to reader@lander.example.",
                answer(false, form("reader@lander.example", "sinks-canyon", RECEIPT)));
    }
}
