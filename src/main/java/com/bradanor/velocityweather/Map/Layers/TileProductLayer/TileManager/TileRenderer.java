package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import com.bradanor.velocityweather.Map.Layer;

/**
 * Draws a product's tiles on the layer through a {@link TileDisplayCache} at a fixed z-index.
 */
class TileRenderer {
    private final TileDisplayCache displayCache;

    TileRenderer(TileManager manager, Layer layer, float zIndex) {
        displayCache = new TileDisplayCache(manager, layer, zIndex);
    }

    /**
     * Tiles are drawn at the camera's zoom: a 256-pixel tile covers 256 dp, as the map's own tiles.
     */
    float getZoomOffset() {
        return 0;
    }

    void setOpacity(float opacity) {
        displayCache.setOpacity(opacity);
    }

    /**
     * Seconds a newly shown tile takes to fade in. Ground overlays cannot fade: tiles appear at once.
     */
    void setFadeDuration(float fadeDuration) {
    }

    void setProduct(ProductChange change, float opacity, int alpha) {
        displayCache.setProduct(new TileProduct(change.productHash, change.urn), opacity, alpha);
    }

    void setTileRange(TileRange range) {
        displayCache.setRange(range);
    }

    /**
     * Takes every tile off the map.
     */
    void stop() {
        displayCache.clear();
    }

    /**
     * Ends the fetching for good.
     */
    void release() {
        displayCache.shutdown();
    }
}
