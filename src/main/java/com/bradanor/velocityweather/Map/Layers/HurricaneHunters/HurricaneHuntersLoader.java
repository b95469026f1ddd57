/*
 * Fetches hurricane hunter flights through one request built in the constructor from
 * VelocityWeatherAPI with the given max age. getHurricaneHunters runs that request with a
 * UIThreadAPICallback and turns the outcome into the contract callback: a response becomes
 * onHurricaneHuntersLoaded, and any error becomes onDataNotAvailable.
 */
package com.bradanor.velocityweather.Map.Layers.HurricaneHunters;

import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Requests.ProductRequest;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

public class HurricaneHuntersLoader implements HurricaneHuntersContract.Loader
{
    private TextProductRequest<HurricaneHunterArray> request;

    public HurricaneHuntersLoader(int maxAge)
    {
        request = VelocityWeatherAPI
                .tropical()
                .getUSHurricaneHunters(maxAge);
    }

    @Override
    public void cancel()
    {
        ProductRequest currentRequest = request;
        // Does nothing when there is no request.
        if (currentRequest != null)
            currentRequest.cancel();
    }

    @Override
    public void getHurricaneHunters(final HurricaneHuntersContract.LoadHurricaneHuntersCallback callback)
    {
        request.executeAsync(new UIThreadAPICallback<HurricaneHunterArray>()
        {
            @Override
            public void onResponse(HurricaneHunterArray hurricaneHunters)
            {
                // The HurricaneHunterArray is passed as the List of flights that the callback
                // expects.
                callback.onHurricaneHuntersLoaded(hurricaneHunters);
            }

            @Override
            public void onError(Error er)
            {
                // The error details are dropped; the callback only learns that no data is
                // available.
                callback.onDataNotAvailable();
            }
        });
    }
}
