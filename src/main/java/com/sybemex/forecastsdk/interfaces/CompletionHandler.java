package com.sybemex.forecastsdk.interfaces;

/**
 * Result of an asynchronous call that returns no data.
 */
public interface CompletionHandler {
    void onSuccess();

    void onFailure(Throwable throwable);
}
