package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Fetches tiles for a display cache until it has none left to give: loads each tile's data through
 * the manager, decodes it and hands the bitmap, with the tile's bounds, back to the cache.
 */
class TileFetchTask implements Runnable {
    private TileManager manager;
    private TileDisplayCache cache;

    void setup(TileManager manager, TileDisplayCache cache) {
        this.manager = manager;
        this.cache = cache;
    }

    @Override
    public void run() {
        TileRequest request;
        while ((request = cache.takeNextRequest()) != null) {
            Bitmap bitmap = null;
            try {
                byte[] data = manager.loadTileData(request);
                if (data != null) bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (RuntimeException e) {
                bitmap = null;
            }
            if (bitmap == null) {
                cache.onTileFailed(request);
                continue;
            }
            // TMS rows count from the south, as GlobalMercator's pixels do.
            GlobalMercator.LatLon sw = GlobalMercator.pixelsToLatLon(request.tile.x, request.tile.y, request.tile.zoom);
            GlobalMercator.LatLon ne = GlobalMercator.pixelsToLatLon(request.tile.x + 1, request.tile.y + 1, request.tile.zoom);
            cache.onBitmapReady(request, bitmap,
                    new LatLngBounds(new LatLng(sw.lat, sw.lon), new LatLng(ne.lat, ne.lon - 1e-9)));
        }
    }
}
