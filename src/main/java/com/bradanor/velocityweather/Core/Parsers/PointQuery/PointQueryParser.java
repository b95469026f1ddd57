/*
 * Picks the kind of point query from the keys a JSON object has and builds a numeric, text or
 * vector PointQuery, tagged with the query name given to the constructor. The branches are tested
 * in a fixed order and the first match wins, so fuller shapes must come before the shapes they
 * contain. An object that fits no shape yields null.
 */
package com.bradanor.velocityweather.Core.Parsers.PointQuery;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Models.PointQuery.TextPointQuery;
import com.bradanor.velocityweather.Core.Models.PointQuery.VectorPointQuery;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import org.json.JSONObject;

public class PointQueryParser extends Parser {

    @Override
    protected PointQuery parseDataItem(JSONObject json) {
        // The prefixed form is tested before plain value/units because an object with value, units
        // and prefix also meets the next condition and would lose its prefix; for example
        // {"value": 7, "prefix": ">", "units": "in"} yields a NumericPointQuery with prefix ">".
        // An object with value and units plus text is also taken by a numeric branch and never
        // reaches the text branch.
        if (json.has("value") && json.has("units") && json.has("prefix")) {
            /*
            {
              "value": 7,
              "prefix": ">",
              "units": "in"
            }
            */
            DataValue value = DataValue.build(json.optDouble("value"), json.optString("units"));
            return new NumericPointQuery(queryName, value, json.optString("prefix"));
        }
        else if (json.has("value") && json.has("units")) {
            /*
            {
              "value": 6,
              "units": "in"
            }
            */
            DataValue value = DataValue.build(json.optDouble("value"), json.optString("units"));
            return new NumericPointQuery(queryName, value);
        }
        else if (json.has("text")) {
            /*
            {
              "text": "No"
            }
            */
            return new TextPointQuery(queryName, json.optString("text"));
        }
        else if (json.has("from_cardinal_direction") && json.has("from_direction") && json.has("magnitude") && json.has("magnitude_units")) {
            /*
            {
              "from_cardinal_direction": "SW",
              "from_direction": 225,
              "magnitude": 16,
              "magnitude_units": "mph"
            }
            */
            String cardinalDirection = json.optString("from_cardinal_direction");
            // optInt truncates a fractional direction, so 225.7 becomes 225, and a value that
            // can't be read as a number gives 0.
            int fromDirection = json.optInt("from_direction");
            DataValue magnitude = DataValue.build(json.optDouble("magnitude"), json.optString("magnitude_units"));
            // Both full vector forms need magnitude_units as well as magnitude; an object with a
            // direction pair and a magnitude but no magnitude_units also misses the magnitude-only
            // branch and lands in a direction-only branch below, which keeps no magnitude.
            return new VectorPointQuery(queryName, cardinalDirection, fromDirection, magnitude);
        }
        else if (json.has("to_cardinal_direction") && json.has("to_direction") && json.has("magnitude") && json.has("magnitude_units")) {
            /*
            {
              "to_cardinal_direction": "SW",
              "to_direction": 225,
              "magnitude": 16,
              "magnitude_units": "mph"
            }
            */
            String cardinalDirection = json.optString("to_cardinal_direction");
            int toDirection = json.optInt("to_direction");
            DataValue magnitude = DataValue.build(json.optDouble("magnitude"), json.optString("magnitude_units"));
            return new VectorPointQuery(queryName, cardinalDirection, toDirection, magnitude);
        }
        else if (json.has("magnitude") && json.has("magnitude_units")) {
            /*
            {
              "magnitude": 16,
              "magnitude_units": "mph"
            }
            */
            DataValue magnitude = DataValue.build(json.optDouble("magnitude"), json.optString("magnitude_units"));
            // This branch applies only when no complete from or to direction pair came with the
            // magnitude and its units.
            return new VectorPointQuery(queryName, magnitude);
        }
        else if (json.has("to_cardinal_direction") && json.has("to_direction")) {
            /*
            {
              "to_cardinal_direction": "SW",
              "to_direction": 225
            }
             */
            String cardinalDirection = json.optString("to_cardinal_direction");
            int toDirection = json.optInt("to_direction");
            return new VectorPointQuery(queryName, cardinalDirection, toDirection);
        }
        else if (json.has("from_cardinal_direction") && json.has("from_direction")) {
            /*
            {
              "from_cardinal_direction": "SW",
              "from_direction": 225
            }
            */
            String cardinalDirection = json.optString("from_cardinal_direction");
            int fromDirection = json.optInt("from_direction");
            return new VectorPointQuery(queryName, cardinalDirection, fromDirection);
        }
        // Returned for {} or for any object whose keys fit none of the shapes above.
        return null;
    }

    /**
     * The name is stored once and attached to every query this instance builds, so each parser
     * serves a single query name.
     */
    public PointQueryParser(String queryName) {
        super();

        this.queryName = queryName;
    }

    private final String queryName;
}
