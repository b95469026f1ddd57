package com.bradanor.velocityweather.Map.Layers.Ships;

import com.bradanor.velocityweather.Core.Models.Observation.Ship;

import java.util.List;

/**
 * This specifies the contract between the view and the user actions for the ships layer.
 * This also specifies the contract between the loader and layer regarding data and notifications.
 */

public interface ShipsLayerContract {

    /**
     * Methods that the ships layer will call, in its role as an observer into the loader.
     */
    interface LoadShipsCallback {
        /**
         * Receives the full list from one load.
         */
        void onShipsLoaded(List<Ship> ships);

        /**
         * Called instead of onShipsLoaded when the request fails.
         */
        void onDataNotAvailable();
    }

    /**
     * Methods that the ships loader will use to communicate back to the ship layer.
     */
    interface Loader {
        /**
         * Answers asynchronously through the callback.
         */
        void getShips(LoadShipsCallback callback);
    }
}
