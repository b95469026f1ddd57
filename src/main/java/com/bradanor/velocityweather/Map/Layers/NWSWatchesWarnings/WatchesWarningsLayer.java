package com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings;

import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;

/**
 * The NWS watches and warnings, drawn as the tiles of their product; a point query on it gives the
 * alerts at the point.
 */
public class WatchesWarningsLayer extends TileProductLayer {
}
