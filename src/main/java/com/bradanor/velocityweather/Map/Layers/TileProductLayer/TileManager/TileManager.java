/*
 * Draws a map layer's raster tiles. On each camera update it computes the range of tile indices
 * covering the visible region and hands it to a TileRenderer, which calls back into loadTileData
 * for tile bytes. Tile bytes come from a local TileDatabase when present; otherwise they come from
 * the data source and are then stored in the database. Every database access holds a reservation
 * that is released afterwards. Opacity and visibility are tracked together, so hiding the layer
 * keeps the chosen opacity for when it is shown again.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileManager {
    private static Point TOP_LEFT = new Point(0, 0);

    private Layer layer;
    private TileManagerDataSource dataSource;
    private final TileDatabase tileDatabase;
    private final TileRenderer renderer;

    /**
     * The renderer is given this manager, which is how it reaches loadTileData.
     */
    public TileManager(Context context, Layer layer, TileManagerDataSource dataSource) {
        this.layer = Preconditions.checkNotNull(layer);
        this.dataSource = Preconditions.checkNotNull(dataSource);
        this.tileDatabase = new TileDatabase(context);
        this.renderer = new TileRenderer(this, layer, layer.getZIndex());
    }

    /**
     * Returns null when the database grants no reservation or the data source has nothing, so
     * callers must handle a missing tile. Tiles are keyed by product id, zoom, x and y, while
     * fetchTileData takes its arguments in x, y, zoom order.
     */
    byte[] loadTileData(TileRequest request) {
        // Cached tile data is used first; otherwise it is fetched and stored.
        DatabaseReservationCounter.Reservation res = tileDatabase.reserve();
        if (res == null) {
            return null;
        }
        try {
            byte[] tileData = tileDatabase.getTile(
                    request.product.id,
                    request.tile.zoom,
                    request.tile.x,
                    request.tile.y);
            if (tileData == null) {
                tileData = dataSource.fetchTileData(request.tile.x, request.tile.y, request.tile.zoom);
                if (tileData == null) {
                    return null;
                }
                tileDatabase.putTile(
                        request.product.id,
                        request.tile.zoom,
                        request.tile.x,
                        request.tile.y,
                        tileData);
            }
            return tileData;
        } finally {
            // Runs on every exit path, including the early null return and any exception from the
            // database or the data source.
            res.release();
        }
    }

    /**
     * The renderer holds this manager and can call loadTileData, so it is stopped and released
     * before the database is closed.
     */
    public void close() {
        renderer.stop();
        renderer.release();
        tileDatabase.close();
        dataSource = null;
        layer = null;
    }

    private boolean visible = true;
    private float opacity;
    /**
     * While hidden, the new value is only remembered; setVisible(true) applies it later.
     */
    public void setOpacity(float opacity) {
        if (visible) {
            renderer.setOpacity(opacity);
        }
        this.opacity = opacity;
    }

    /**
     * The product URN's hashCode serves as the numeric product id for both the prefetch and the
     * ProductChange. The prefetch runs as a background task while the renderer is switched to the
     * new product right away.
     */
    public void setProduct(String productUrn, float opacity, float fadeDuration) {
        new ProductPrefetchTask(tileDatabase, productUrn.hashCode()).execute();
        this.opacity = opacity;
        renderer.setFadeDuration(fadeDuration);
        renderer.setProduct(new ProductChange(
                1,
                productUrn.hashCode(),
                productUrn),
                this.opacity,
                0);
    }

    /**
     * Takes its database reservation on the UI thread in onPreExecute, before the background work
     * starts; if none is granted, doInBackground does nothing.
     */
    private static class ProductPrefetchTask extends AsyncTask<Void, Void, Void> {

        int productHash;

        TileDatabase database;

        DatabaseReservationCounter.Reservation reservation = null;

        ProductPrefetchTask(TileDatabase database, int productHash) {
            this.productHash = productHash;
            this.database = database;
        }

        @Override
        protected Void doInBackground(Void... ignored) {
            if (reservation == null) {
                return null;
            }
            try {
                database.prefetchProduct(productHash);
            } finally {
                reservation.release();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            reservation = database.reserve();
        }
    }

    /**
     * Hiding sets the renderer's opacity to 0 rather than stopping it, and the stored opacity is
     * kept so that showing restores it.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            renderer.setOpacity(opacity);
        } else {
            renderer.setOpacity(0);
        }
        this.visible = visible;
    }

    public void updateTiles(CameraPosition camera, Projection projection) {
        LatLngBounds bounds = layer.getVisibleRegionBounds();
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;

        float zoomOffset = renderer.getZoomOffset();
        // Tiles are requested at the camera zoom lowered by the renderer's offset and truncated to
        // an int. For example, zoom 5.7 with offset 1 gives tile zoom 4. Negative results are
        // clamped to 0 here, and latLonToPixels clamps anything above 21.
        int zoom = (int)(camera.zoom - zoomOffset);
        if (zoom < 0) {
            zoom = 0;
        }

        // At zoom z, GlobalMercator's pixel units span the world as 2^z units, so these
        // coordinates are tile indices with fractions. Y grows northward, so the southwest corner
        // supplies the low y.
        GlobalMercator.Point swPoint = GlobalMercator.latLonToPixels(sw.latitude, sw.longitude, zoom);
        GlobalMercator.Point nePoint = GlobalMercator.latLonToPixels(ne.latitude, ne.longitude, zoom);
        double minX = swPoint.x;
        // The visible region crosses the antimeridian; shift the west edge back by one world width.
        if(swPoint.x> nePoint.x){
            // Example at zoom 2, where the world is 4 wide: sw.x 3.5 and ne.x 0.5 give 3.5 - 4 =
            // -0.5, which is floored to -1, so the range runs from tile -1 to tile 0. Floor
            // matters here because an int cast would truncate -0.5 to 0.
            double nwrap = swPoint.x - (1<<zoom);
            minX = Math.floor(nwrap);
        }
        // The casts drop the fractional part, so each edge becomes the index of the tile that
        // contains it.
        TileRange tileRange = new TileRange(
                (int)minX,
                (int)swPoint.y,
                (int)nePoint.x,
                (int)nePoint.y,
                zoom);
        renderer.setTileRange(tileRange);
    }

}
