/*
 * Gives StormVectorsLayer a Baron loader; each getLoader call creates a new loader object.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors.Baron;

import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayerContract;

/**
 * Storm vectors from the Baron storm tracking.
 */
public class BaronStormVectorsLayer extends StormVectorsLayer {
    @Override
    public StormVectorsLayerContract.Loader getLoader() {
        return new BaronStormVectorsLoader();
    }
}
