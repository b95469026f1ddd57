/*
 * Reads the moon phase, the illuminated fraction and the "new_moon" time from the "moon" object of
 * a JSON response and builds one MoonPhase. parse(JSONObject) delegates to parseDataItem. It
 * returns null when the phase is unrecognized, a required field is missing, or a value fails to
 * build or parse. JSON and date errors are printed rather than thrown.
 */
package com.bradanor.velocityweather.Core.Parsers.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MoonPhaseParser extends Parser
{
    //region Overrides
    @Override
    public MoonPhase parse(JSONObject data)
    {
        return parseDataItem(data);
    }

    @Override
    public MoonPhase parseDataItem(JSONObject data)
    {
        JSONObject moonObject = data.optJSONObject("moon");
        if (moonObject == null)
            return null;

        // optString without a fallback gives an empty string for a missing key, which matches no
        // case below and so returns null.
        final String phaseString = moonObject.optString("phase");
        if (phaseString == null)
            return null;

        String phaseType;
        // Only the eight known phase names pass through unchanged, so the switch acts as a
        // whitelist; any other spelling, including different capitalization, returns null.
        switch (phaseString)
        {
            case "New":
                phaseType = "New";
                break;
            case "Waxing Crescent":
                phaseType = "Waxing Crescent";
                break;
            case "First Quarter":
                phaseType = "First Quarter";
                break;
            case "Waxing Gibbous":
                phaseType = "Waxing Gibbous";
                break;
            case "Full":
                phaseType = "Full";
                break;
            case "Waning Gibbous":
                phaseType = "Waning Gibbous";
                break;
            case "Last Quarter":
                phaseType = "Last Quarter";
                break;
            case "Waning Crescent":
                phaseType = "Waning Crescent";
                break;
            default:
                return null;
        }

        try
        {
            // getJSONObject and getString throw JSONException when "illuminated", its "value" or
            // its "units" are absent, which ends in the null return below.
            JSONObject illuminatedObject = moonObject.getJSONObject("illuminated");
            DataValue illuminated = DataValue.build(illuminatedObject.getDouble("value"),
                    illuminatedObject.getString("units"));
            if (illuminated == null)
                return null;

            Date newMoon = getBaronDateParse(moonObject.getString("new_moon"));

            return new MoonPhase(phaseType, newMoon, illuminated);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    //endregion
}
