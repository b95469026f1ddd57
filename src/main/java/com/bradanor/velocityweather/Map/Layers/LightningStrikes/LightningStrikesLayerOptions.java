package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link LightningStrikesLayer}.
 */
public class LightningStrikesLayerOptions extends LayerOptions<LightningStrikesLayerOptions> {
}
