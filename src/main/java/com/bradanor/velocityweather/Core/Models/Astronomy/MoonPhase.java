package com.bradanor.velocityweather.Core.Models.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * The moon's phase on a day: its name ("New", "Waxing Crescent", ... "Waning Crescent"), the last
 * new moon and the illuminated part.
 */
public final class MoonPhase extends APIModel
{
    public final String type;
    public final Date newMoon;
    public final DataValue illuminated;

    public MoonPhase(String type, Date newMoon, DataValue illuminated)
    {
        this.type = type;
        this.newMoon = newMoon;
        this.illuminated = illuminated;
    }
}
