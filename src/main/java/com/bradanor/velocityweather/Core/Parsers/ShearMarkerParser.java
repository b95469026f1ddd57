/*
 * Parses shear markers from JSON. parse(JSONObject) builds one ShearMarker via parseDataItem, and
 * parse(JSONArray) hands the array to the base class and wraps the result in a ShearMarkerArray.
 * Only a missing "coordinates" array rejects an item.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.ShearMarker;
import com.bradanor.velocityweather.Core.Models.ShearMarkerArray;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShearMarkerParser extends Parser
{

    @Override
    public ShearMarker parse(JSONObject data)
    {
        return parseDataItem(data);
    }

    @Override
    public ShearMarkerArray parse(JSONArray array)
    {
        return new ShearMarkerArray(super.parse(array));
    }

    @Override
    public ShearMarker parseDataItem(JSONObject data)
    {
        JSONArray coordinate = data.optJSONArray("coordinates");
        if (coordinate == null)
            return null;

        // coordinates are [longitude, latitude]
        ShearMarker.Builder builder = ShearMarker.builder(new LatLng(coordinate.optDouble(1), coordinate.optDouble(0)));

        // Missing values are not rejected: tilt defaults to 0, bti to NaN and source to null.
        builder.tilt(data.optInt("tilt"));
        builder.bti(data.optDouble("bti"));
        builder.source(data.optString("source", null));

        //optional
        JSONObject shearJSON = data.optJSONObject("shear");
        // Unlike source, these units use optString without a fallback, so missing units arrive as
        // an empty string rather than null.
        if (shearJSON != null)
            builder.shear(DataValue.build(shearJSON.optDouble("value"), shearJSON.optString("units")));

        JSONObject widthJSON = data.optJSONObject("width");
        if (widthJSON != null)
            builder.width(DataValue.build(widthJSON.optDouble("value"), widthJSON.optString("units")));

        return builder.build();
    }
}
