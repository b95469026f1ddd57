/*
 * Creates point-data requests for one product at one coordinate and time; two overloads reduce a
 * ProductInstance or a Date to a time string and forward to a third, which checks its arguments
 * and builds the PointDataRequest.
 */
package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Requests.PointDataRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class APIPointQuery extends APIBase {
    public PointDataRequest getPointQuery(String productCode, String productGroupConfigName, ProductInstance instance, LatLng coordinate) {
        // The instance must be non-null because its time field is read before any check runs; that
        // string is passed on unchanged with no view.
        return getPointQuery(productCode, productGroupConfigName, instance.time, null, coordinate);
    }

    public PointDataRequest getPointQuery(String productCode, String productGroupConfigName, Date time, LatLng coordinate) {
        // The Date is turned into text by the inherited getBaronDateFormat before forwarding, with
        // no view.
        return getPointQuery(productCode, productGroupConfigName, getBaronDateFormat(time), null, coordinate);
    }

    /**
     * Everything except view is required; both shorter overloads pass a null view.
     */
    public PointDataRequest getPointQuery(String productCode, String productGroupConfigName, String time, String view, LatLng coordinate) {
        Preconditions.checkNotNull(productCode, "productCode cannot be null");
        Preconditions.checkNotNull(productGroupConfigName, "productConfig cannot be null");
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(time, "time cannot be null");

        return new PointDataRequest(productCode, productGroupConfigName, time, view, coordinate);
    }
}
