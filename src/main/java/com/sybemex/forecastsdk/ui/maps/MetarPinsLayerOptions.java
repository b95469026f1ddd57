package com.sybemex.forecastsdk.ui.maps;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link MetarPinsLayer}; it takes none of its own.
 */
public class MetarPinsLayerOptions extends LayerOptions<MetarPinsLayerOptions> {
}
