/*
 * Checks that favourite locations written to shared preferences come back after the SDK is
 * initialised again. The test adds three favourites: one with a tornado subscription, one built
 * directly with the short id "12345", and one named "alpha". It waits for the stored JSON, then
 * initialises and loads a second time. The reloaded list must be ordered "alpha", "Mid", "Zeta",
 * so it cannot be plain code-point order, where capitals sort before lower case. It must also keep
 * each location's coordinates and subscription, give the short id a new value and keep Zeta's id.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourite locations kept across a restart: names, coordinates, subscriptions; listed by name; old ids replaced. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteLocationsStoreTest {

    /**
     * Starts an asynchronous load and blocks until either handler runs. Both success and failure
     * set the flag, so a failed load does not hang the test and the assertions that follow report
     * it instead.
     */
    private static void load() throws InterruptedException {
        final boolean[] loaded = {false};
        BSFavLocManager.getInstance().load(new CompletionHandler() {
            public void onSuccess() { loaded[0] = true; }
            public void onFailure(Throwable t) { loaded[0] = true; }
        });
        SdkTestSupport.await("load", () -> loaded[0]);
    }

    @Test
    public void locationsComeBackSortedByNameWithTheirDataAndDashedIds() throws Exception {
        Application app = SdkTestSupport.app();
        SdkTestSupport.initializeLikeApp();
        load();
        BSLocationModel zeta = SdkTestSupport.addFavourite(34.73, -86.59, "Zeta");
        BSSubscription tornado = new BSSubscription();
        tornado.setUuid("type-1");
        tornado.setCode("TOR");
        tornado.setSubscribed(true);
        HashMap<String, BSSubscription> subscriptions = new HashMap<>();
        subscriptions.put("type-1", tornado);
        // The map is keyed by the subscription's uuid, and that is the key getSubscriptionForCode
        // is given after the reload.
        zeta.setSubscriptionMap(subscriptions);
        // Added through the manager with the id "12345" rather than through addFavourite, so the
        // reload can be seen to replace a short id.
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(41.88, -87.63, "12345", "Mid"));
        SdkTestSupport.addFavourite(32.78, -96.80, "alpha");
        // "alpha" is added last, so its appearance in the stored string is taken as the point
        // where all three favourites have been written.
        SdkTestSupport.await("saved", () -> app.getSharedPreferences("BaronFavLocations_v2", Context.MODE_PRIVATE)
                .getString("locations_v2", "").contains("alpha"));

        // Initialising and loading again as the app does at launch, so the list below is read back
        // from storage.
        SdkTestSupport.initializeLikeApp();
        load();
        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        assertEquals(3, locations.size());
        assertEquals("alpha", locations.get(0).getNickName());
        assertEquals("Mid", locations.get(1).getNickName());
        assertEquals("Zeta", locations.get(2).getNickName());
        assertEquals(32.78, locations.get(0).getLatitude(), 1e-9);
        assertEquals(-86.59, locations.get(2).getLongitude(), 1e-9);
        assertTrue(locations.get(2).getSubscriptionForCode("type-1").isSubscribed());
        // The short id must be gone, replaced by one with four dashes, the shape of a standard
        // UUID string (8-4-4-4-12). Zeta's id, already of that shape, must be kept unchanged.
        assertNotEquals("12345", locations.get(1).getUuid());
        assertEquals(4, locations.get(1).getUuid().chars().filter(c -> c == '-').count());
        assertEquals(zeta.getUuid(), locations.get(2).getUuid());
    }
}
