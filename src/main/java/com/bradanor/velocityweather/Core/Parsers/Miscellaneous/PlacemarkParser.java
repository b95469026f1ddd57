/*
 * Turns a place JSON object into a Placemark through its builder, or returns null when the
 * coordinates array or the city is missing. Region, country, county and population objects are
 * each optional. For an array, parse hands the work to the base Parser and wraps the resulting
 * APIList in a PlacemarkArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object for parsing Velocity Placemark classes
 */
public class PlacemarkParser extends Parser
{
	@Override
	public Placemark parseDataItem(JSONObject jsonObject)
	{
		JSONArray jsonCoordinates = jsonObject.optJSONArray("coordinates");
		String city = jsonObject.optString("city", null);
		if ((jsonCoordinates != null) && (city != null))
		{
			// Coordinates arrive as [longitude, latitude], so index 1 feeds latitude: [-97.5,
			// 35.4] gives LatLng(35.4, -97.5). A missing element reads as NaN from optDouble.
			LatLng coordinate = new LatLng(jsonCoordinates.optDouble(1), jsonCoordinates.optDouble(0));
			Placemark.Builder builder = Placemark.builder(coordinate, city);

			JSONObject jsonRegion = jsonObject.optJSONObject("region");
			// The state comes from Placemark.getState, using the region's code when a region
			// object exists and the flat "state" string otherwise.
			if (jsonRegion != null)
			{
				builder.regionCode(jsonRegion.optString("code", null));
				builder.state(Placemark.getState(jsonRegion.optString("code", null)));
				builder.region(jsonRegion.optString("name", null));
			}
			else
			{
				builder.state(Placemark.getState(jsonObject.optString("state", null)));
			}

			JSONObject jsonCountry = jsonObject.optJSONObject("country");
			// Country may be an object with a code and a name, or a plain string; the plain form
			// sets no country code.
			if (jsonCountry != null)
			{
				builder.countryCode(jsonCountry.optString("code", null));
				builder.country(jsonCountry.optString("name", null));
			}
			else
			{
				builder.country(jsonObject.optString("country", null));
			}

			JSONObject jsonCounty = jsonObject.optJSONObject("county");
			if (jsonCounty != null)
			{
				builder.countyCode(jsonCounty.optString("code", null));
				builder.county(jsonCounty.optString("name", null));
			}

			JSONObject jsonPopulation = jsonObject.optJSONObject("population");
			if (jsonPopulation != null)
			{
				// optInt yields 0 for an absent count or rank.
				builder.population(jsonPopulation.optInt("count"));
				builder.rank(jsonPopulation.optInt("rank"));
			}

			return builder.build();
		}
		return null;
	}

	@Override
	public Placemark parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public PlacemarkArray parse(JSONArray jsonArray)
	{
		APIList placemarks = super.parse(jsonArray);
		return new PlacemarkArray(placemarks);
	}
}
