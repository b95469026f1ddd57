package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import com.google.android.gms.maps.model.GroundOverlay;

/**
 * A tile of the display cache: its state, its overlay on the map once loaded, and the placeholder
 * bookkeeping (the loaded parent shown in its place, and how many missing tiles use it).
 */
class TileEntry {
    TileState state = TileState.INIT;
    GroundOverlay overlay;
    boolean loaded;
    TileKey parentKey;
    int refCount;

    /**
     * Takes the tile's overlay off the map.
     */
    void release() {
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
        loaded = false;
    }
}
