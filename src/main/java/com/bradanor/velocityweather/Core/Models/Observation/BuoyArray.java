package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of Buoy items that a request delivers.
 */
public class BuoyArray extends APIList<Buoy> {
    public BuoyArray(List<Buoy> items) {
        super(items);
    }
}
