/*
 * Loads the radar list from the weather API and decides a station's state from the first instance
 * returned for a per-station product. Only the most recent request is kept, so cancel stops that
 * one and each new state request cancels the previous one.
 */
package com.bradanor.velocityweather.Map.Layers.Nexrad;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.RadarArray;
import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Models.ProductInstanceArray;
import com.bradanor.velocityweather.Core.Requests.ProductInstancesRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Duration;

import java.util.Date;

public class NexradLoader implements NexradLayerContract.Loader {

    /**
     * The single outstanding request, replaced by each call and cleared by cancel.
     */
    private ProductInstancesRequest instancesRequest;

    private void requestInstance(String tileProductCode, String tileProductConfig, final ProductInstanceCallback callback) {

        instancesRequest = new ProductInstancesRequest(tileProductCode, tileProductConfig, 1);
        instancesRequest.executeAsync(new UIThreadAPICallback<ProductInstanceArray>() {
            @Override
            public void onResponse(ProductInstanceArray instances) {
                // An empty result is reported as data not available.
                ProductInstance instance = CollectionUtils.getFirst(instances);
                if (instance == null) {
                    callback.onDataNotAvailable();
                    return;
                }
                callback.onInstanceLoaded(instance);
            }

            @Override
            public void onError(Error error) {
                // Errors are reported the same way as an empty result.
                callback.onDataNotAvailable();
            }
        });
    }

    @Override
    public void cancel() {
        // Null after a cancel, so repeated calls do nothing.
        if (instancesRequest != null) {
            instancesRequest.cancel();
            instancesRequest = null;
        }
    }

    @Override
    public RadarArray getNexradRadars() {
        // Returns directly from the API call rather than through a callback.
        return VelocityWeatherAPI.miscellaneous().getNexradRadars();
    }

    @Override
    public void getNexradStationState(String radarIdentifier, String productCode, String productConfig, final NexradLayerContract.NexradStateCallback callback) {

        // Only the latest station-state request stays active.
        cancel();

        // Per-station product code: the identifier, a dash, then the product code, e.g. RAD plus
        // CODE gives RAD-CODE.
        final String tileProductCode = radarIdentifier + "-" + productCode;

        requestInstance(tileProductCode, productConfig, new ProductInstanceCallback() {
            @Override
            public void onInstanceLoaded(ProductInstance instance) {
                long diff = Duration.between(new Date(), instance.date);

                // Ten minutes in milliseconds is 600,000. A difference above it gives UNAVAILABLE,
                // and at or below it gives SELECTED.
                int tenMinutes = 10 * 60 * 1000;
                if (diff > tenMinutes) {
                    callback.onNexradStateLoaded(NexradLayerContract.NexradState.UNAVAILABLE);
                } else {
                    callback.onNexradStateLoaded(NexradLayerContract.NexradState.SELECTED);
                }
            }

            @Override
            public void onDataNotAvailable() {
                // No instance or an error gives UNAVAILABLE.
                callback.onNexradStateLoaded(NexradLayerContract.NexradState.UNAVAILABLE);
            }
        });
    }

    /**
     * Internal callback for requestInstance; exactly one method is called per response.
     */
    public interface ProductInstanceCallback {
        void onInstanceLoaded(ProductInstance instance);

        void onDataNotAvailable();
    }
}
