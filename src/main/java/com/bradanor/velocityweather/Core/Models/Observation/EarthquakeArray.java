package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of Earthquake items that a request delivers.
 */
public class EarthquakeArray extends APIList<Earthquake> {
    public EarthquakeArray(List<Earthquake> items) {
        super(items);
    }
}
