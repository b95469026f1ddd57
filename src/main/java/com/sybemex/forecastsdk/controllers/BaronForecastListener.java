package com.sybemex.forecastsdk.controllers;

/**
 * Told when the forecast units change.
 */
public interface BaronForecastListener {
    void unitsUpdated();
}
