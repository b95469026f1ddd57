package com.sybemex.forecastsdk.interfaces;

import org.json.JSONObject;

/**
 * Result of a server call: the parsed JSON body (may be null) or the failure.
 */
public interface PostCompletionHandler {
    void onSuccess(JSONObject response);

    void onFailure(Throwable throwable);
}
