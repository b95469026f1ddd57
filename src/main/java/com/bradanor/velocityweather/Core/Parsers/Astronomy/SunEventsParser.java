/*
 * Builds a SunEvents record from the "sun" object of a JSON response. The day type decides whether
 * a record is made at all, and then the set, rise, dawn, dusk and noon times are filled in one by
 * one. parse(JSONObject) delegates to parseDataItem.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONObject;

public class SunEventsParser extends Parser
{
    //region Overrides
    @Override
    public SunEvents parse(JSONObject data)
    {
        return parseDataItem(data);
    }

    @Override
    public SunEvents parseDataItem(JSONObject data)
    {
        JSONObject sunObject = data.optJSONObject("sun");
        if (sunObject == null)
            return null;

        // The null fallback makes a missing "type" return null here instead of reaching the switch
        // as an empty string.
        final String eventTypeString = sunObject.optString("type", null);
        if (eventTypeString == null)
            return null;

        String eventType;
        // Raw types map to display labels, for example "polar_night" becomes "Polar night";
        // anything else becomes "No data", which the check below turns into a null result.
        switch (eventTypeString)
        {
            case "regular":
                eventType = "Regular";
                break;
            case "polar_day":
                eventType = "Polar day";
                break;
            case "polar_night":
                eventType = "Polar night";
                break;
            case "polar_twilight":
                eventType = "Polar twilight";
                break;
            default:
                eventType = "No data";
                break;
        }
        if (TextUtils.equals(eventType, "No data"))
            return null;

        SunEvents events = new SunEvents(eventType);

        // Each time is parsed in its own try, so one missing or unparsable value leaves only that
        // field as the constructor set it while the other times are still read.
        try
        {
            events.setTime = getBaronDateParse(sunObject.optString("set"));
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            events.riseTime = getBaronDateParse(sunObject.optString("rise"));
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            events.dawnTime = getBaronDateParse(sunObject.optString("dawn"));
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            events.duskTime = getBaronDateParse(sunObject.optString("dusk"));
        }
        catch (ParseException ignored)
        {
        }
        try
        {
            events.noonTime = getBaronDateParse(sunObject.optString("noon"));
        }
        catch (ParseException ignored)
        {
        }

        return events;
    }
    //endregion
}
