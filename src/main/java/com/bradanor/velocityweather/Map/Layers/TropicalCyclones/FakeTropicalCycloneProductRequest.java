/*
 * Builds a tropical cyclone list from two bundled JSON files instead of a network call. Cone
 * forecasts and track histories are each parsed from the array found under "data", then merged by
 * storm name into one TropicalCycloneArray. The callback is invoked before executeAsync returns:
 * onResponse when both files parsed, onError otherwise.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecast;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCycloneArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistory;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneConeParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneHistoryParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.FileHelper;
import com.bradanor.velocityweather.Utilities.JsonHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

public class FakeTropicalCycloneProductRequest extends TextProductRequest<TropicalCycloneArray> {

    public FakeTropicalCycloneProductRequest(int cycloneCone) {
        super("tropicalCyclone", null, new TropicalCycloneConeParser());
    }

    /**
     * If either file yields no "data" array, its result stays null and the whole request fails,
     * even when the other file parsed.
     */
    @Override
    public void executeAsync(final APICallback<TropicalCycloneArray> callback) {
        TropicalCycloneConeParser parser = new TropicalCycloneConeParser();
        JSONArray jsonArray = JsonHelper.recursiveArrayForKey(FileHelper.getJSONDataFromFile("FakeTropicalCones.json"), "data");
        TropicalConeForecastArray cones = null;
        if (jsonArray != null) {
            cones = parser.parse(jsonArray);
        }

        TropicalCycloneHistoryParser historyParser = new TropicalCycloneHistoryParser();
        jsonArray = JsonHelper.recursiveArrayForKey(FileHelper.getJSONDataFromFile("FakeTropicalHistories.json"), "data");
        TropicalHistoryArray histories = null;
        if (jsonArray != null) {
            histories = historyParser.parse(jsonArray);
        }

        if (cones != null && histories != null) {
            callback.onResponse(mergeCyclones(cones, histories));
        }
        else {
            callback.onError(new Error("Tropical cyclone loading failed"));
        }
    }

    /**
     * A LinkedHashSet gives each name once, in first-seen order, with cone names ahead of
     * history-only names. For example, cones A, B and histories B, C give A (cone only), B (both)
     * and C (history only), in that order.
     */
    private TropicalCycloneArray mergeCyclones(TropicalConeForecastArray cones, TropicalHistoryArray histories) {
        Preconditions.checkNotNull(cones, "cones cannot be null");
        Preconditions.checkNotNull(histories, "histories cannot be null");
        TropicalCycloneArray mergedCones = new TropicalCycloneArray();

        Set<String> names = new LinkedHashSet<>();
        for (TropicalConeForecast cone: cones) {
            names.add(cone.name);
        }

        for (TropicalHistory history: histories) {
            names.add(history.name);
        }

        for (String name: names) {
            TropicalConeForecast cone = cones.getTropicalConeForecast(name);
            TropicalHistory history = histories.getTropicalHistory(name);
            if (cone != null && history != null) {
                mergedCones.add(new TropicalCyclone(history, cone));
            }
            else if (cone != null) {
                mergedCones.add(new TropicalCyclone(cone));
            }
            else if (history != null) {
                mergedCones.add(new TropicalCyclone(history));
            }
        }
        return mergedCones;
    }

    /**
     * There is nothing left to cancel, because all the work completes within executeAsync.
     */
    @Override
    public void cancel() {

    }
}
