/*
 * Builds the request for all shear markers, optionally bounded by a start hour.
 */
package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.ShearMarkerArray;
import com.bradanor.velocityweather.Core.Parsers.ShearMarkerParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class APIShearMarkers extends APIBase {

    public TextProductRequest<ShearMarkerArray> getShearMarkers() {
        return getShearMarkers(null);
    }

    /**
     * A null date sends no parameters; otherwise the date goes out as "from" at hour precision in
     * UTC.
     */
    public TextProductRequest<ShearMarkerArray> getShearMarkers(Date date) {
        APIParameters parameters = new APIParameters();
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            parameters.put("from", sdf.format(date));
        }

        return new TextProductRequest<>("reports/shear_marker/all", parameters, new ShearMarkerParser());
    }
}
