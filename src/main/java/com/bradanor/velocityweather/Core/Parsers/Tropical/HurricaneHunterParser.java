/*
 * Turns JSON describing an aircraft and its track points into HurricaneHunter models.
 * parseDataItem checks for the aircraft id and the points array, has parsePoints turn each array
 * element into a point through parsePoint, and returns null when no point survives. Only then are
 * the flight metadata and issue time filled in. A point that fails to parse is logged and skipped,
 * so one bad point doesn't lose the flight. The array overload wraps the base parser's APIList in
 * a HurricaneHunterArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for Hurricane Hunter data.
 */
public class HurricaneHunterParser extends Parser<HurricaneHunter, HurricaneHunterArray> {

    /**
     * Parses jsonPoints into a list of hurricane hunter points.
     * The first point is the airplane, the rest are base points.
     */
    private List<HurricaneHunterPoint> parsePoints(JSONArray jsonPoints) {
        Preconditions.checkNotNull(jsonPoints, "jsonPoint cannot be null");

        List<HurricaneHunterPoint> points = new ArrayList<>();
        for (int i = 0; i < jsonPoints.length(); i++) {
            JSONObject json = jsonPoints.optJSONObject(i);
            if (json != null) {
                try {
                    // The type follows the array index, not the list position: if element 0 is not
                    // an object or fails to parse, the list starts with a BASE point and holds no
                    // AIRPLANE.
                    HurricaneHunterPoint point = parsePoint(i == 0 ? HurricaneHunterPoint.Type.AIRPLANE : HurricaneHunterPoint.Type.BASE, json);
                    points.add(point);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return points;
    }

    @Override
    public HurricaneHunter parseDataItem(JSONObject json) {
        String aircraftId = json.optString("aircraft_id", null);
        if (aircraftId == null) {
            return null;
        }

        JSONArray jsonPoints = json.optJSONArray("points");
        if (jsonPoints == null) {
            return null;
        }

        List<HurricaneHunterPoint> points = parsePoints(jsonPoints);
        // An item with no aircraft_id, no points array or no parseable point yields null.
        if (points.isEmpty()) {
            return null;
        }

        HurricaneHunter hurricaneHunter = new HurricaneHunter(aircraftId, points);
        // These metadata fields stay null when their keys are absent.
        hurricaneHunter.basin = json.optString("basin", null);
        hurricaneHunter.missionName = json.optString("mission_name", null);
        hurricaneHunter.missionNumber = json.optString("mission_number", null);
        hurricaneHunter.source = json.optString("source", null);

        String date = json.optString("issuetime", null);
        // If the issue time fails to parse, the flight is still returned with issueTime unset.
        try {
            hurricaneHunter.issueTime = getBaronDateParse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return hurricaneHunter;
    }

    @Override
    public HurricaneHunter parse(JSONObject json) {
        return parseDataItem(json);
    }

    @Override
    public HurricaneHunterArray parse(JSONArray json) {
        APIList list = super.parse(json);
        return new HurricaneHunterArray(list);
    }

    private HurricaneHunterPoint parsePoint(HurricaneHunterPoint.Type type, JSONObject jsonPoint) throws JSONException, ParseException {
        Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");

        JSONArray jsonCoordinates = jsonPoint.getJSONArray("coordinates");
        // optString without a default gives an empty string when time is missing, and that string
        // goes to the date helper as is.
        String time = jsonPoint.optString("time");

        // Coordinates are [longitude, latitude]; a short array gives NaN here rather than an
        // exception, unlike a missing array, which throws.
        LatLng coordinates = new LatLng(jsonCoordinates.optDouble(1), jsonCoordinates.optDouble(0));
        Date parsedTime = getBaronDateParse(time);
        HurricaneHunterPoint point = new HurricaneHunterPoint(type, coordinates, parsedTime);

        // These two default to an empty string when absent, while the other optional fields on the
        // point stay null.
        point.weatherType = jsonPoint.optString("weather_type");
        point.comments = jsonPoint.optString("comments");

        JSONObject jsonAltitude = jsonPoint.optJSONObject("altitude");
        if (jsonAltitude != null) {
            point.altitude = DataValue.build(jsonAltitude.optDouble("value"), jsonAltitude.optString("units", null));
        }

        JSONObject jsonWind = jsonPoint.optJSONObject("wind");
        if (jsonWind != null) {
            JSONObject speed = jsonWind.optJSONObject("speed");
            if (speed != null) {
                point.windSpeed = DataValue.build(speed.optDouble("value"), speed.optString("units", null));
            }

            JSONObject direction = jsonWind.optJSONObject("direction");
            if (direction != null) {
                point.windDirection = DataValue.build(direction.optDouble("value"), direction.optString("units", null));
            }

            // The report is read even when speed or direction is missing, and each of the three is
            // set on its own.
            point.windReport = jsonWind.optString("report", null);
        }

        JSONObject jsonTemperature = jsonPoint.optJSONObject("temperature");
        if (jsonTemperature != null) {
            point.temperature = DataValue.build(jsonTemperature.optDouble("value"), jsonTemperature.optString("units", null));
        }

        JSONObject jsonTurbulence = jsonPoint.optJSONObject("turbulence");
        if (jsonTurbulence != null) {
            point.turbulenceFrequency = jsonTurbulence.optString("frequency", null);
            point.turbulenceLocation = jsonTurbulence.optString("location", null);
            point.turbulenceType = jsonTurbulence.optString("type", null);
        }

        return point;
    }
}
