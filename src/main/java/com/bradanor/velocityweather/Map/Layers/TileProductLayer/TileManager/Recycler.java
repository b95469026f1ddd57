package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * Creates and disposes of the resources a {@link Cache} holds.
 */
public interface Recycler<U> {
    U create();

    void dispose(U item);
}
