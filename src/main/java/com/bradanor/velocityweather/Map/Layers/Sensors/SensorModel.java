package com.bradanor.velocityweather.Map.Layers.Sensors;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;

/**
 * A model representing a sensor and it's optional weather data.
 */
public class SensorModel {

    /**
     * The Sensor details.
     */
    public final Sensor station;

    /**
     * The sensor weather data.
     */
    public final Condition metar;

     /**
      * The sensor is stored as station. Both fields are final, so a model never changes after it
      * is built.
      */
     public SensorModel(Sensor sensor, Condition metar) {
        this.station = sensor;
        this.metar = metar;
    }
}
