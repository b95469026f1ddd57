package com.sybemex.forecastsdk.interfaces;

/**
 * Result of provisioning an alerts access key and its secret.
 */
public interface AccessKeysCompletionHandler {
    void onSuccess(String key, String secret);

    void onFailure(Throwable throwable);
}
