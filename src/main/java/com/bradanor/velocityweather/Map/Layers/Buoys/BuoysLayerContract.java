/*
 * Interfaces for requesting buoys and for receiving them either as a list or as a signal that no
 * data could be loaded.
 */
package com.bradanor.velocityweather.Map.Layers.Buoys;

import com.bradanor.velocityweather.Core.Models.Observation.Buoy;

import java.util.List;

public interface BuoysLayerContract {
    interface LoadBuoysCallback {
        void onBuoysLoaded(List<Buoy> buoys);
        void onDataNotAvailable();
    }

    interface Loader {
        void getBuoys(BuoysLayerContract.LoadBuoysCallback callback);
    }
}
