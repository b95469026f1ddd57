package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * Where a tile of the display cache stands: waiting, being fetched, added but not yet shown, shown,
 * or failed.
 */
enum TileState {
    INIT, FETCHING, PRELOADED, READY, ERROR
}
