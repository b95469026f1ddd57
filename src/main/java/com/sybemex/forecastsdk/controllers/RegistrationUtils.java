/*
 * Static relays for the device's alert registration on the ServerApi singleton: they register and
 * activate, or deactivate, and send the JSONObject result or the failure straight to the caller's
 * handler.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;

import org.json.JSONObject;

public class RegistrationUtils {

    //Registration
    public static void registerAndActivateOnServer(final PostCompletionHandler complete) {
        ServerApi.getInstance().registerAndActivate(new PostCompletionHandler() {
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

    //Registration
    public static void deactivateOnServer(final PostCompletionHandler complete) {
        // complete must be non-null; both relay callbacks call it directly.
        ServerApi.getInstance().deactivate(new PostCompletionHandler() {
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
