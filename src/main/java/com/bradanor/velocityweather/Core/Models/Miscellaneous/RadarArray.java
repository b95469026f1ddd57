package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The list of Radar items that a request delivers.
 */
public class RadarArray extends APIList<Radar> {
    public RadarArray() {
    }
}
