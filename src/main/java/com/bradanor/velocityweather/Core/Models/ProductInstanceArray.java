/*
 * Holds a list of product instances, optionally with the time the forecast they belong to was
 * issued, and prints one instance per line.
 */
package com.bradanor.velocityweather.Core.Models;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public class ProductInstanceArray extends APIList<ProductInstance> {
    private String forecastIssuedTime;
    /**
     * This form leaves forecastIssuedTime null, so getForecastIssuedTime returns null for such
     * arrays.
     */
    public ProductInstanceArray(List<ProductInstance> instances) {
        // The superclass copies the list into its own ArrayList, so later changes to the caller's
        // list do not reach this array.
        super(instances);

        Preconditions.checkNotNull(instances, "list cannot be null");
    }

    public ProductInstanceArray(List<ProductInstance> instances, String forecastIssuedTime) {
        super(instances);

        Preconditions.checkNotNull(instances, "list cannot be null");
        Preconditions.checkNotNull(forecastIssuedTime, "forecastIssuedTime cannot be null");

        this.forecastIssuedTime = forecastIssuedTime;
    }

    public String getForecastIssuedTime() {
        return forecastIssuedTime;
    }

    /**
     * Two instances print as two ProductInstance{time, created} lines, each ending in a newline.
     * An empty array gives "".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (ProductInstance instance : this) {
            builder.append(instance).append("\n");
        }
        return builder.toString();
    }
}
