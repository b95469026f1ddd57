/*
 * Turns one daily forecast JSON object into a DailyForecast, and a JSON array into a
 * DailyForecastArray. parseDataItem requires a min and a max temperature. It then hands the
 * optional daytime and nighttime sub-objects to parseForecast, which fills a
 * DailyForecast.Forecast builder group by group: temperature, dates, cloud cover, humidity,
 * weather code, wind, precipitation and pressure. Both levels return null rather than a partial
 * object when their required temperature is missing. The array overload wraps the APIList that the
 * base Parser returns.
 */
package com.bradanor.velocityweather.Core.Parsers.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecastArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyForecastParser extends Parser
{
    /**
     * Builds one half-day forecast. A null return means the part had no temperature object or its
     * value could not be built. Every other group is optional, and a missing group just leaves
     * that builder field unset.
     */
    private DailyForecast.Forecast parseForecast(final JSONObject jsonForecast)
    {
        // Both callers in this class test the object for null before calling.
        Preconditions.checkNotNull(jsonForecast, "jsonForecast cannot be null");
        final JSONObject jsonTemperature = jsonForecast.optJSONObject("temperature");

        if (jsonTemperature == null) return null;

        // optDouble gives NaN for a missing key and the unit fallback is null, and whatever
        // DataValue.build returns for those inputs decides the null check below.
        final DataValue temperatureValue = DataValue.build(jsonTemperature.optDouble("value"), jsonTemperature.optString("units", null));

        if (temperatureValue == null) return null;
        final DailyForecast.Forecast.Builder builder = DailyForecast.Forecast.builder(temperatureValue);

        // Dew point, heat index and wind chill reuse the temperature object's single units field,
        // so all four values share one unit.
        builder.dewPoint(DataValue.build(jsonTemperature.optDouble("dew_point"), jsonTemperature.optString("units", null)));
        builder.heatIndex(DataValue.build(jsonTemperature.optDouble("heat_index"), jsonTemperature.optString("units", null)));
        builder.windChill(DataValue.build(jsonTemperature.optDouble("wind_chill"), jsonTemperature.optString("units", null)));

        builder.description(jsonForecast.optString("description", null));
        builder.text(jsonForecast.optString("text", null));


        // Begin and end are parsed in separate try blocks, so a bad begin date does not stop the
        // end date from being set. A failure only prints the trace and leaves that field unset.
        try
        {
            builder.validBegin(getBaronDateParse(jsonForecast.optString("valid_begin")));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        try
        {
            builder.validEnd(getBaronDateParse(jsonForecast.optString("valid_end")));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }


        final JSONObject jsonCloudCover = jsonForecast.optJSONObject("cloud_cover");
        if (jsonCloudCover != null)
        {
            builder.cloudCoverValue(DataValue.build(jsonCloudCover.optDouble("value"), jsonCloudCover.optString("units", null)));
            builder.cloudCoverText(jsonCloudCover.optString("text", null));
        }

        final JSONObject jsonRelativeHumidity = jsonForecast.optJSONObject("relative_humidity");
        if (jsonRelativeHumidity != null)
        {
            builder.relativeHumidity(DataValue.build(jsonRelativeHumidity.optDouble("value"), jsonRelativeHumidity.optString("units", null)));
        }

        final JSONObject jsonWeatherCode = jsonForecast.optJSONObject("weather_code");
        if (jsonWeatherCode != null)
        {
            builder.weatherCodeValue(jsonWeatherCode.optString("value", null));
            builder.weatherCodeText(jsonWeatherCode.optString("text", null));
        }

        final JSONObject jsonWind = jsonForecast.optJSONObject("wind");
        if (jsonWind != null)
        {
            builder.windSpeed(DataValue.build(jsonWind.optDouble("speed"), jsonWind.optString("speed_units", null)));
            builder.windDirection(DataValue.build(jsonWind.optDouble("dir"), jsonWind.optString("dir_units", null)));
            // Gust takes speed_units, the same unit as wind speed, since no separate gust unit key
            // is read.
            builder.windGust(DataValue.build(jsonWind.optDouble("gust"), jsonWind.optString("speed_units", null)));
        }

        final JSONObject jsonPrecipitation = jsonForecast.optJSONObject("precipitation");
        if (jsonPrecipitation != null)
        {
            final JSONObject jsonAccumulation = jsonPrecipitation.optJSONObject("accumulation");
            if (jsonAccumulation != null)
            {
                // Snow and liquid accumulation share the accumulation object's units, while
                // probability, read below, carries its own.
                builder.precipitationSnow(DataValue.build(jsonAccumulation.optDouble("snow"), jsonAccumulation.optString("units", null)));
                builder.precipitationLiquid(DataValue.build(jsonAccumulation.optDouble("liquid"), jsonAccumulation.optString("units", null)));
            }

            final JSONObject jsonProbability = jsonPrecipitation.optJSONObject("probability");
            if (jsonProbability != null)
            {
                builder.precipitationProbability(DataValue.build(jsonProbability.optDouble("value"), jsonProbability.optString("units", null)));
            }
        }

        final JSONObject jsonPressure = jsonForecast.optJSONObject("pressure");
        if (jsonPressure != null)
        {
            // Daily pressure reads avg, max and min in one unit, whereas the hourly parser reads a
            // single value key.
            builder.pressure(DataValue.build(jsonPressure.optDouble("avg"), jsonPressure.optString("units", null)));
            builder.pressureMax(DataValue.build(jsonPressure.optDouble("max"), jsonPressure.optString("units", null)));
            builder.pressureMin(DataValue.build(jsonPressure.optDouble("min"), jsonPressure.optString("units", null)));
        }

        return builder.build();
    }


    @Override
    public DailyForecast parseDataItem(JSONObject json)
    {
        // The entire day hinges on this object. Without it, or if either min or max fails to
        // build, null is returned and no builder is created.
        final JSONObject jsonTemperature = json.optJSONObject("temperature");
        if (jsonTemperature == null) return null;

        // Min and max share one units key, so {"max":30,"min":18,"units":"C"} gives both values
        // the unit C.
        final DataValue maxTemp = DataValue.build(jsonTemperature.optDouble("max"), jsonTemperature.optString("units", null));
        final DataValue minTemp = DataValue.build(jsonTemperature.optDouble("min"), jsonTemperature.optString("units", null));

        if (minTemp == null || maxTemp == null) return null;

        final DailyForecast.Builder builder = DailyForecast.builder(minTemp, maxTemp);

        builder.description(json.optString("description", null));

        final JSONObject jsonDayTime = json.optJSONObject("daytime");
        if (jsonDayTime != null)
        {
            // parseForecast can return null, and that null is still handed to the builder, so a
            // daytime part with no temperature is passed on as null.
            builder.daytimeForecast(parseForecast(jsonDayTime));
        }

        final JSONObject jsonNightTime = json.optJSONObject("nighttime");
        if (jsonNightTime != null)
        {
            builder.nighttimeForecast(parseForecast(jsonNightTime));
        }

        return builder.build();
    }

    @Override
    public DailyForecast parse(final JSONObject json)
    {
        // A single object goes straight to parseDataItem, so this can also return null.
        return parseDataItem(json);
    }

    @Override
    public DailyForecastArray parse(final JSONArray json)
    {
        // The base Parser turns the array into an APIList, and this override only wraps it in the
        // daily array type.
        final APIList apiList = super.parse(json);
        return new DailyForecastArray(apiList);
    }
}
