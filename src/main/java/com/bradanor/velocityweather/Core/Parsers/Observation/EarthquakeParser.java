/*
 * Builds an Earthquake from a JSON object whose coordinates, id and magnitude are required. A
 * missing one throws JSONException, which, like a date ParseException, is logged and turns the
 * result into null. Depth is optional, and arrays go through the base Parser into an
 * EarthquakeArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Models.Observation.EarthquakeArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for creating Earthquake component
 */
public class EarthquakeParser extends Parser
{
	@Override
	public Earthquake parseDataItem(JSONObject jsonObject)
	{
		try
		{
			JSONArray coordinates = jsonObject.getJSONArray("coordinates");
			String id = jsonObject.getString("id");

			JSONObject jsonMagnitude = jsonObject.getJSONObject("magnitude");

			// optString gives an empty string for a missing issuetime, and that string still goes
			// through getBaronDateParse.
			String time = jsonObject.optString("issuetime");
			Date issueTime = this.getBaronDateParse(time);

			// getDouble and getString throw when value or units is missing, and a null from
			// DataValue.build drops the record.
			DataValue magDataValue = DataValue.build(jsonMagnitude.getDouble("value"), jsonMagnitude.getString("units"));
			if (magDataValue == null)
			{
				return null;
			}

			// Coordinates are read as [longitude, latitude].
			Earthquake.Builder builder = Earthquake.builder(id, new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)), magDataValue, issueTime);

			JSONObject jsonDepth = jsonObject.optJSONObject("depth");
			if (jsonDepth != null)
			{
				// A missing depth units key reads as an empty string here, not as null.
				DataValue depth = DataValue.build(jsonDepth.optDouble("value"), jsonDepth.optString("units"));
				builder.depth(depth);
			}

			return builder.build();
		}
		catch (final JSONException | ParseException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public Earthquake parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public EarthquakeArray parse(JSONArray jsonArray)
	{
		APIList earthquakes = super.parse(jsonArray);
		return new EarthquakeArray(earthquakes);
	}
}
