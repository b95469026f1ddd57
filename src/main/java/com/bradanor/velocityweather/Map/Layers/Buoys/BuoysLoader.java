/*
 * Requests buoy observations asynchronously through the observation API and passes the BuoyArray
 * response directly to onBuoysLoaded as the list of buoys. Any error is reported only as
 * onDataNotAvailable.
 */
package com.bradanor.velocityweather.Map.Layers.Buoys;

import com.bradanor.velocityweather.Core.Models.Observation.BuoyArray;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

public class BuoysLoader implements BuoysLayerContract.Loader {
    @Override
    public void getBuoys(final BuoysLayerContract.LoadBuoysCallback callback) {
        VelocityWeatherAPI.observation().getBuoys().executeAsync(new UIThreadAPICallback<BuoyArray>() {
            @Override
            public void onResponse(BuoyArray response) {
                callback.onBuoysLoaded(response);
            }

            @Override
            public void onError(Error error) {
                // The error details are not passed on to the callback.
                callback.onDataNotAvailable();
            }
        });
    }
}
