package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * One tile to fetch for a product.
 */
class TileRequest {
    final TileProduct product;
    final TileKey key;
    final TileKey tile;

    TileRequest(TileProduct product, TileKey key) {
        this.product = product;
        this.key = key;
        this.tile = key;
    }
}
