package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * Makes the fetch tasks of a display cache.
 */
class TileFetchTaskFactory implements Recycler<TileFetchTask> {
    @Override
    public TileFetchTask create() {
        return new TileFetchTask();
    }

    @Override
    public void dispose(TileFetchTask task) {
        task.setup(null, null);
    }
}
