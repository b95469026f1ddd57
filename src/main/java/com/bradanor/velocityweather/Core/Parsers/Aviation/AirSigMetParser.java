/*
 * Converts one AIRMET, SIGMET or outlook advisory from JSON into an AirSigMet by feeding an
 * AirSigMet.Builder step by step. The advisory type picks the builder and is the only field
 * checked before building. Raw text and validity times are always passed, as null when absent,
 * while region, ICAO, altitude, hazard, movement and geometry are added only when their objects
 * are present. String codes for type, hazard, severity and geometry are mapped to the integer
 * codes the builder takes, with -1 or a default for unknown values, and build() produces the
 * result.
 */
package com.bradanor.velocityweather.Core.Parsers.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Aviation.AirSigMet;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirSigMetParser extends Parser
{

    @Override
    public AirSigMet parseDataItem(JSONObject data)
    {
        //meta data that is used to indicate what builder to use
        int type = -1;
        // Any other type, or a missing one (optString gives an empty string), leaves type at -1,
        // and the item is rejected before a builder is made; for example "SIGMET" gives 1.
        switch (data.optString("type"))
        {
            case "AIRMET":
                type = 0;
                break;
            case "SIGMET":
                type = 1;
                break;
            case "OUTLOOK":
                type = 2;
                break;
        }

        if (type == -1)
            return null;

        AirSigMet.Builder builder = AirSigMet.builder(type);

        // The null fallbacks pass null rather than an empty string to the builder when a key is
        // absent; validity times are passed on as raw strings.
        builder.rawText(data.optString("raw_text", null));
        builder.validBegin(data.optString("valid_begin", null));
        builder.validEnd(data.optString("valid_end", null));

        //optional
        JSONObject regionJSON = data.optJSONObject("region");
        if (regionJSON != null)
        {
            builder.regionId(regionJSON.optString("id", null));
            builder.regionName(regionJSON.optString("name", null));
        }

        JSONObject icaoJSON = data.optJSONObject("icao");
        if (icaoJSON != null)
            builder.icaoId(icaoJSON.optString("id", null));

        JSONObject altitudeJSON = data.optJSONObject("altitude");
        if (altitudeJSON != null)
        {
            JSONObject minJSON = altitudeJSON.optJSONObject("min");
            // A min or max object without a numeric "value" passes NaN to DataValue.build, and
            // missing units pass null.
            if (minJSON != null)
                builder.altitudeMin(DataValue.build(minJSON.optDouble("value"),
                        minJSON.optString("units", null)));

            JSONObject maxJSON = altitudeJSON.optJSONObject("max");
            if (maxJSON != null)
                builder.altitudeMax(DataValue.build(maxJSON.optDouble("value"),
                        maxJSON.optString("units", null)));
        }

        JSONObject hazardJSON = data.optJSONObject("hazard");
        if (hazardJSON != null)
        {
            builder.hazardQualifier(hazardJSON.optString("qualifier", null));

            // Hazard codes are not in list order: "TS" maps to 11 and "TC" to 10, "ASH" and "VA"
            // share 5, and an unrecognized or missing type stores -1 rather than skipping the
            // call.
            switch (hazardJSON.optString("type"))
            {
                case "MTN OBSCN":
                    builder.hazardType(0);
                    break;
                case "IFR":
                    builder.hazardType(1);
                    break;
                case "TURB":
                    builder.hazardType(2);
                    break;
                case "ICE":
                    builder.hazardType(3);
                    break;
                case "TS":
                    builder.hazardType(11);
                    break;
                case "TC":
                    builder.hazardType(10);
                    break;
                case "ASH":
                    builder.hazardType(5);
                    break;
                case "VA":
                    builder.hazardType(5);
                    break;
                case "MTW":
                    builder.hazardType(7);
                    break;
                case "RDOACT CLD":
                    builder.hazardType(8);
                    break;
                case "CONVECTIVE":
                    builder.hazardType(4);
                    break;
                case "TSGR":
                    builder.hazardType(12);
                    break;
                case "SS":
                    builder.hazardType(9);
                    break;
                case "DS":
                    builder.hazardType(6);
                    break;
                case "UNKNOWN":
                    builder.hazardType(13);
                    break;
                default:
                    builder.hazardType(-1);
                    break;
            }

            // Severity codes rise with severity, from "NONE" as 0 through "SEV" as 4; anything
            // else, including a missing severity, stores -1.
            switch (hazardJSON.optString("severity"))
            {
                case "NONE":
                    builder.hazardSeverity(0);
                    break;
                case "LT-MOD":
                    builder.hazardSeverity(1);
                    break;
                case "MOD":
                    builder.hazardSeverity(2);
                    break;
                case "MOD-SEV":
                    builder.hazardSeverity(3);
                    break;
                case "SEV":
                    builder.hazardSeverity(4);
                    break;
                default:
                    builder.hazardSeverity(-1);
                    break;
            }
        }

        JSONObject movementJSON = data.optJSONObject("movement");
        if (movementJSON != null)
        {
            // Direction and speed are handled independently, so a movement object can set either
            // one, both or neither.
            JSONObject directionJSON = movementJSON.optJSONObject("direction");
            if (directionJSON != null)
                builder.movementDirection(DataValue.build(directionJSON.optDouble("value"),
                        directionJSON.optString("units", null)));

            JSONObject speedJSON = movementJSON.optJSONObject("speed");
            if (speedJSON != null)
                builder.movementSpeed(DataValue.build(speedJSON.optDouble("value"),
                        speedJSON.optString("units", null)));
        }

        JSONObject geometryJSON = data.optJSONObject("geometry");
        if (geometryJSON != null)
        {
            // unknown geometry types fall back to polygon
            switch (geometryJSON.optString("type"))
            {
                case "Point":
                    builder.geometryType(0);
                    break;
                case "LineString":
                    builder.geometryType(1);
                    break;
                case "Polygon":
                    builder.geometryType(2);
                    break;
                default:
                    builder.geometryType(2);
                    break;
            }

            // A missing coordinates array leaves the builder's coordinates unset, while an array
            // with no usable entries sets an empty list.
            JSONArray coordinatesArray = geometryJSON.optJSONArray("coordinates");
            if (coordinatesArray != null)
            {
                List<LatLng> list = new ArrayList<>();
                // Each pair is swapped into latitude-first order for LatLng; for example [-97.5,
                // 35.2] becomes LatLng(35.2, -97.5).
                for (int index = 0; index < coordinatesArray.length(); ++index)
                {
                    // Entries that are not arrays are skipped, so the list can be shorter than the
                    // input, and a short pair yields NaN for the absent value.
                    JSONArray coordinate = coordinatesArray.optJSONArray(index);
                    if (coordinate == null)
                        continue;

                    // coordinates are [longitude, latitude]
                    list.add(new LatLng(coordinate.optDouble(1), coordinate.optDouble(0)));
                }

                builder.coordinates(list);
            }
        }

        // Reached for every recognized type, even when all optional objects are absent.
        return builder.build();
    }
}
