package com.bradanor.velocityweather.Map.PointQuery;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.PointQuery.AlertPointQuery;
import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A point query loader for NWS Alert Layers.
 */
public class NWSAlertsPointQuery implements PointQueryContract.Loader {
    private String productCode;

    /**
     * Create the point query with product code.
     * @param productCode product code of alert layer.
     * @throws NullPointerException if product code is null.
     */
    public NWSAlertsPointQuery(final String productCode) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");

        this.productCode = productCode;
    }

    /**
     * Request the point query information data with query coordinate.
     * @param coordinate query coordinate.
     * @param callback call back.
     */
    @Override
    public void getPointQuery(final LatLng coordinate, final PointQueryContract.Callback callback) {
        // Each response is turned into one AlertPointQuery per alert, so a response with no alerts
        // still reports success with an empty list rather than "not available".
        VelocityWeatherAPI.nwsAlerts()
            .getAlerts(productCode, coordinate)
            .executeAsync(new APICallback<AlertArray>() {
            @Override
            public void onResponse(final AlertArray alerts) {
                // Order follows the iteration order of the returned AlertArray.
                List<PointQuery> queries = new ArrayList<>();
                for (Alert alert : alerts) {
                    queries.add(new AlertPointQuery(alert));
                }
                callback.onPointQueriesLoaded(queries);
            }

            @Override
            public void onError(final Error error) {
                // The error detail is dropped; callers only learn that nothing could be loaded for
                // this layer.
                callback.onDataNotAvailable();
            }
        });
    }
}
