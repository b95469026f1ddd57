package com.bradanor.velocityweather.Core.Models.Astronomy;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * The sun's events on a day at a place; a time the day lacks (polar day or night) stays null.
 */
public final class SunEvents extends APIModel
{
    public final String type;
    public Date dawnTime;
    public Date riseTime;
    public Date noonTime;
    public Date setTime;
    public Date duskTime;

    public SunEvents(String type)
    {
        this.type = type;
    }
}
