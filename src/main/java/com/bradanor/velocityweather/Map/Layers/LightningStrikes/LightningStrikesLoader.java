/*
 * Fetches lightning strikes for a visible map region and time span through the Velocity Weather
 * API, holding only the latest request so cancel can stop it.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import com.bradanor.velocityweather.Core.Models.Observation.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.Date;

/**
* Concrete implementation to load Lightning Strikes.
*/
public class LightningStrikesLoader implements LightningStrikesContract.Loader {

    private TextProductRequest<LightningStrikeArray> request;

    @Override
    public void cancel() {
        if (request != null) request.cancel();
    }

    /**
     * Gets LightningStrikes from the Velocity Weather API with the given parameters.
     */
    @Override
    public void getLightningStrikes(VisibleRegion region, Date from, Date to, final LightningStrikesContract.LoadLightningStrikesCallback callback) {
        // Any earlier request is cancelled before the field is replaced, so overlapping calls
        // don't leave an untracked request.
        cancel();

        // The region's far-left and near-right corners bound the query.
        request = VelocityWeatherAPI.observation().getLightningStrikes(region.farLeft, region.nearRight, from, to);
        request.executeAsync(new UIThreadAPICallback<LightningStrikeArray>() {
            @Override
            public void onResponse(LightningStrikeArray response) {
                callback.onLightningStrikesLoaded(response);
            }

            // The error itself is dropped, and callers only learn that no data is available.
            @Override
            public void onError(Error error) {
                callback.onDataNotAvailable();
            }
        });
    }
}
