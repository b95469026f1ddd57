package com.bradanor.velocityweather.Core.Requests;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Client.Operations.JSONObjectOperation;
import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Parsers.PointQuery.PointQueryParser;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * Class that performs JSON point data requests.
 */
public class PointDataRequest extends APIProductRequest {

    private PointQueryParser parser;
    private JSONObjectOperation operation;

    /**
     * Instantiates the PointDataRequest according to the given parameters.
     *
     * @param code the product code
     * @param category the product configuration
     * @param time the time part of the request path
     * @param validTimeOverride the optional valid time, sent as valid_time when not empty
     * @param coordinates the coordinates of the location
     */
    public PointDataRequest(String code, String category,
                            String time, String validTimeOverride, LatLng coordinates) {

        // The parameters are built before the null checks, so a null coordinates value throws
        // inside buildParameters.
        super("point/" + code + "/" + category + "/" + time, buildParameters(validTimeOverride, coordinates));

        Preconditions.checkNotNull(code, "productCode cannot be null");
        Preconditions.checkNotNull(category, "productConfig cannot be null");
        Preconditions.checkNotNull(coordinates, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "time cannot be null");

        // The parser is given the product code it is parsing for.
        parser = new PointQueryParser(code);
        operation = new JSONObjectOperation();
    }

    /**
     * Executes the PointDataRequest and calls the given callback with the response.
     *
     * @param callbackPointQuery the callback
     */
    public void executeAsync(final APICallback<PointQuery> callbackPointQuery) {

        Preconditions.checkNotNull(callbackPointQuery, "callback cannot be null");

        operation.executeAsync(getUrl(), new APICallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                handleResponse(response, callbackPointQuery);
            }

            @Override
            public void onError(Error err) {

                handleError(callbackPointQuery, err);
            }
        });
    }

    @Override
    public void onCancel() {

        operation.cancel();
    }

    private void handleResponse(JSONObject response, APICallback<PointQuery> callbackPointQuery) {

        // A null parse result is sent to the callback as an error, so callers never get a null
        // PointQuery.
        PointQuery pointQuery = (PointQuery) parser.parse(response);

        if (pointQuery != null) {
            handleResult(callbackPointQuery, pointQuery);
        } else {
            handleError(callbackPointQuery, new Error("parser returned null"));
        }
    }

    private static APIParameters buildParameters(String validTime, LatLng coordinates) {
        APIParameters params = new APIParameters();
        // Double.toString writes coordinates without a locale, so the decimal separator is always
        // a dot.
        params.put("lat", Double.toString(coordinates.latitude));
        params.put("lon", Double.toString(coordinates.longitude));

        // Null and empty both mean no valid_time is sent.
        if (!TextUtils.isEmpty(validTime)) {
            params.put("valid_time", validTime);
        }

        return params;
    }

}
