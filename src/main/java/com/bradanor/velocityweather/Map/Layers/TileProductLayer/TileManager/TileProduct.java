package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * The product whose tiles the display cache shows: id keys the stored tiles.
 */
class TileProduct {
    final int id;
    final String logTag;

    TileProduct(int id, String logTag) {
        this.id = id;
        this.logTag = logTag;
    }
}
