/*
 * Builds a LocalStormReport from a JSON object that holds separate location and report objects.
 * Both must exist, along with the location's coordinates and the report's type, or the result is
 * null. The remaining text fields are optional and may be null, and an issue time that fails to
 * parse is silently left unset. Arrays go through the base Parser into a LocalStormReportArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Observation.LocalStormReport;
import com.bradanor.velocityweather.Core.Models.Observation.LocalStormReportArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object for parsing Velocity Local Storm Report classes
 */
public class LocalStormReportParser extends Parser
{
	@Override
	public LocalStormReport parseDataItem(JSONObject jsonObject)
	{
		JSONObject jsonLocation = jsonObject.optJSONObject("location");
		JSONObject jsonReport = jsonObject.optJSONObject("report");

		if (jsonLocation != null && jsonReport != null)
		{
			JSONArray jsonCoord = jsonLocation.optJSONArray("coordinates");
			String type = jsonReport.optString("type", null);
			if ((jsonCoord != null) && (type != null))
			{
				// Index 1 is latitude and index 0 longitude, as in the other observation parsers.
				LatLng coordinate = new LatLng(jsonCoord.optDouble(1), jsonCoord.optDouble(0));

				LocalStormReport.Builder builder = LocalStormReport.builder(coordinate, type);
				builder.source(jsonReport.optString("source", null));
				builder.magnitude(jsonReport.optString("magnitude", null));
				builder.nwsOffice(jsonReport.optString("nws_office", null));
				builder.text(jsonReport.optString("text", null));
				// County, city and state come from the location object, while source, magnitude,
				// office and text come from the report object.
				builder.county(jsonLocation.optString("county", null));
				builder.city(jsonLocation.optString("city", null));
				builder.state(jsonLocation.optString("state", null));

				try
				{
					// optString supplies an empty string when issuetime is absent.
					Date issueTime = this.getBaronDateParse(jsonObject.optString("issuetime"));
					builder.issueTime(issueTime);
				}
				catch (ParseException e)
				{
					// do nothing
				}

				return builder.build();
			}
		}

		return null;
	}

	@Override
	public LocalStormReport parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public LocalStormReportArray parse(JSONArray jsonArray)
	{
		APIList list = super.parse(jsonArray);
		return new LocalStormReportArray(list);
	}
}
