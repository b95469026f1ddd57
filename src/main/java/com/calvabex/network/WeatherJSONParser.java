/*
 * Fills a caller-supplied WeatherInfo from a weather JSON object by writing its public fields in
 * place; nothing is returned. parseWeather acts only when a CurrentCondition object is present.
 * parseNewWeather then runs the section parsers in a fixed order: current conditions, station
 * forecast, radar, hourly and weekly forecasts. The section parsers read with opt getters, so a
 * missing key gives an empty string or a skipped section rather than an exception. Some fields are
 * replaced on every run while others keep their earlier values when their key is absent, so
 * reusing one WeatherInfo across responses can mix data from both.
 */
package com.calvabex.network;

import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather.CurrentWeather;
import com.calvabex.utils.Weather.DayWeather;
import com.calvabex.utils.Weather.HourWeather;
import com.calvabex.utils.Weather.StationForecast;
import com.calvabex.utils.Weather.WeatherInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherJSONParser
{
	
	/**
	 * Without a CurrentCondition object, weatherInfo is left untouched, including the lists and
	 * station forecast that the section parsers would otherwise reset.
	 */
	public static void parseWeather(JSONObject jObj,boolean isDataFromCache,WeatherInfo weatherInfo)
	{
		try
		{
			JSONObject current = jObj.optJSONObject("CurrentCondition");
			
			if (current != null)
				parseNewWeather(jObj,weatherInfo);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * If one section parser throws, the later ones are skipped and their fields keep whatever
	 * values they held before the call.
	 */
	private static void parseNewWeather(JSONObject jObj, WeatherInfo weatherInfo)
	{
		try
		{
			// An absent or empty SchemeUrl keeps the URL weatherInfo already held.
			String weatherDetailsUrl = jObj.optString("SchemeUrl", "");
			if(weatherDetailsUrl.length() > 0)
				weatherInfo.mWeatherDetailsUrl = weatherDetailsUrl;
			parseCurrentWeather(jObj,weatherInfo);
			
			parseStationForecast(jObj,weatherInfo);
			
			parseRadar(jObj,weatherInfo);
			
			parseHourlyforecast(jObj,weatherInfo);
			
			parseDailyForecast(jObj,weatherInfo);
		} 
		catch (Exception e) { e.printStackTrace(); }
	}

	private static void parseRadar(JSONObject jObj, WeatherInfo weatherInfo)
	{
		// Without a Radar object the previous radar value is kept.
		JSONObject radar = jObj.optJSONObject("Radar");
		if(radar != null)
		{
			weatherInfo.radar = Utils.getValidString(radar.optString("link"));
		}
	}

	private static void parseCurrentWeather(JSONObject jObj, WeatherInfo weatherInfo)
	{
		JSONObject current = jObj.optJSONObject("CurrentCondition");
		

		if(current != null)
		{
			// A fresh CurrentWeather replaces any earlier one; hasNativeWeatherInfo is set to true
			// here but never cleared by this parser.
			weatherInfo.currentWeatherInfo = new CurrentWeather();
			
			weatherInfo.hasNativeWeatherInfo = true;
			
			weatherInfo.currentWeatherInfo.location = Utils.getValidString(current.optString("City"));
			weatherInfo.currentWeatherInfo.tempF = Utils.getValidString(current.optString("Temperature"));
			weatherInfo.currentWeatherInfo.obsTime = Utils.getValidString(current.optString("observation_time"));
			weatherInfo.currentWeatherInfo.tempC = Utils.getValidString(current.optString("temp_C"));
			weatherInfo.currentWeatherInfo.weatherIconUrl = Utils.getValidString(current.optString("WeatherIconURL"));
			weatherInfo.currentWeatherInfo.tempLow = Utils.getValidString(current.optString("LowTemperature"));
			weatherInfo.currentWeatherInfo.tempHigh = Utils.getValidString(current.optString("HighTemperature"));
			weatherInfo.currentWeatherInfo.weatherDesc = Utils.getValidString(current.optString("WeatherDescShort"));
			// The explicit empty default matches what optString returns for a missing key, so
			// these two fields behave like the others.
			weatherInfo.currentWeatherInfo.windspeedMiles = Utils.getValidString(current.optString("WindSpeedMiles", ""));
			weatherInfo.currentWeatherInfo.winddir16Point = Utils.getValidString(current.optString("WindDirection", ""));
			weatherInfo.currentWeatherInfo.humidity = Utils.getValidString(current.optString("Humidity"));
			weatherInfo.currentWeatherInfo.tempRealFeel = Utils.getValidString(current.optString("RealFeelTemperature"));
			weatherInfo.currentWeatherInfo.pressure = Utils.getValidString(current.optString("Pressure"));
			weatherInfo.currentWeatherInfo.sunrise = Utils.getValidString(current.optString("Sunrise"));
			weatherInfo.currentWeatherInfo.sunset = Utils.getValidString(current.optString("Sunset"));
			weatherInfo.currentWeatherInfo.moonrise = Utils.getValidString(current.optString("Moonrise"));
			weatherInfo.currentWeatherInfo.moonset = Utils.getValidString(current.optString("Moonset"));
			weatherInfo.currentWeatherInfo.moonPhase = Utils.getValidString(current.optString("MoonPhase"));
			
			
			// The summary fields copy the values just stored, so they hold getValidString's output
			// rather than the raw JSON.
			weatherInfo.currentWeatherInfo.titleDescription = "Current conditions";
			weatherInfo.mConditionText = weatherInfo.currentWeatherInfo.weatherDesc;
			weatherInfo.mLocation = weatherInfo.currentWeatherInfo.location;
			weatherInfo.mTemperature = weatherInfo.currentWeatherInfo.tempF;
			weatherInfo.mWeatherImage = weatherInfo.currentWeatherInfo.weatherIconUrl;
		}
	}

	private static void parseStationForecast(JSONObject jObj, WeatherInfo weatherInfo)
	{
		// Unlike radar, stationForecast is replaced even when the section is absent. After this
		// method runs it is non-null, and a missing section leaves an empty StationForecast.
		JSONObject station = jObj.optJSONObject("StationForecast");
		if(station != null)
		{
			weatherInfo.stationForecast = new StationForecast();
			weatherInfo.stationForecast.lastUpdatedTime = Utils.getValidString(station.optString("LastUpdatedTime"));
			weatherInfo.stationForecast.forecastDetail = Utils.getValidString(station.optString("ForecastDetail"));
			weatherInfo.stationForecast.videoForecastUrl = Utils.getValidString(station.optString("VideoForecastUrl"));
			weatherInfo.stationForecast.videoForecastThumbnailUrl = Utils.getValidString(station.optString("VideoForecastThumbnailUrl"));
			weatherInfo.stationForecast.anchorPhoto = Utils.getValidString(station.optString("AnchorPhoto"));
			weatherInfo.stationForecast.anchorName = Utils.getValidString(station.optString("AnchorName"));
		}
		else
			weatherInfo.stationForecast = new StationForecast();
	}

	private static void parseHourlyforecast(JSONObject jObj, WeatherInfo weatherInfo)
	{
		JSONArray hourForecast = jObj.optJSONArray("HourlyForecast");
		// The list is reset before the array is checked, so a missing HourlyForecast leaves an
		// empty list rather than stale entries.
		weatherInfo.hourWeathers = new ArrayList<HourWeather>();
		if(hourForecast != null)
		{
			for(int i=0;i<hourForecast.length();i++)
			{
				try
				{
					// A JSONException on one entry skips only that entry; the remaining hours are
					// still added in array order.
					JSONObject hour = (JSONObject) hourForecast.get(i);
					HourWeather hourWeather = new HourWeather();
					hourWeather.time = Utils.getValidString(hour.optString("Time"));
					// date is filled from Hour_Display, and below, precipMM from PrecipChance and
					// windspeedMiles from WindSpeed.
					hourWeather.date = Utils.getValidString(hour.optString("Hour_Display"));
					hourWeather.temp = Utils.getValidString(hour.optString("Temperature"));
					hourWeather.weatherIconUrl = Utils.getValidString(hour.optString("WeatherIconURL"));
					hourWeather.precipMM = Utils.getValidString(hour.optString("PrecipChance"));
					hourWeather.windspeedMiles = Utils.getValidString(hour.optString("WindSpeed"));
					hourWeather.winddirection = Utils.getValidString(hour.optString("WindDirection"));
					
					hourWeather.weatherDesc = Utils.getValidString(hour.optString("WeatherDescShort"));
					weatherInfo.hourWeathers.add(hourWeather);
				}
				catch (JSONException e) { e.printStackTrace(); }
			}
		}
	}

	private static void parseDailyForecast(JSONObject jObj, WeatherInfo weatherInfo)
	{
		JSONArray dayForecast = jObj.optJSONArray("WeeklyForecast");
		// Reset up front like hourWeathers; each readable WeeklyForecast entry becomes one
		// DayWeather, in array order.
		weatherInfo.dayWeathers = new ArrayList<DayWeather>();
		if(dayForecast != null)
		{
			for(int i=0;i<dayForecast.length();i++)
			{
				try
				{
					JSONObject day = (JSONObject) dayForecast.get(i);
					DayWeather dayWeather = new DayWeather();
					dayWeather.date = Utils.getValidString(day.optString("Date"));
					dayWeather.tempMaxF = Utils.getValidString(day.optString("TempMaxF"));
					dayWeather.tempMinF = Utils.getValidString(day.optString("TempMinF"));
					dayWeather.weatherIconUrl = Utils.getValidString(day.optString("WeatherIconURL"));
					dayWeather.precipMM = Utils.getValidString(day.optString("PrecipChance"));
					weatherInfo.dayWeathers.add(dayWeather);
				}
				catch (JSONException e) { e.printStackTrace(); }
			}
		}
	}
	
}
