package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Told when the active (default) or the selected location changes.
 */
public interface BSActiveLocationManagerListener {
    void activeLocationChanged(BSLocationModel location);

    void selectedLocationChanged(BSLocationModel location);
}
