/*
 * Maps a buoy observation JSON object to a Buoy. A station object with coordinates and an id is
 * required; without them the result is null. Every other reading is optional: each nested object
 * that exists becomes one or more DataValue entries on the builder, and an issue time that fails
 * to parse is logged and left unset. Arrays go through the base Parser and are wrapped in a
 * BuoyArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Observation.Buoy;
import com.bradanor.velocityweather.Core.Models.Observation.BuoyArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses returned json into Buoy
 */
public class BuoyParser extends Parser
{
	@Override
	public Buoy parseDataItem(JSONObject jsonObject)
	{
		JSONObject jsonStation = jsonObject.optJSONObject("station");
		// The station gates the whole record, because the builder needs the id and the position up
		// front.
		if (jsonStation == null)
		{
			return null;
		}

		// optString with a null fallback lets a missing id fail the check below rather than pass
		// through as an empty string.
		JSONArray jsonCoord = jsonStation.optJSONArray("coordinates");
		String id = jsonStation.optString("id", null);
		if ((jsonCoord != null) && (id != null))
		{
			// Index 1 is latitude and index 0 longitude, so [-70.2, 42.3] becomes LatLng(42.3,
			// -70.2).
			LatLng coordinate = new LatLng(jsonCoord.optDouble(1), jsonCoord.optDouble(0));
			Buoy.Builder builder = Buoy.builder(id, coordinate);
			builder.name(jsonStation.optString("name", null));

			// Because of the explicit fallback, a missing issuetime arrives here as null rather
			// than as an empty string.
			String jsonIssueTime = jsonObject.optString("issuetime", null);
			try
			{
				Date issueTime = this.getBaronDateParse(jsonIssueTime);
				builder.issueTime(issueTime);
			}
			catch (ParseException e)
			{
				// The failure skips only the issue time; the buoy is still built.
				e.printStackTrace();
			}

			JSONObject jsonElev = jsonStation.optJSONObject("elev");
			if (jsonElev != null)
			{
				// Elevation is read from the station object, not from the observation root.
				DataValue elevation = DataValue.build(jsonElev.optDouble("value"), jsonElev.optString("units", null));
				builder.elevation(elevation);
			}

			JSONObject jsonTemp = jsonObject.optJSONObject("temperature");
			if (jsonTemp != null)
			{
				// Temperature, dew point, heat index and wind chill all share the single units
				// string from the temperature object.
				DataValue temperature = DataValue.build(jsonTemp.optDouble("value"), jsonTemp.optString("units", null));
				builder.temperature(temperature);

				DataValue dewPoint = DataValue.build(jsonTemp.optDouble("dew_point"), jsonTemp.optString("units", null));
				builder.dewPoint(dewPoint);

				DataValue heatIndex = DataValue.build(jsonTemp.optDouble("heat_index"), jsonTemp.optString("units", null));
				builder.heatIndex(heatIndex);

				DataValue windChill = DataValue.build(jsonTemp.optDouble("wind_chill"), jsonTemp.optString("units", null));
				builder.windChill(windChill);
			}

			JSONObject jsonPressure = jsonObject.optJSONObject("pressure");
			if (jsonPressure != null)
			{
				DataValue pressure = DataValue.build(jsonPressure.optDouble("value"), jsonPressure.optString("units", null));
				builder.pressure(pressure);
			}

			JSONObject jsonWind = jsonObject.optJSONObject("wind");
			if (jsonWind != null)
			{
				DataValue windSpeed = DataValue.build(jsonWind.optDouble("speed"), jsonWind.optString("speed_units", null));
				builder.windSpeed(windSpeed);

				DataValue windDir = DataValue.build(jsonWind.optDouble("dir"), jsonWind.optString("dir_units", null));
				builder.windDirection(windDir);

				// Gust takes the same speed_units as speed, while direction reads dir_units.
				DataValue windGust = DataValue.build(jsonWind.optDouble("gust"), jsonWind.optString("speed_units", null));
				builder.windGust(windGust);
			}

			JSONObject jsonWave = jsonObject.optJSONObject("wave");
			if (jsonWave != null)
			{
				DataValue waveHeight = DataValue.build(jsonWave.optDouble("height"), jsonWave.optString("units", null));
				builder.waveHeight(waveHeight);

				// The dominant period is nested inside the wave object with its own value and
				// units, and it is read only when both wave and dom_period exist.
				JSONObject jsonDomPeriod = jsonWave.optJSONObject("dom_period");
				if (jsonDomPeriod != null)
				{
					DataValue waveDomPeriod = DataValue.build(jsonDomPeriod.optDouble("value"), jsonDomPeriod.optString("units", null));
					builder.waveDomPeriod(waveDomPeriod);
				}
			}

			JSONObject jsonWaterTemp = jsonObject.optJSONObject("water_temperature");
			if (jsonWaterTemp != null)
			{
				DataValue waterTemperature = DataValue.build(jsonWaterTemp.optDouble("value"), jsonWaterTemp.optString("units", null));
				builder.waterTemperature(waterTemperature);
			}

			JSONObject jsonRelHumid = jsonObject.optJSONObject("relative_humidity");
			if (jsonRelHumid != null)
			{
				DataValue waterTemperature = DataValue.build(jsonRelHumid.optDouble("value"), jsonRelHumid.optString("units", null));
				builder.relativeHumidity(waterTemperature);
			}

			JSONObject jsonTide = jsonObject.optJSONObject("tide");
			if (jsonTide != null)
			{
				// Tide, like the other single readings, is left unset when its object is absent.
				DataValue tide = DataValue.build(jsonTide.optDouble("value"), jsonTide.optString("units", null));
				builder.tide(tide);
			}

			return builder.build();
		}

		return null;
	}

	@Override
	public Buoy parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public BuoyArray parse(JSONArray jsonArray)
	{
		APIList buoys = super.parse(jsonArray);
		return new BuoyArray(buoys);
	}
}
