package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * Data provider for a TileManager
 */
public interface TileManagerDataSource {
    /**
     * Returning null means there is no data, and nothing is cached in that case. This may be
     * called off the main thread.
     */
    byte[] fetchTileData(int x, int y, int zoom);
}
