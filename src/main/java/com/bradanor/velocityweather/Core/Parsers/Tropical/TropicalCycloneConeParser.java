/*
 * Turns tropical cyclone forecast JSON into TropicalConeForecast models, each with a storm name, a
 * track of forecast points and optional movement, pressure and cone polygon. parseDataItem hands
 * the points array to parsePoints, which calls parsePoint for each element with its array index so
 * the first element can be typed as the cone base. Points that throw are logged and skipped. A
 * forecast with no name, no points array or no surviving point is returned as null. The array
 * overload wraps the base parser's APIList in a TropicalConeForecastArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecast;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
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
 * Parses tropical cone forecast data.
 */
public class TropicalCycloneConeParser extends Parser<TropicalConeForecast, TropicalConeForecastArray> {

    private List<TropicalCyclonePoint> parsePoints(JSONArray jsonPoints) {
        Preconditions.checkNotNull(jsonPoints, "jsonPoints cannot be null");

        List<TropicalCyclonePoint> points = new ArrayList<>();
        for (int i = 0; i < jsonPoints.length(); i++) {
            JSONObject jsonPoint = jsonPoints.optJSONObject(i);
            if (jsonPoint != null) {
                try {
                    // The array index, not the list size, is passed, so if element 0 is skipped no
                    // point in the list gets the base type.
                    points.add(parsePoint(i, jsonPoint));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return points;
    }

    @Override
    public TropicalConeForecast parseDataItem(JSONObject item) {
        Preconditions.checkNotNull(item, "item cannot be null");

        // A forecast without a name is dropped as null.
        String stormName = item.optString("name", null);
        if (stormName == null) {
            return null;
        }

        JSONArray jsonPoints = item.optJSONArray("points");
        if (jsonPoints == null) {
            return null;
        }

        List<TropicalCyclonePoint> points = parsePoints(jsonPoints);
        // This fails when every point threw, for example when each one lacks its wind
        // classification.
        if (points.isEmpty()) {
            return null;
        }

        TropicalConeForecast forecast = new TropicalConeForecast(stormName, points);

        // source and type stay null when absent.
        forecast.source = item.optString("source", null);
        forecast.type = item.optString("type", null);

        try {
            // Unlike the optional strings above, issuetime falls back to an empty string, which
            // goes to the date helper; a ParseException leaves issueTime unset.
            forecast.issueTime = this.getBaronDateParse(item.optString("issuetime"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // parse movement
        JSONObject jsonMovement = item.optJSONObject("movement");
        if (jsonMovement != null) {
            JSONObject jsonDirection = jsonMovement.optJSONObject("direction");
            if (jsonDirection != null) {
                // Direction and speed are set independently, so movement may carry either one.
                forecast.direction = DataValue.build(jsonDirection.optDouble("value"), jsonDirection.optString("units", null));
            }

            JSONObject jsonSpeed = jsonMovement.optJSONObject("speed");
            if (jsonSpeed != null) {
                forecast.speed = DataValue.build(jsonSpeed.optDouble("value"), jsonSpeed.optString("units", null));
            }
        }

        // parse pressure
        JSONObject jsonPressure = item.optJSONObject("pressure");
        if (jsonPressure != null) {
            forecast.pressure = DataValue.build(jsonPressure.optDouble("value"), jsonPressure.optString("units", null));
        }

        // parse polygon
        JSONArray jsonPolygonPoints = item.optJSONArray("cone_polygon");
        // Each polygon vertex is a [longitude, latitude] array; a bad vertex is logged and
        // skipped, so the polygon may have fewer points than the JSON, or none.
        if (jsonPolygonPoints != null) {
            List<LatLng> polygonPoints = new ArrayList<>();
            for (int i = 0; i < jsonPolygonPoints.length(); i++) {
                try {
                    JSONArray jsonCoordinates = jsonPolygonPoints.getJSONArray(i);
                    polygonPoints.add(new LatLng(jsonCoordinates.getDouble(1), jsonCoordinates.getDouble(0)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // polygonPoints is assigned, possibly as an empty list, whenever cone_polygon exists,
            // and is left untouched when it does not.
            forecast.polygonPoints = polygonPoints;
        }

        return forecast;
    }

    @Override
    public TropicalConeForecast parse(JSONObject json) {
        Preconditions.checkNotNull(json, "jsonData cannot be null");
        return parseDataItem(json);
    }

    @Override
    public TropicalConeForecastArray parse(JSONArray json) {
        Preconditions.checkNotNull(json, "jsonArray cannot be null");
        APIList list = super.parse(json);
        return new TropicalConeForecastArray(list);
    }

    private TropicalCyclonePoint parsePoint(int index, JSONObject jsonPoint) throws ParseException, JSONException {
        Preconditions.checkNotNull(jsonPoint, "jsonPoint cannot be null");

        // coordinates, wind, wind.classification and time are required; a missing one throws
        // JSONException and parsePoints drops the point.
        JSONArray coordinatesJson = jsonPoint.getJSONArray("coordinates");
        JSONObject windJson = jsonPoint.getJSONObject("wind");
        JSONObject classificationJson = windJson.getJSONObject("classification");

        String jsonDate = jsonPoint.getString("time");

        LatLng coordinates = new LatLng(coordinatesJson.getDouble(1), coordinatesJson.getDouble(0));
        // the first point gets type BASECONE, all following points type FANCONE
        int type = index == 0 ? TropicalCyclonePoint.BASECONE : TropicalCyclonePoint.FANCONE;
        Date time = getBaronDateParse(jsonDate);
        // The classification's value becomes the phenomenon and its text the point name, and the
        // constructor takes the name before the phenomenon.
        String phenomenon = classificationJson.getString("value");
        String name = classificationJson.getString("text");
        TropicalCyclonePoint point = new TropicalCyclonePoint(coordinates, type, time, name, phenomenon);

        JSONObject coneRadiusJson = jsonPoint.optJSONObject("cone_radius");
        if (coneRadiusJson != null) {
            // build and set cone radius data value
            DataValue radiusDataValue = DataValue.build(coneRadiusJson.optDouble("value"), coneRadiusJson.optString("units", null));
            point.coneRadius = radiusDataValue;

            // extract endpoints
            List<LatLng> endPoints = new ArrayList<>();

            // grab the endpoints array, and each individual endpoint and add to endPoints
            JSONArray endPointsArrayJson = coneRadiusJson.optJSONArray("endpoints");
            // Endpoints are optional; entries that are not arrays are skipped, and each one is
            // read as [longitude, latitude] with NaN for a missing number.
            if (endPointsArrayJson != null) {
                for (int i = 0; i < endPointsArrayJson.length(); i++) {
                    JSONArray endPointJson = endPointsArrayJson.optJSONArray(i);
                    if (endPointJson != null) {
                        endPoints.add(new LatLng(endPointJson.optDouble(1), endPointJson.optDouble(0)));
                    }
                }
            }

            // endPoints is set, possibly empty, whenever cone_radius is present, and stays unset
            // otherwise.
            point.endPoints = endPoints;
        }

        // Sustained wind and gust share the wind object's one units string, and either value is
        // NaN when its key is absent.
        point.windMaxSustained = DataValue.build(windJson.optDouble("max_sustained"), windJson.optString("units", null));
        point.windGust = DataValue.build(windJson.optDouble("gust"), windJson.optString("units", null));

        return point;
    }
}
