package com.bradanor.velocityweather.Core.Models.Astronomy;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * One moon event (such as a rise or a set) and its time.
 */
public final class MoonEvent extends APIModel
{
    public final String type;
    public final Date time;

    public MoonEvent(String type, Date time)
    {
        this.type = type;
        this.time = time;
    }
}
