/*
 * Draws one map product as tiles through a TileManager, with no time dimension and no animation.
 * onCreate reads the product code from the options and gives the manager a TileDataSource that
 * uses that code. It then loads the tiles for the current camera. Each camera change asks the
 * manager to refresh its tiles, and onDestroy closes it.
 */
package com.bradanor.velocityweather.Map.Layers.StyleLayer;

import android.graphics.Paint;

import com.bradanor.velocityweather.Core.Requests.MapProductRequest;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager.TileManager;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager.TileManagerDataSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * A map style layer renders a map style on the {@link com.google.android.gms.maps.GoogleMap} based on
 * the provided {@link MapStyleLayerOptions MapStyleLayerOptions}.
 */
public final class MapStyleLayer extends Layer {
    private Paint paint = new Paint();
    private TileManager tileManager;
    private String productCode = null;

    // region Layer

    @Override
    protected void onCreate(LayerOptions options) {
        MapStyleLayerOptions layerOptions = (MapStyleLayerOptions) options;
        productCode = layerOptions.productCode;

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // TileDataSource is an inner class, so it reads productCode; that field is set above,
        // before any tile can be fetched.
        tileManager = new TileManager(getContext(), this, new TileDataSource());
        // Opacity is fixed at full here, unlike TileProductLayer, which scales it by the layer and
        // map-wide settings.
        tileManager.setProduct(productCode, 1.0f, getZIndex());
        tileManager.updateTiles(getCameraPosition(), getProjection());
    }

    @Override
    protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
        // The passed-in position and projection are not used; the layer's current ones are read
        // instead.
        tileManager.updateTiles(getCameraPosition(), getProjection());
    }

    @Override
    protected void onDestroy() {
        tileManager.close();
    }

    // endregion

    private class TileDataSource implements TileManagerDataSource {
        /**
         * The row index is counted from the opposite edge: zoom z has 1 << z rows, so at z = 3
         * there are 8 rows and y = 2 becomes 8 - 2 - 1 = 5.
         */
        @Override
        public byte[] fetchTileData(int x, int y, int z) {
            // flips the y index for the request
            return new MapProductRequest(productCode, z, x, (1 << z) - y - 1).executeSync();
        }
    }
}
