/*
 * Builds a UTCOffset from a time zone JSON object. "timezone" is required, and if it is missing
 * the exception is logged and the result is null; the other fields fall back to org.json defaults.
 */
package com.bradanor.velocityweather.Core.Parsers.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object for parsing UTCOffset classes
 */
public class UTCOffsetParser extends Parser
{
	@Override
	public UTCOffset parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public UTCOffset parseDataItem(JSONObject jsonObject)
	{
		try
		{
			String displayName = jsonObject.getString("timezone");
			// optString gives an empty string and optBoolean gives false when these keys are
			// absent.
			String utcOffset = jsonObject.optString("utc_offset");
			String zoneinfoName = jsonObject.optString("zoneinfo_name");
			boolean daylightSavingTime = jsonObject.optBoolean("is_dst");

			// TimeZone.getTimeZone resolves an unrecognised or empty name to GMT.
			TimeZone timeZone = TimeZone.getTimeZone(zoneinfoName);
			if (timeZone != null)
			{
				return new UTCOffset(timeZone, utcOffset, daylightSavingTime, displayName);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
