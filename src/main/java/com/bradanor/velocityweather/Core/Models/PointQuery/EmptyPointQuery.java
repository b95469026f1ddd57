/*
 * Point query placeholder for a product with no data at the queried point; its description is
 * always the fixed text "No data".
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import java.util.Objects;

public final class EmptyPointQuery extends PointQuery {
    /**
     * This is the same constant in every instance, so equality and hashing in effect depend on
     * productCode alone.
     */
    public final String text = "No data";

    public EmptyPointQuery(final String productCode) {
        super(productCode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EmptyPointQuery that = (EmptyPointQuery) o;
        return Objects.equals(productCode, that.productCode) &&
                Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productCode, text);
    }

    @Override
    public String getDescription() {
        return text;
    }
}
