/*
 * Fetches shear markers through the API without blocking the caller and passes the result, or a
 * no-data signal, to a layer callback; the most recent request is kept so cancel can stop it.
 */
package com.bradanor.velocityweather.Map.Layers.ShearMarkers;

import com.bradanor.velocityweather.Core.Models.ShearMarkerArray;
import com.bradanor.velocityweather.Core.Requests.ProductRequest;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

/**
 * Shear marker loader
 */

public class ShearMarkersLoader implements ShearLayerContract.Loader {
    private TextProductRequest<ShearMarkerArray> request;

    /**
     * Cancelling does nothing if no fetch has started yet, because the field is still null.
     */
    public void cancel() {
        // The field is read once into a local so the null check and the cancel call act on the
        // same request.
        ProductRequest current = request;
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public void getShearMarkers(final ShearLayerContract.LoadShearMarkersCallback callback) {

        // Each call replaces the stored request, so cancel reaches only the most recent fetch.
        request = VelocityWeatherAPI.shearMarkers().getShearMarkers();

        request.executeAsync(new UIThreadAPICallback<ShearMarkerArray>() {
            @Override
            public void onResponse(ShearMarkerArray response) {
                callback.onShearsLoaded(response);
            }

            @Override
            public void onError(Error error) {
                // The error itself is dropped; the callback learns only that no data is available.
                callback.onDataNotAvailable();
            }
        });
    }
}
