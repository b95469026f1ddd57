/*
 * Point query result that holds a single numeric DataValue. It is described by the value's own
 * description, with an optional prefix placed before it.
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Objects;

public final class NumericPointQuery extends PointQuery {
    public final DataValue value;
    public final String prefix;

    /**
     * Shorthand for a query with no prefix; prefix stays null.
     */
    public NumericPointQuery(final String productCode, final DataValue value) {
        this(productCode, value, null);
    }

    public NumericPointQuery(final String productCode, final DataValue value, final String prefix) {
        super(productCode);
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
        this.prefix = prefix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // A null prefix and an empty prefix give the same description but are not equal here.
        NumericPointQuery that = (NumericPointQuery) o;
        return Objects.equals(productCode, that.productCode) &&
                Objects.equals(value, that.value) &&
                Objects.equals(prefix, that.prefix);
    }

    @Override
    public String getDescription() {
        // A null or empty prefix yields the bare value description. For example, prefix "Max" with
        // a value described as "12.5" gives "Max 12.5".
        if (!TextUtils.isEmpty(prefix)) {
            return prefix + " " + value.getDescription();
        }
        return value.getDescription();
    }

    @Override
    public int hashCode() {
        return Objects.hash(productCode, value, prefix);
    }
}
