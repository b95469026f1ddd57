package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The list of Sensor items that a request delivers.
 */
public class SensorArray extends APIList<Sensor> {
    public SensorArray() {
    }
}
