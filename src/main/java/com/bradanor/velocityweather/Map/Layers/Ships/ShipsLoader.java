/*
 * Requests ship observations without blocking the caller and reports them to a layer callback,
 * either as the loaded list or as a no-data signal.
 */
package com.bradanor.velocityweather.Map.Layers.Ships;

import com.bradanor.velocityweather.Core.Models.Observation.ShipArray;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

/**
 * Ship loader
 */

public class ShipsLoader implements ShipsLayerContract.Loader {

    @Override
    public void getShips(final ShipsLayerContract.LoadShipsCallback callback) {

        VelocityWeatherAPI.observation().getShips().executeAsync(new UIThreadAPICallback<ShipArray>() {

            @Override
            public void onResponse(ShipArray ships) {
                // ShipArray is passed where the callback expects List<Ship>, so ShipArray must be
                // a List of Ship.
                callback.onShipsLoaded(ships);
            }

            @Override
            public void onError(Error error) {
                // The error is not passed on; the callback is only told that no data is available.
                callback.onDataNotAvailable();
            }
        });
    }
}
