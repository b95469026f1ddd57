/*
 * Converts an observation JSON object into a Condition, with temperature as the only required
 * reading. The result is null when the temperature object is missing or when DataValue.build
 * returns null for it. Optional nested objects then fill in cloud cover, pressure, ceiling,
 * humidity, visibility, weather code, wind and an embedded Station. A flight category is derived
 * from scaled visibility and ceiling values. Arrays go through the base Parser and are wrapped in
 * a ConditionArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Station;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Models.Observation.ConditionArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object for parsing Velocity Condition classes
 */
public class ConditionParser extends Parser
{
	@Override
	public Condition parseDataItem(JSONObject jsonObject)
	{
		JSONObject jsonTemperature = jsonObject.optJSONObject("temperature");
		if (jsonTemperature == null)
		{
			return null;
		}

		// A null from DataValue.build ends parsing, because the builder requires a temperature up
		// front.
		DataValue temperature = DataValue.build(jsonTemperature.optDouble("value"), jsonTemperature.optString("units", null));
		if (temperature == null)
		{
			return null;
		}

		Condition.Builder builder = Condition.builder(temperature);
		// Dew point, heat index and wind chill share the units string of the temperature object.
		DataValue dewPoint = DataValue.build(jsonTemperature.optDouble("dew_point"), jsonTemperature.optString("units", null));
		builder.dewPoint(dewPoint);

		DataValue heatIndex = DataValue.build(jsonTemperature.optDouble("heat_index"), jsonTemperature.optString("units", null));
		builder.heatIndex(heatIndex);

		DataValue windChill = DataValue.build(jsonTemperature.optDouble("wind_chill"), jsonTemperature.optString("units", null));
		builder.windChill(windChill);

		JSONObject jsonCloudCover = jsonObject.optJSONObject("cloud_cover");
		// Cloud cover keeps both a text label and a numeric DataValue.
		if (jsonCloudCover != null)
		{
			builder.cloudCoverText(jsonCloudCover.optString("text", null));
			DataValue cloudCover = DataValue.build(jsonCloudCover.optDouble("value"), jsonCloudCover.optString("units", null));
			builder.cloudCover(cloudCover);
		}

		// An absent daylight flag counts as daylight.
		boolean daylight = jsonObject.optBoolean("daylight", true);
		builder.daylight(daylight);

		// Issue time and raw METAR are passed to the builder as strings; no date parsing happens
		// here.
		builder.issueTime(jsonObject.optString("issuetime", null));

		builder.rawMetar(jsonObject.optString("raw_metar", null));

		JSONObject jsonPressure = jsonObject.optJSONObject("pressure");
		if (jsonPressure != null)
		{
			DataValue pressure = DataValue.build(jsonPressure.optDouble("value"), jsonPressure.optString("units", null));
			builder.pressure(pressure);
		}

		JSONObject jsonCloudCeiling = jsonObject.optJSONObject("cloud_ceiling");
		if (jsonCloudCeiling != null)
		{
			DataValue cloudCeiling = DataValue.build(jsonCloudCeiling.optDouble("value"), jsonCloudCeiling.optString("units", null));
			builder.cloudCeiling(cloudCeiling);
		}

		JSONObject jsonRelHumid = jsonObject.optJSONObject("relative_humidity");
		if (jsonRelHumid != null)
		{
			DataValue relHumidity = DataValue.build(jsonRelHumid.optDouble("value"), jsonRelHumid.optString("units", null));
			builder.relativeHumidity(relHumidity);
		}

		JSONObject jsonVis = jsonObject.optJSONObject("visibility");
		if (jsonVis != null)
		{
			DataValue visibility = DataValue.build(jsonVis.optDouble("value"), jsonVis.optString("units", null));
			builder.visibility(visibility);
		}

		// A missing object or value counts as 0; otherwise the value is scaled before
		// classification. For example, a visibility of 16093 gives about 10.0, and a ceiling of
		// 1000 gives about 32.8.
		double visibility = (jsonVis != null) ? (jsonVis.optDouble("value", 0) * 0.0006213) : 0;
		double ceiling = (jsonCloudCeiling != null) ? (jsonCloudCeiling.optDouble("value", 0) * 0.0328084) : 0;
		// The category is always set, even when both inputs are 0 because visibility and ceiling
		// are absent.
		builder.flightCategory(FlightCategoryHelper.getFlightCategory(visibility, ceiling));

		JSONObject jsonWeatherCode = jsonObject.optJSONObject("weather_code");
		if (jsonWeatherCode != null)
		{
			// The code value and the text are both kept as strings, and each is null when its key
			// is missing.
			builder.weatherCodeValue(jsonWeatherCode.optString("value", null));
			builder.weatherCodeText(jsonWeatherCode.optString("text", null));
		}

		JSONObject jsonWind = jsonObject.optJSONObject("wind");
		if (jsonWind != null)
		{
			DataValue speed = DataValue.build(jsonWind.optDouble("speed"), jsonWind.optString("speed_units", null));
			builder.windSpeed(speed);

			DataValue direction = DataValue.build(jsonWind.optDouble("dir"), jsonWind.optString("dir_units", null));
			builder.windDirection(direction);

			// Gust uses speed_units and direction uses dir_units.
			DataValue gust = DataValue.build(jsonWind.optDouble("gust"), jsonWind.optString("speed_units", null));
			builder.windGust(gust);
		}

		// A Station is attached only when the station object has a coordinates array. Name, id and
		// elevation are optional, and an absent priority reads as 0.
		JSONObject jsonStation = jsonObject.optJSONObject("station");
		if (jsonStation != null)
		{
			JSONArray jsonCoord = jsonStation.optJSONArray("coordinates");
			if (jsonCoord != null)
			{
				// Index 1 is latitude and index 0 longitude: [-97.6, 35.4] gives LatLng(35.4,
				// -97.6).
				LatLng coord = new LatLng(jsonCoord.optDouble(1), jsonCoord.optDouble(0));
				Station.Builder stationBuilder = Station.builder(coord);
				stationBuilder.name(jsonStation.optString("name", null));
				stationBuilder.stationId(jsonStation.optString("id", null));
				stationBuilder.priority(jsonStation.optInt("priority"));

				JSONObject jsonElev = jsonStation.optJSONObject("elev");
				if (jsonElev != null)
				{
					DataValue elevation = DataValue.build(jsonElev.optDouble("value"), jsonElev.optString("units", null));
					stationBuilder.elevation(elevation);
				}

				Station station = stationBuilder.build();
				builder.station(station);
			}
		}

		return builder.build();
	}

	@Override
	public Condition parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public ConditionArray parse(JSONArray jsonArray)
	{
		APIList list = super.parse(jsonArray);
		return new ConditionArray(list);
	}
}
