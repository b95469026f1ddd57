package com.bradanor.velocityweather.Map.Animation;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

import java.util.List;

/**
 * Fetches the instances (times) of a product that a {@link WMSAnimation} shows.
 */
public interface WMSProductInstancesDataSource {
    void requestProductInstances(InstancesCallback callback);

    void cancel();

    interface InstancesCallback {
        void onInstancesLoaded(List<ProductInstance> instances, String token);

        void onDataNotAvailable();
    }
}
