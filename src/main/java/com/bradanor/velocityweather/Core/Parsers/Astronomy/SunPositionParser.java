/*
 * Builds a SunPosition from the sun's elevation, azimuth and daylight flag in the "sun" object of
 * a JSON response; parse(JSONObject) delegates to parseDataItem.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class SunPositionParser extends Parser
{
    //region Overrides
    @Override
    public SunPosition parse(JSONObject data)
    {
        return parseDataItem(data);
    }

    @Override
    public SunPosition parseDataItem(JSONObject data)
    {
        try
        {
            // All five values are required: a missing object, number, unit or boolean makes the
            // get call throw JSONException, which is printed and yields null.
            JSONObject sunObject = data.getJSONObject("sun");
            JSONObject elevationObject = sunObject.getJSONObject("elevation");
            JSONObject azimuthObject = sunObject.getJSONObject("azimuth");
            boolean daylightBool = sunObject.getBoolean("daylight");

            DataValue sunElevation = DataValue.build(elevationObject.getDouble("value"),
                    elevationObject.getString("units"));
            DataValue sunAzimuth = DataValue.build(azimuthObject.getDouble("value"), azimuthObject.getString("units"));
            // A null from DataValue.build for either angle also gives a null result rather than a
            // partial position.
            if (sunElevation == null || sunAzimuth == null)
                return null;

            return new SunPosition(sunElevation, sunAzimuth, daylightBool);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    //endregion
}
