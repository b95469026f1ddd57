package com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings;

import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;

/**
 * Options of a {@link WatchesWarningsLayer}: the NWS watches and warnings tile product, not
 * animated.
 */
public class WatchesWarningsLayerOptions extends TileProductLayerOptions {
    public WatchesWarningsLayerOptions() {
        super("Watches and Warnings", "alert-all", "Standard-Mercator");
    }
}
