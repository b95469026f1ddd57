package com.bradanor.velocityweather.Core.Models.MarineZone;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of MarineForecast items that a request delivers.
 */
public class MarineForecastArray extends APIList<MarineForecast> {
    public MarineForecastArray(List<MarineForecast> items) {
        super(items);
    }
}
