package com.bradanor.velocityweather.Core.Models.Forecasts;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of HourlyForecast items that a request delivers.
 */
public class HourlyForecastArray extends APIList<HourlyForecast> {
    public HourlyForecastArray(List<HourlyForecast> items) {
        super(items);
    }
}
