/*
 * Callback interface with fourteen methods, each saying only that one start-up step has finished;
 * none of the calls carries data, a result or an error.
 */
package com.sybemex.forecastsdk.controllers;

/**
 * Told of each step of {@link StartupManager}'s start-up chains.
 */
public interface StartupManagerDelegate {
    void initComplete();

    void loadComplete();

    void checkInternetComplete();

    void weatherFetchComplete();

    /**
     * The only callback named for a failed check rather than for a finished step.
     */
    void noInternetFound();

    void startupComplete();

    void fmComplete();

    void registerComplete();

    void enableAlertsComplete();

    void fetchSubscriptionsComplete();

    void mergeLocationsComplete();

    void gpsStartComplete();

    void gpsQueryComplete();

    void updateSubscriptionsComplete();
}
