/*
 * Turns one hourly forecast JSON object into an HourlyForecast, and a JSON array into an
 * HourlyForecastArray. It mirrors the daily half-day parsing but works on one flat object. A
 * temperature value is required, while daylight, a single begin time, cloud cover, humidity,
 * weather code, wind, precipitation probability and a single pressure value are optional. The
 * array overload wraps the APIList produced by the base Parser.
 */
package com.bradanor.velocityweather.Core.Parsers.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HourlyForecastParser extends Parser
{

    @Override
    public HourlyForecast parseDataItem(JSONObject json)
    {
        final JSONObject jsonTemperature = json.optJSONObject("temperature");
        // Without a temperature object, or if its value cannot be built, the hour is dropped by
        // returning null before any builder exists.
        if (jsonTemperature == null) return null;
        final DataValue temperature = DataValue.build(jsonTemperature.optDouble("value"), jsonTemperature.optString("units", null));

        if (temperature == null) return null;


        final HourlyForecast.Builder builder = HourlyForecast.builder(temperature);
        // The three derived temperatures use the same units key as the main temperature.
        builder.dewPoint(DataValue.build(jsonTemperature.optDouble("dew_point"), jsonTemperature.optString("units", null)));
        builder.heatIndex(DataValue.build(jsonTemperature.optDouble("heat_index"), jsonTemperature.optString("units", null)));
        builder.windChill(DataValue.build(jsonTemperature.optDouble("wind_chill"), jsonTemperature.optString("units", null)));

        // A missing daylight key defaults to true, so an hour counts as daytime unless the feed
        // says otherwise.
        builder.daylight(json.optBoolean("daylight", true));

        // Hourly entries carry only a begin time. A parse failure prints the trace and leaves the
        // time unset rather than discarding the hour.
        try
        {
            builder.validBegin(getBaronDateParse(json.optString("valid_begin")));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        final JSONObject jsonCloudCover = json.optJSONObject("cloud_cover");
        if (jsonCloudCover != null)
        {
            builder.cloudCoverValue(DataValue.build(jsonCloudCover.optDouble("value"), jsonCloudCover.optString("units", null)));
            builder.cloudCoverText(jsonCloudCover.optString("text", null));
        }

        final JSONObject jsonRelativeHumidity = json.optJSONObject("relative_humidity");
        if (jsonRelativeHumidity != null)
        {
            builder.relativeHumidity(DataValue.build(jsonRelativeHumidity.optDouble("value"), jsonRelativeHumidity.optString("units", null)));
        }

        final JSONObject jsonWeatherCode = json.optJSONObject("weather_code");
        if (jsonWeatherCode != null)
        {
            builder.weatherCodeValue(jsonWeatherCode.optString("value", null));
            builder.weatherCodeText(jsonWeatherCode.optString("text", null));

        }

        final JSONObject jsonWind = json.optJSONObject("wind");
        if (jsonWind != null)
        {
            builder.windSpeed(DataValue.build(jsonWind.optDouble("speed"), jsonWind.optString("speed_units", null)));
            builder.windDirection(DataValue.build(jsonWind.optDouble("dir"), jsonWind.optString("dir_units", null)));
            // Gust uses speed_units, matching the wind speed unit.
            builder.windGust(DataValue.build(jsonWind.optDouble("gust"), jsonWind.optString("speed_units", null)));
        }

        final JSONObject jsonPrecipitation = json.optJSONObject("precipitation");
        if (jsonPrecipitation != null)
        {
            // Only the probability is read here. Unlike the daily parser, no accumulation values
            // are taken.
            final JSONObject jsonProbability = jsonPrecipitation.optJSONObject("probability");
            if (jsonProbability != null)
            {
                builder.precipitationProbability(DataValue.build(jsonProbability.optDouble("value"), jsonProbability.optString("units", null)));
            }
        }

        final JSONObject jsonPressure = json.optJSONObject("pressure");
        if (jsonPressure != null)
        {
            // Hourly pressure is one value key, not the avg, max and min trio that the daily
            // parser reads.
            builder.pressure(DataValue.build(jsonPressure.optDouble("value"), jsonPressure.optString("units", null)));
        }

        return builder.build();
    }

    @Override
    public HourlyForecast parse(final JSONObject json)
    {
        return parseDataItem(json);
    }

    @Override
    public HourlyForecastArray parse(final JSONArray json)
    {
        // The base Parser builds the APIList, and this override only wraps it in the hourly array
        // type.
        final APIList apiList = super.parse(json);
        return new HourlyForecastArray(apiList);
    }
}
