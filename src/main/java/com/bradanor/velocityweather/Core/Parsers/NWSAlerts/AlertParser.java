/*
 * Reads an alert JSON object into an Alert. If text, type, code or valid_end is missing, getString
 * throws, the exception is logged and the result is null. Arrays go through the base Parser and
 * are wrapped in an AlertArray.
 */
package com.bradanor.velocityweather.Core.Parsers.NWSAlerts;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object for parsing Velocity Alert classes
 */
public class AlertParser extends Parser
{
	@Override
	public Alert parseDataItem(JSONObject jsonObject)
	{
		try
		{
			String message = jsonObject.getString("text");
			String type = jsonObject.getString("type");
			String code = jsonObject.getString("code");
			// The end time is kept as its raw string and is not parsed into a Date.
			String end = jsonObject.getString("valid_end");
			return new Alert(code, type, message, end);
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			return null;
		}
	}

	@Override
	public Alert parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public AlertArray parse(JSONArray jsonArray)
	{
		APIList alerts = super.parse(jsonArray);
		return new AlertArray(alerts);
	}
}
