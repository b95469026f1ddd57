package com.bradanor.velocityweather.Core.Models.PointQuery;

import com.bradanor.velocityweather.Core.Models.APIModel;

/**
 * The value of a product at one point, as a text that a map shows.
 */
public abstract class PointQuery extends APIModel {
    protected final String productCode;

    protected PointQuery(String productCode) {
        this.productCode = productCode;
    }

    public abstract String getDescription();
}
