/*
 * Fetches a current weather Condition, first through the normal text request and then through
 * METAR observations when needed. A valid first response is delivered at once. An error, or a
 * parsed result that fails isValid, starts a background thread that asks for METAR observations
 * within widening radii around the request's location. Each attempt blocks on a semaphore until
 * its callback has stored either result or error. After the loop, the first of these that exists
 * is delivered: a valid METAR condition, the last error, the invalid first condition, or a generic
 * error.
 */
package com.bradanor.velocityweather.Core.Requests;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Models.Observation.ConditionArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * A child of TextProductRequest that is performing multiple fetch operations iteratively.
 *
 * When the request fails or yields no valid condition, METAR observations are requested
 * with a radius that is increased by a certain amount on each attempt.
 * If no valid condition is found, the condition parsed from the first response is used as a fallback.
 */
public class METARRequest<T extends Condition> extends TextProductRequest {

    /**
     * The static step and limit give attempts at radii 25, 50, 75 and 100: after 100 the radius
     * becomes 125, which fails the limit of 101.
     */
    private static int radiusStep = 25;

    private static int maxRadius = 101;
    private Condition fallbackCondition;

    private LatLng location;

    /**
     * Written by METAR callbacks on other threads and read by the retry loop once its semaphore
     * wait returns.
     */
    private Condition result;
    private Error error;

    private Thread worker;

    public METARRequest(String path, APIParameters parameters, Class<? extends Parser> parserClass) throws InstantiationException, IllegalAccessException {
        super(path, parameters, parserClass);

        parseLocation(parameters);
    }

    public METARRequest(String path, APIParameters parameters, Parser parser) {
        super(path, parameters, parser);

        parseLocation(parameters);
    }

    private void parseLocation(APIParameters parameters) {
        if (parameters == null) {
            return;
        }

        // Both coordinates must be present for location to be set; a non-numeric value makes
        // Double.valueOf throw NumberFormatException out of the constructor.
        String latitude = parameters.get("lat");
        String longitude = parameters.get("lon");

        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            location = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        }
    }

    @Override
    public void executeAsync(final APICallback callback) {
        Preconditions.checkNotNull(callback, "callback cannot be null");

        mOperation.executeAsync(getUrl(), new APICallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An empty "data" array (no station near enough) parses to an empty list: no condition.
                Object parsed = parseJsonResponse(response);
                // A non-Condition result, such as a parsed list, counts as no condition here.
                Condition parsedCondition = parsed instanceof Condition ? (Condition) parsed : null;
                if (isValid(parsedCondition)) {
                    handleResult(callback, parsedCondition);
                } else {
                    // This may store null, and then there is no fallback to use.
                    fallbackCondition = parsedCondition;
                    fetchInBackground(callback);
                }

            }

            @Override
            public void onError(Error error) {
                // The error from the first request is not kept; only the METAR attempts decide
                // whether an error is reported.
                fetchInBackground(callback);
            }
        });
    }

    /**
     * A condition is valid only with a real temperature, its units, and both a weather code value
     * and its text.
     */
    private boolean isValid(Condition condition) {
        return condition != null &&
                !Double.isNaN(condition.temperature.getSourceValue()) &&
                !TextUtils.isEmpty(condition.temperature.getUnits()) &&
                !TextUtils.isEmpty(condition.weatherCodeValue) &&
                !TextUtils.isEmpty(condition.weatherCodeText);
    }

    private Condition findValid(ConditionArray conditions) {
        if (conditions == null) {
            return null;
        }

        for (Condition condition : conditions) {
            if (isValid(condition)) {
                return condition;
            }
        }

        return null;
    }

    private void fetchInBackground(final APICallback<T> callback) {
        // The retry loop blocks while waiting, so it runs on its own thread instead of the
        // callback's.
        new Thread(() -> fetchWithRetries(callback)).start();
    }

    private void fetchWithRetries(final APICallback<T> callback) {
        float radius = radiusStep;

        do {
            try {
                // The semaphore starts with one permit, which is taken at once, so the second
                // acquire waits for the callback's release.
                Semaphore mutex = new Semaphore(1);
                mutex.acquire();

                float currentRadius = radius;
                // The radius is copied because the lambda may capture only effectively final
                // variables.
                worker = new Thread(() -> fetchMetar(currentRadius, mutex));
                worker.start();

                // Blocks until the METAR request has released the permit
                mutex.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The radius grows even after an interrupted wait, so the loop still ends.
            radius += radiusStep;
        } while (result == null && radius < maxRadius);

        if (result != null) {
            handleResult(callback, (T) result);
        } else if (error != null) {
            // Each response resets error to null, so only an error from the last attempt is
            // reported here.
            handleError(callback, error);
        } else if (fallbackCondition != null) {
            handleResult(callback, (T) fallbackCondition);
        } else {
            handleError(callback, new Error("parser has returned null"));
        }
    }

    private void fetchMetar(float radius, Semaphore mutex) {
        VelocityWeatherAPI.observation().getMETAR(location, radius)
                .executeAsync(new APICallback<ConditionArray>() {
                    @Override
                    public void onResponse(ConditionArray conditions) {
                        // This keeps the first valid condition in array order; a null or
                        // all-invalid array stores null, and the loop goes on.
                        result = findValid(conditions);
                        error = null;
                        mutex.release();
                    }

                    @Override
                    public void onError(Error err) {
                        error = err;
                        mutex.release();
                    }
                });
    }
}
