/*
 * Separates fetching earthquakes (Loader) from receiving the outcome (LoadEarthquakesCallback), so
 * EarthquakesLayer can report success or unavailability without knowing how requests are made.
 */
package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import com.bradanor.velocityweather.Core.Models.Observation.Earthquake;

import java.util.List;

public interface EarthquakesLayerContract {
    interface Loader {
        void cancel();
        void getEarthquakes(int maxAge, LoadEarthquakesCallback callback);
    }

    interface LoadEarthquakesCallback {
        void onDataNotAvailable();
        void onEarthquakesLoaded(List<Earthquake> earthquakes);
    }
}
