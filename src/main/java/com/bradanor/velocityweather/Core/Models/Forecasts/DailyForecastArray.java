package com.bradanor.velocityweather.Core.Models.Forecasts;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of DailyForecast items that a request delivers.
 */
public class DailyForecastArray extends APIList<DailyForecast> {
    public DailyForecastArray(List<DailyForecast> items) {
        super(items);
    }
}
