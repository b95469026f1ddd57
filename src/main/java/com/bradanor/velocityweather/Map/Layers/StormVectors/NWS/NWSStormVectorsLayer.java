/*
 * Gives StormVectorsLayer an NWS loader; each getLoader call creates a new loader object.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors.NWS;

import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayerContract;

/**
 * Storm vectors from the NWS storm tracking.
 */
public class NWSStormVectorsLayer extends StormVectorsLayer {
    @Override
    public StormVectorsLayerContract.Loader getLoader() {
        return new NWSStormVectorsLoader();
    }
}
