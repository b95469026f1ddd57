/*
 * Passes a location to one ServerApi singleton operation (subscription update or fetch, init,
 * delete or update) and forwards that call's outcome. Each method wraps the caller's
 * PostCompletionHandler in an anonymous handler that relays onSuccess with the server's
 * JSONObject, or onFailure with the Throwable, without changing either.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;

import org.json.JSONObject;

public class LocationUtils {

    //Subscriptions
    public static void updateSubscriptionsOnServer(BSAlertsLocationModel location, final PostCompletionHandler complete) {
        ServerApi.getInstance().updateSubscriptions(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                complete.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Same relay pattern, around ServerApi.getSubscriptions; the fetched subscriptions arrive as
     * the JSONObject passed to onSuccess.
     */
    public static void fetchSubscriptionsFromServer(BSAlertsLocationModel location, final PostCompletionHandler complete) {
        ServerApi.getInstance().getSubscriptions(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                complete.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Relays ServerApi.initLocation. Any processing of the result is left to the caller's handler.
     */
    public static void initOnServer(BSAlertsLocationModel location, final PostCompletionHandler complete) {
        ServerApi.getInstance().initLocation(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                complete.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Relays ServerApi.deleteLocation; this method does not touch local state, whether the call
     * succeeds or fails.
     */
    public static void deleteLocationFromServer(BSAlertsLocationModel location, final PostCompletionHandler complete) {
        ServerApi.getInstance().deleteLocation(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                complete.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Relays ServerApi.updateLocation, sending the server's response object unchanged to complete.
     */
    public static void updateLocationOnServer(BSAlertsLocationModel location, final PostCompletionHandler complete) {
        ServerApi.getInstance().updateLocation(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                complete.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }
}
