package com.bradanor.velocityweather.Map.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

/**
 * A point query loader for any tile products.
 */
public class TileProductPointQuery implements PointQueryContract.Loader {
    private String productCode;
    private String productConfig;

    public String timestamp;
    public String forecastIssuedTime;

    /**
     * Create the point query with product code and config.
     * @param productCode product code of tile product layer.
     * @param productConfig product config of tile product layer.
     * @throws NullPointerException if product code or product config is null.
     */
    public TileProductPointQuery(final String productCode, final String productConfig){
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productConfig, "productConfig cannot be null");

        this.productCode = productCode;
        this.productConfig = productConfig;
    }

    /**
     * Request the point query information data with query coordinate.
     * @param coordinate query coordinate.
     * @param callback call back.
     */
    @Override
    public void getPointQuery(final LatLng coordinate, final PointQueryContract.Callback callback) {

        // With a forecast issued time set, it is sent as the primary time and timestamp becomes
        // the second argument; without one, timestamp is sent alone and the second argument is
        // null.
        VelocityWeatherAPI.pointQuery()
            .getPointQuery(
                productCode,
                productConfig,
                TextUtils.isEmpty(forecastIssuedTime)?timestamp:forecastIssuedTime,
                TextUtils.isEmpty(forecastIssuedTime)? null: timestamp,
                coordinate)
            .executeAsync(new APICallback<PointQuery>() {
            @Override
            public void onResponse(final PointQuery pointQuery) {
                // A successful response always yields a single-element list, so callers get the
                // same List shape as multi-result loaders.
                final List<PointQuery> queries = Arrays.asList(pointQuery);
                callback.onPointQueriesLoaded(queries);
            }

            @Override
            public void onError(final Error error) {
                // Any API error maps to "not available" so the aggregating latch in
                // WeatherMapPointQuery still counts down.
                callback.onDataNotAvailable();
            }
        });
    }
}
