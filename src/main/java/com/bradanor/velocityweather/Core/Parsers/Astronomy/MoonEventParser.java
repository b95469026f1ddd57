/*
 * Turns moon rise, transit and set entries from a JSON response into MoonEvent objects and
 * collects them in a MoonEventArray. parse(JSONObject) pulls the "events" array out of the "moon"
 * object and passes it to parse(JSONArray). That method hands the array to the base class and
 * wraps the result. parseDataItem builds one event per entry and returns null for entries it
 * cannot use.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonEventArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoonEventParser extends Parser
{
    //region Overrides
    @Override
    protected MoonEvent parseDataItem(JSONObject data)
    {
        try
        {
            String eventString = data.getString("type");
            String eventType;
            // Only "rise", "transit" and "set" are kept, capitalized for display; for example
            // "transit" becomes "Transit", and any other type returns null before the time is
            // read.
            switch (eventString)
            {
                case "rise":
                    eventType = "Rise";
                    break;
                case "transit":
                    eventType = "Transit";
                    break;
                case "set":
                    eventType = "Set";
                    break;
                default:
                    return null;
            }

            Date time = getBaronDateParse(data.getString("time"));

            return new MoonEvent(eventType, time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public MoonEventArray parse(JSONObject data)
    {
        // A response without a "moon" object gives no events.
        JSONObject moonJSON = data.optJSONObject("moon");
        JSONArray eventArray = moonJSON == null ? new JSONArray() : moonJSON.optJSONArray("events");
        return parse(eventArray);
    }

    @Override
    public MoonEventArray parse(JSONArray array)
    {
        return new MoonEventArray(super.parse(array));
    }
    //endregion
}
