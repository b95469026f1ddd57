/*
 * Fetches single tiles for one product code and config at the time held in its timestamp and
 * forecastIssuedTime fields. TileProductLayer sets those fields when it learns the newest
 * instance. Each fetchTileData call reads their current values, so changing them redirects later
 * fetches without a new loader.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import com.bradanor.velocityweather.Core.Requests.TileProductRequest;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager.TileManagerDataSource;

/**
 * The {@link TileManagerDataSource TileManagerDataSource} implementation
 * for the {@link TileProductLayer}.
 *
 */
public class TileProductLoader implements TileManagerDataSource {
    protected String productCode;
    protected String productConfig;
    private String timestamp;
    private String forecastIssuedTime;

    public TileProductLoader(String productCode, String productConfig) {
        this.productCode = productCode;
        this.productConfig = productConfig;
    }

    // region TileManagerDataSource

    @Override
    public byte[] fetchTileData(int x, int y, int z) {
        // Unlike MapStyleLayer, the y index is passed through unflipped, and a null timestamp is
        // passed as is if no instance has been loaded yet.
        return new TileProductRequest(productCode,
                productConfig,
                z,
                x,
                y,
                timestamp,
                forecastIssuedTime)
                .executeSync();
    }

    // endregion

    // region Public

    public String getForecastIssuedTime() {
        return forecastIssuedTime;
    }

    /**
     * TileProductLayer checks this for null to decide whether a time is known before drawing
     * tiles.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setForecastIssuedTime(String forecastIssuedTime) {
        this.forecastIssuedTime = forecastIssuedTime;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    // endregion
}
