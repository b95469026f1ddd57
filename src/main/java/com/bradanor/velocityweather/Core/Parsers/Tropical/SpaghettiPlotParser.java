/*
 * Converts a plot JSON object holding several named, coloured forecast tracks into a
 * SpaghettiPlot. parseDataItem walks the models array through parseModel, which uses parsePoints
 * and parsePoint. At each level an invalid entry comes back as null and its caller skips it, so
 * nothing is thrown to the caller. A plot is built only if at least one model survives, and a
 * model only if at least one of its points does.
 */
package com.bradanor.velocityweather.Core.Parsers.Tropical;

import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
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
 * Converts spaghetti plot API data to SpaghettiPlot.
 */
public class SpaghettiPlotParser extends Parser<SpaghettiPlot, SpaghettiPlotArray> {

    private SpaghettiPlotModel parseModel(JSONObject jsonObject) {

        Preconditions.checkNotNull(jsonObject, "jsonPoint cannot be null");

        try {
            // Name, color and points are all required, and a missing key throws JSONException and
            // drops the model; the color string becomes an ARGB int, so "#FF0000" gives
            // 0xFFFF0000.
            String name = jsonObject.getString("name");
            // Color.parseColor throws IllegalArgumentException on a malformed color, and that
            // exception is caught below.
            int color = Color.parseColor(jsonObject.getString("color"));
            List<SpaghettiPlotPoint> points = parsePoints(jsonObject.getJSONArray("points"));

            // Points that failed to parse were already skipped, so this rejects a model left with
            // no usable point.
            if (points.size() < 1) {
                return null;
            }

            return new SpaghettiPlotModel(name, color, points);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private SpaghettiPlotPoint parsePoint(JSONObject jsonObject) {
        Preconditions.checkNotNull(jsonObject, "jsonPoint cannot be null");

        try {
            JSONArray coordsJson = jsonObject.getJSONArray("coordinates");
            // Coordinates are [longitude, latitude]; getDouble throws when the array is too short,
            // which drops the point.
            LatLng coordinates = new LatLng(coordsJson.getDouble(1), coordsJson.getDouble(0));

            // A missing time, or one the date helper rejects, also makes the point null.
            Date time = getBaronDateParse(jsonObject.getString("time"));

            return new SpaghettiPlotPoint(coordinates, time);
        }
        catch (JSONException | ParseException e) {
            return null;
        }
    }

    @Override
    public SpaghettiPlot parseDataItem(JSONObject jsonObject) {
        Preconditions.checkNotNull(jsonObject, "item cannot be null");

        JSONArray modelsJson = jsonObject.optJSONArray("models");
        if (modelsJson == null) {
            return null;
        }

        List<SpaghettiPlotModel> models = new ArrayList<>();
        for (int i = 0; i < modelsJson.length(); i++) {
            JSONObject modelJson = modelsJson.optJSONObject(i);
            if (modelJson != null) {
                SpaghettiPlotModel model = parseModel(modelJson);
                if (model != null) {
                    models.add(model);
                }
            }
        }

        // Null is returned when no model survived, including when the models array is empty.
        if (models.size() < 1) {
            return null;
        }

        SpaghettiPlot plot = new SpaghettiPlot(models);

        // name and type become empty strings, not null, when absent.
        plot.name = jsonObject.optString("name");
        plot.type = jsonObject.optString("type");

        try {
            // A missing issuetime reaches the date helper as an empty string, and a ParseException
            // is logged and leaves issueTime unset.
            plot.issueTime = getBaronDateParse(jsonObject.optString("issuetime"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return plot;
    }

    @Override
    public SpaghettiPlot parse(JSONObject jsonObject) {
        Preconditions.checkNotNull(jsonObject, "jsonData cannot be null");
        return parseDataItem(jsonObject);
    }

    @Override
    public SpaghettiPlotArray parse(JSONArray jsonArray) {
        Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");
        APIList list = super.parse(jsonArray);
        return new SpaghettiPlotArray(list);
    }

    private List<SpaghettiPlotPoint> parsePoints(JSONArray jsonArray) {
        Preconditions.checkNotNull(jsonArray, "jsonPoints cannot be null");

        List<SpaghettiPlotPoint> points = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonPoint = jsonArray.optJSONObject(i);
            if (jsonPoint != null) {
                SpaghettiPlotPoint point = parsePoint(jsonPoint);
                if (point != null) {
                    points.add(point);
                }
            }
        }

        return points;
    }
}
