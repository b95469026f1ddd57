/*
 * Fetches product instances for one product code and config, either the single newest one or up to
 * a set limit, and hands the results to callbacks delivered through UIThreadAPICallback. Every
 * request in flight is kept in a synchronized list so cancel can stop them all. Each callback
 * removes its own request when it completes. The limit and max age are read only when a request is
 * built, so changing them affects only later requests.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Models.ProductInstanceArray;
import com.bradanor.velocityweather.Core.Requests.ProductInstancesRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Map.Animation.WMSProductInstancesDataSource;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link WMSProductInstancesDataSource WMSProductInstancesDataSource} implementation
 * for the {@link TileProductLayer}.
 *
 */
public class TileProductInstancesLoader implements WMSProductInstancesDataSource {
    private final String productCode;
    private final String productConfig;
    /**
     * Shared by the code that starts requests, the completion callbacks and cancel.
     * synchronizedList makes single calls atomic, but iterating it needs the explicit lock taken
     * in cancel.
     */
    private final List<ProductInstancesRequest> requests = Collections.synchronizedList(new ArrayList<ProductInstancesRequest>());
    private int instancesLimit;
    private int maxAge;

    public TileProductInstancesLoader(String productCode,
                                      String productConfig,
                                      int instancesLimit,
                                      int maxAge) {
        this.productCode = productCode;
        this.productConfig = productConfig;
        this.maxAge = maxAge;
        this.instancesLimit = instancesLimit;
    }

    /**
     * Cancel the loading process.
     */
    @Override
    public void cancel() {
        // Iterating a synchronized list requires holding its lock; without it, a concurrent remove
        // from a completion callback could throw ConcurrentModificationException.
        synchronized (requests) {
            for (ProductInstancesRequest request : requests) {
                request.cancel();
            }
        }
        // Cancelled requests are dropped so the list holds only live ones; a later remove of an
        // absent request just returns false.
        requests.clear();
    }

    /**
     * Asks for at most one instance (a limit of 1) within maxAge. It reports the first element of
     * the response together with the response's forecast issued time.
     */
    public void requestNewestProductInstance(final ProductInstanceCallback callback) {
        final ProductInstancesRequest request = new ProductInstancesRequest(productCode,
                productConfig,
                1,
                maxAge);
        request.executeAsync(new UIThreadAPICallback<ProductInstanceArray>() {
            @Override
            public void onResponse(ProductInstanceArray response) {
                requests.remove(request);
                Log.v(response.toString());

                ProductInstance instance = CollectionUtils.getFirst(response);
                callback.onInstanceLoaded(instance, response.getForecastIssuedTime());
            }

            @Override
            public void onError(Error e) {
                requests.remove(request);
                Log.e(e.toString());
                callback.onDataNotAvailable();
            }
        });
        // Requests are tracked only so cancel can stop them; completed requests are removed
        // when their callback runs.
        requests.add(request);
    }

    // region WMSProductInstancesDataSource

    @Override
    public void requestProductInstances(final InstancesCallback callback) {
        // Works like requestNewestProductInstance, but uses instancesLimit and hands the whole
        // array to the callback.
        final ProductInstancesRequest request = new ProductInstancesRequest(productCode,
                productConfig,
                instancesLimit,
                maxAge);
        request.executeAsync(new UIThreadAPICallback<ProductInstanceArray>() {
            @Override
            public void onResponse(ProductInstanceArray response) {
                requests.remove(request);
                Log.v(response.toString());
                callback.onInstancesLoaded(response, response.getForecastIssuedTime());
            }

            @Override
            public void onError(Error e) {
                requests.remove(request);
                Log.e(e.toString());
                callback.onDataNotAvailable();
            }
        });
        requests.add(request);
    }

    // endregion

    public void setInstancesLimit(int instancesLimit) {
        // Takes effect at the next request; requests already sent keep the old limit.
        this.instancesLimit = instancesLimit;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Used by requestNewestProductInstance: a completed request calls onInstanceLoaded on success
     * or onDataNotAvailable on error.
     */
    public interface ProductInstanceCallback {
        void onInstanceLoaded(ProductInstance instance, String forecastIssuedTime);
        void onDataNotAvailable();
    }
}
