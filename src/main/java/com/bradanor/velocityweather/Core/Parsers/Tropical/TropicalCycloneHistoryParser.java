/*
 * Turns tropical cyclone history JSON into TropicalHistory models, one per storm object, each
 * holding a name, an issue time and a list of track points. parseDataItem reads the name and the
 * "points" array, and hands the array to parsePoints. parsePoints calls parsePoint for each entry
 * and keeps only the points that parse. The two parse overloads both lead to parseDataItem: the
 * object one calls it directly, and the array one passes the array to the base Parser and wraps
 * its list in a TropicalHistoryArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistory;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;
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
 * A parser for the Tropical Cyclone History data requests.
 */
public class TropicalCycloneHistoryParser extends Parser {

    /**
     * Parses the points from the input JSONArray.
     *
     * @param jsonPoints the JSONArray with the points to parse
     * @return the parsed TropicalCyclonePoints as list
     */
    private List<TropicalCyclonePoint> parsePoints(JSONArray jsonPoints) {

        Preconditions.checkNotNull(jsonPoints, "jsonPoints cannot be null");

        List<TropicalCyclonePoint> parsedData = new ArrayList<>();

        for (int i = 0; i < jsonPoints.length(); i++) {

            // optJSONObject gives null for an entry that is not an object, so such entries are
            // skipped rather than failing the whole list.
            JSONObject jsonPoint = jsonPoints.optJSONObject(i);

            if (jsonPoint != null) {
                // A point missing a required field or carrying a bad time is dropped alone; the
                // remaining points still parse.
                try {

                    TropicalCyclonePoint point = parsePoint(i, jsonPoint);
                    parsedData.add(point);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return parsedData;
    }

    @Override
    public TropicalHistory parseDataItem(JSONObject jsonItem) {

        Preconditions.checkNotNull(jsonItem, "jsonItem cannot be null");

        // optString is given a null fallback, so a missing name is rejected by this check.
        String name = jsonItem.optString("name", null);

        if (name == null) {
            return null;
        }

        JSONArray jsonPoints = jsonItem.optJSONArray("points");

        // A history without a "points" array yields null, the same as one without a name.
        if (jsonPoints == null) {
            return null;
        }

        List<TropicalCyclonePoint> points = parsePoints(jsonPoints);

        TropicalHistory cyclone = null;

        // If every point failed to parse, no history is built and null is returned, so an empty
        // track is never produced.
        if (points.size() > 0) {

            cyclone = new TropicalHistory(name, points);
            // A bad or missing issuetime is only logged: the history is still returned, and
            // issueTime stays unset.
            try {
                cyclone.issueTime = getBaronDateParse(jsonItem.optString("issuetime"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return cyclone;
    }

    @Override
    public TropicalHistory parse(JSONObject jsonData) {

        Preconditions.checkNotNull(jsonData, "jsonData cannot be null");

        return parseDataItem(jsonData);
    }

    @Override
    public TropicalHistoryArray parse(JSONArray jsonArray) {

        Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");

        APIList parsedData = super.parse(jsonArray);

        return new TropicalHistoryArray(parsedData);
    }

    /**
     * Parses a TropicalCyclonePoint from the input JSONObject.
     *
     * @param jsonPoint the JSONObject with the point to parse
     * @return the parsed TropicalCyclonePoint
     */
    private TropicalCyclonePoint parsePoint(int index, JSONObject jsonPoint)
            throws ParseException, JSONException {

        Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");

        // getJSONArray and getJSONObject throw JSONException when a key is missing, which makes
        // parsePoints drop this point.
        JSONArray jsonCoodinates = jsonPoint.getJSONArray("coordinates");
        JSONObject jsonWind = jsonPoint.getJSONObject("wind");
        JSONObject jsonClassification = jsonWind.getJSONObject("classification");

        String time = jsonPoint.getString("time");

        // Coordinates arrive as [longitude, latitude], while LatLng takes latitude first; for
        // example [-80.5, 25.7] becomes LatLng(25.7, -80.5).
        LatLng coordinates = new LatLng(jsonCoodinates.getDouble(1), jsonCoodinates.getDouble(0));
        Date date = getBaronDateParse(time);

        String classColor = jsonClassification.getString("value");
        String classDescription = jsonClassification.getString("text");

        // The index argument is not used; the point is built with HISTORY in its place.
        TropicalCyclonePoint point = new TropicalCyclonePoint(coordinates, TropicalCyclonePoint.HISTORY,
                date, classDescription,
                classColor);

        // optDouble gives NaN when the key is missing, and the units fall back to null; gust and
        // sustained wind share the same "units" field.
        point.windMaxSustained = DataValue.build(jsonWind.optDouble("max_sustained"), jsonWind.optString("units", null));

        point.windGust = DataValue.build(jsonWind.optDouble("gust"), jsonWind.optString("units", null));

        return point;
    }
}
