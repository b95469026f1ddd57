/*
 * Fetches tropical cyclones through one prepared request and hands the outcome to a contract
 * callback. The request is built once in the constructor for the given number of hours;
 * getTropicalCyclones runs it asynchronously and cancel stops it.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCycloneArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

public class TropicalCyclonesLoader implements TropicalCyclonesContract.Loader {

    private TextProductRequest<TropicalCycloneArray> request;

    public TropicalCyclonesLoader(int hours) {
        request = VelocityWeatherAPI.tropical().getUSTropicalCyclones(hours);
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void getTropicalCyclones(final TropicalCyclonesContract.LoadTropicalCyclonesCallback callback) {
        request.executeAsync(new UIThreadAPICallback<TropicalCycloneArray>() {
            @Override
            public void onResponse(TropicalCycloneArray result) {
                // The result array is passed straight on as the cyclone list.
                callback.onTropicalCyclonesLoaded(result);
            }

            @Override
            public void onError(Error error) {
                // Any error is reported only as onDataNotAvailable; the error itself is not passed
                // on.
                callback.onDataNotAvailable();
            }
        });
    }
}
