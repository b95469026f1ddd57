/*
 * Builds StormVector models from storm-cell JSON objects, one object per vector. Position, id,
 * label and the movement heading and speed are read with throwing getters, and any JSONException
 * in the try block turns the whole item into null. The other sections are optional and set builder
 * fields only when present. getStormTypeLabel supplies the label, from the type string or else
 * from boolean flags. The array overload wraps the base parser's APIList in a StormVectorArray.
 */
package com.bradanor.velocityweather.Core.Parsers.StormVectors;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StormVectorParser extends Parser<StormVector, StormVectorArray> {

    @Override
    public StormVector parseDataItem(JSONObject item) {
        try {
            // Coordinates are [longitude, latitude]; a missing array, a missing id or fewer than
            // two numbers throws and drops the vector.
            JSONArray coordinates = item.getJSONArray("coordinates");
            StormVector.Builder builder =
                    StormVector.builder(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)), item.getString("id"), getStormTypeLabel(item));

            String date = item.optString("issuetime", null);
            // A bad issue time is caught here, inside the outer try, so it only leaves the time
            // unset and doesn't drop the vector.
            try {
                builder.issueTime(getBaronDateParse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            JSONObject movement = item.getJSONObject("movement");

            // Heading and speed are required objects, each with a numeric value and string units,
            // and the value is narrowed to float before building.
            builder.heading(DataValue.build(
                    (float)movement.getJSONObject("heading").getDouble("value"),
                    movement.getJSONObject("heading").getString("units")));
            builder.speed(DataValue.build(
                    (float)movement.getJSONObject("speed").getDouble("value"),
                    movement.getJSONObject("speed").getString("units")));

            JSONObject height = item.optJSONObject("height");
            if (height != null) {
                builder.height(DataValue.build(height.optDouble("value"), height.optString("units", null)));
            }

            JSONObject top = item.optJSONObject("top");
            if (top != null) {
                builder.top(DataValue.build(top.optDouble("value"), top.optString("units", null)));
            }

            JSONObject vil = item.optJSONObject("vil");
            if (vil != null) {
                builder.vil(DataValue.build(vil.optDouble("value"), vil.optString("units", null)));
            }

            JSONObject maxReflectivity = item.optJSONObject("max_reflectivity");
            if (maxReflectivity != null) {
                builder.maxReflectivity(DataValue.build(maxReflectivity.optDouble("value"), maxReflectivity.optString("units", null)));
            }

            JSONObject hail = item.optJSONObject("hail");
            if (hail != null) {
                // Chance, chance of severe and size are read independently, so a hail object may
                // supply any subset of them.
                JSONObject chance = hail.optJSONObject("chance");
                if (chance != null) {
                    builder.hail(DataValue.build(chance.optDouble("value"), chance.optString("units", null)));
                }

                JSONObject severe = hail.optJSONObject("chance_of_severe");
                if (severe != null) {
                    builder.severeHail(DataValue.build(severe.optDouble("value"), severe.optString("units", null)));
                }

                JSONObject size = hail.optJSONObject("size");
                if (size != null) {
                    builder.hailSize(DataValue.build(size.optDouble("value"), size.optString("units", null)));
                }
            }

            JSONObject shear = item.optJSONObject("shear");
            if (shear != null) {
                builder.shearRate(DataValue.build(shear.optDouble("value"), shear.optString("units", null)));
            }

            // bti is a top-level number and becomes NaN when absent.
            builder.bti(item.optDouble("bti"));

            return builder.build();
        } catch (JSONException ignored) { }
        return null;
    }

    @Override
    public StormVector parse(JSONObject json) {
        return parseDataItem(json);
    }

    @Override
    public StormVectorArray parse(JSONArray json) {
        APIList innerList = super.parse(json);
        return new StormVectorArray(innerList);
    }

    /**
     * A known type string maps to its label; a type that is present but unknown gives Storm
     * without looking at the flags.
     */
    String getStormTypeLabel(JSONObject item) {
        String stormType = item.optString("type", null);
        if (stormType != null) {
            switch (stormType) {
                case "Hail":
                    return "Hail";
                case "Tornado - High Probability":
                    return "Tornado High";
                case "Tornado - Low Probability":
                    return "Tornado Low";
                case "Extreme Hail":
                    return "Extreme Hail";
                case "High Winds":
                    return "High winds";
                default:
                    return "Storm";
            }
        }
        // Flags are consulted only when there is no type string, and a missing flag reads as
        // false.
        final JSONObject flags = item.optJSONObject("flags");
        if (flags != null) {
            boolean hail = flags.optBoolean("hail");
            boolean meso = flags.optBoolean("meso");
            boolean severe_hail = flags.optBoolean("severe_hail");
            boolean tvs = flags.optBoolean("tvs");
            // Priority runs TVS, MESO, Severe Hail, NWS Hail; for example flags {hail: true, meso:
            // true} give MESO, and all false gives Storm.
            if (tvs) {
                return "TVS";
            } else if (meso) {
                return "MESO";
            } else if (severe_hail) {
                return "Severe Hail";
            } else if (hail) {
                return "NWS Hail";
            }
        }
        return "Storm";
    }
}
