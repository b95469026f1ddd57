/*
 * Holds the sun's elevation and azimuth as DataValues, in the units the API sent, plus whether it
 * is daylight. The constructor sets each field once.
 */
package com.bradanor.velocityweather.Core.Models.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * Where the sun stands at a time and place.
 */
public final class SunPosition extends APIModel
{
    public final DataValue elevation;
    public final DataValue azimuth;
    public final boolean daylight;

    public SunPosition(DataValue elevation, DataValue azimuth, boolean daylight)
    {
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.daylight = daylight;
    }
}
