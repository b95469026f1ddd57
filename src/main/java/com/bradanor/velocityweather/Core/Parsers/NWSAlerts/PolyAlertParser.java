/*
 * Builds an AlertPolygon from an alert JSON object whose geometry carries a list of coordinate
 * pairs. The required string fields and the geometry object are read with getters that throw. The
 * end time is parsed through the base Parser's getBaronDateParse, and any JSON or date failure is
 * logged and yields null. Arrays go through the base Parser and are wrapped in an
 * AlertPolygonArray.
 */
package com.bradanor.velocityweather.Core.Parsers.NWSAlerts;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygon;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object for parsing Velocity AlertPolygon classes
 */
public class PolyAlertParser extends Parser
{
	/**
	 * Parse the JSONArray of coordinates into a List of LatLng
	 *
	 * @param jsonObject The geometry object from the alert response
	 * @return List of coordinates for the alert
	 */
	private List<LatLng> parseCoordinates(JSONObject jsonObject)
	{
		List<LatLng> coordinates = new ArrayList<>();

		// Collects one LatLng per [longitude, latitude] pair. An absent array gives an empty list,
		// which the caller then rejects.
		final JSONArray jsonCoordinates = jsonObject.optJSONArray("coordinates");
		if (jsonCoordinates == null)
		{
			return coordinates; // return empty list
		}

		for (int i = 0; i < jsonCoordinates.length(); i++)
		{
			try
			{
				// An element that is not an array with two readable numbers is logged and skipped,
				// so the rest still load: [[-90.1, 30.0], "x", [-90.2, 30.1]] yields two points.
				JSONArray jsonCoordinate = jsonCoordinates.getJSONArray(i);
				double lat = jsonCoordinate.getDouble(1);
				double lon = jsonCoordinate.getDouble(0);

				coordinates.add(new LatLng(lat, lon));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return coordinates;
	}

	@Override
	public AlertPolygon parseDataItem(JSONObject jsonObject)
	{
		try
		{
			String code = jsonObject.getString("code");
			String type = jsonObject.getString("type");
			String message = jsonObject.getString("text");
			String jsonEnd = jsonObject.getString("valid_end");
			JSONObject jsonGeoInfo = jsonObject.getJSONObject("geometry");

			// The date is parsed before the coordinate count is checked, so a bad date rejects the
			// polygon even when it has enough points.
			Date end = this.getBaronDateParse(jsonEnd);
			List<LatLng> coordinates = this.parseCoordinates(jsonGeoInfo);

			// must have 3 or more coordinates to build a poly
			if (coordinates.size() < 3)
			{
				return null;
			}

			return new AlertPolygon(code, type, message, coordinates, end);
		}
		catch (JSONException | ParseException e)
		{
			e.printStackTrace();

			return null;
		}
	}

	@Override
	public AlertPolygon parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public AlertPolygonArray parse(JSONArray jsonArray)
	{
		APIList alertPolys = super.parse(jsonArray);
		return new AlertPolygonArray(alertPolys);
	}
}
