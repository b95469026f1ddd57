package com.bradanor.velocityweather.Core.Models.MarineZone;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of MarineZone items that a request delivers.
 */
public class MarineZoneArray extends APIList<MarineZone> {
    public MarineZoneArray(List<MarineZone> items) {
        super(items);
    }
}
