/*
 * Implements the earthquake loader on top of the observation API. It keeps the most recent request
 * so cancel can stop it, sends a successful response on as the loaded list, and turns any error
 * into onDataNotAvailable without passing on the error details.
 */
package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import com.bradanor.velocityweather.Core.Models.Observation.EarthquakeArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

public class EarthquakesLoader implements EarthquakesLayerContract.Loader {
    private TextProductRequest<EarthquakeArray> request;

    @Override
    public void cancel() {
        if (this.request != null) this.request.cancel();
    }

    @Override
    public void getEarthquakes(int maxAge, final EarthquakesLayerContract.LoadEarthquakesCallback callback) {
        // Each call replaces the stored request, so cancel affects only the latest one.
        this.request = VelocityWeatherAPI.observation().getEarthquakes(maxAge);
        this.request.executeAsync(new UIThreadAPICallback<EarthquakeArray>() {
            @Override
            public void onResponse(EarthquakeArray product) {
                // The EarthquakeArray is passed directly as the earthquake list, without copying
                // or filtering.
                callback.onEarthquakesLoaded(product);
            }

            @Override
            public void onError(Error e) {
                callback.onDataNotAvailable();
            }
        });
    }
}
