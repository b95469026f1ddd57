package com.sybemex.forecastsdk.models;

/**
 * Told when a location's name, time zone or position changes.
 */
public interface BSCoreLocationModelListener {
    void locationNameChanged();

    void didUpdateTimezone();

    void locationChanged();
}
