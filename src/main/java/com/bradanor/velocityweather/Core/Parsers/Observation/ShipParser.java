/*
 * Turns ship observation JSON into Ship models through Ship.Builder. parseDataItem needs a station
 * object with a coordinates array and returns null without one. Every other section is optional
 * and sets its builder fields only when present. parse(JSONObject) treats the object as a single
 * item, while parse(JSONArray) wraps the APIList from the base parser in a ShipArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Observation.Ship;
import com.bradanor.velocityweather.Core.Models.Observation.ShipArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShipParser extends Parser<Ship, ShipArray> {

    @Override
    public Ship parseDataItem(JSONObject item) {
        // Without a station object, or without the coordinates array checked next, there is no
        // position to give the builder, so the item is dropped as null.
        JSONObject stationJson = item.optJSONObject("station");
        if (stationJson == null) {
            return null;
        }

        JSONArray coordJson = stationJson.optJSONArray("coordinates");
        if (coordJson == null) {
            return null;
        }

        // Coordinates are read as [longitude, latitude], so index 1 is the latitude; a short array
        // yields NaN from optDouble rather than an exception.
        Ship.Builder builder = Ship.builder(new LatLng(coordJson.optDouble(1), coordJson.optDouble(0)));

        String date = item.optString("issuetime", null);
        // A missing or unparseable issue time is only logged, and the ship is still built with no
        // issue time set.
        try {
            builder.issueTime(getBaronDateParse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Temperature
        JSONObject temp = item.optJSONObject("temperature");
        if (temp != null) {
            // Temperature and dew point share the one units string of the temperature object, and
            // a missing value becomes NaN.
            builder.temperature(DataValue.build(temp.optDouble("value"), temp.optString("units", null)));
            builder.dewPoint(DataValue.build(temp.optDouble("dew_point"), temp.optString("units", null)));
        }

        // Pressure
        JSONObject pressure = item.optJSONObject("pressure");
        if (pressure != null) {
            builder.pressure(DataValue.build(pressure.optDouble("value"), pressure.optString("units", null)));
            // The tendency is stored as a bare double with no units, and is NaN when absent.
            builder.pressureTendency(pressure.optDouble("tendency"));
        }

        // Wind
        JSONObject wind = item.optJSONObject("wind");
        if (wind != null) {
            builder.windSpeed(DataValue.build(wind.optDouble("speed"), wind.optString("speed_units", null)));
            builder.windDirection(DataValue.build(wind.optDouble("dir"), wind.optString("dir_units", null)));
        }

        // Wave
        JSONObject wave = item.optJSONObject("wave");
        if (wave != null) {
            builder.waveHeight(DataValue.build(wave.optDouble("height"), wave.optString("height_units", null)));
            builder.waveDomPeriod(DataValue.build(wave.optDouble("dom_period"), wave.optString("dom_period_units", null)));
        }

        // Water Temperature
        JSONObject waterTemp = item.optJSONObject("water_temperature");
        if (waterTemp != null) {
            builder.waterTemperature(DataValue.build(waterTemp.optDouble("value"), waterTemp.optString("units", null)));
        }

        // Visibility
        JSONObject visibility = item.optJSONObject("visibility");
        if (visibility != null) {
            builder.visibility(DataValue.build(visibility.optDouble("value"), visibility.optString("units", null)));
        }

        return builder.build();
    }

    @Override
    public Ship parse(JSONObject json) {
        return parseDataItem(json);
    }

    @Override
    public ShipArray parse(JSONArray json) {
        APIList innerList = super.parse(json);
        return new ShipArray(innerList);
    }
}
