package com.bradanor.velocityweather.Core.Models.NWS;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of AlertPolygon items that a request delivers.
 */
public class AlertPolygonArray extends APIList<AlertPolygon> {
    public AlertPolygonArray(List<AlertPolygon> items) {
        super(items);
    }
}
