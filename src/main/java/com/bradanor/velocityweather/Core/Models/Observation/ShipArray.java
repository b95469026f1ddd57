package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of Ship items that a request delivers.
 */
public class ShipArray extends APIList<Ship> {
    public ShipArray(List<Ship> items) {
        super(items);
    }
}
