/*
 * Loads US spaghetti plots through the tropical VelocityWeatherAPI. The request is built once in
 * the constructor with the given max age and reused by each getSpaghettiPlots call. That call runs
 * it asynchronously, passing a response to onSpaghettiPlotsLoaded and any error to
 * onDataNotAvailable.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

public class SpaghettiPlotsLoader implements SpaghettiPlotsContract.Loader {

    private TextProductRequest<SpaghettiPlotArray> request;

    public SpaghettiPlotsLoader(int maxAge) {
        request = VelocityWeatherAPI.tropical().getUSSpaghettiPlots(maxAge);
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void getSpaghettiPlots(final SpaghettiPlotsContract.LoadSpaghettiPlotsCallback callback) {
        request.executeAsync(new UIThreadAPICallback<SpaghettiPlotArray>() {
			@Override
			public void onResponse(SpaghettiPlotArray value) {
				// The SpaghettiPlotArray is passed straight on as the list of plots.
				callback.onSpaghettiPlotsLoaded(value);
			}

			@Override
			public void onError(Error error) {
				callback.onDataNotAvailable();
			}
		});
    }
}
