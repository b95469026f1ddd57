/*
 * Declares a station loader that reports through a callback either the loaded StationArray or that
 * no data is available.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.StationArray;

public interface SensorsLayerContract {
    interface Loader {
        void getStations(LoadStationsCallback callback);
    }

    interface LoadStationsCallback {

        void onStationsLoaded(StationArray stations);

        void onDataNotAvailable();
    }
}
