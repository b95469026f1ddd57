/*
 * Point query result that carries a plain text answer for a product. It is described by that text,
 * or by the product code when the text is empty.
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Objects;

public final class TextPointQuery extends PointQuery {
    public final String text;

    public TextPointQuery(final String productCode, final String text) {
        super(productCode);
        // Text must be non-null but may be empty; empty text makes getDescription fall back to
        // productCode.
        this.text = Preconditions.checkNotNull(text, "text cannot be null");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TextPointQuery that = (TextPointQuery) o;
        return Objects.equals(productCode, that.productCode) &&
                Objects.equals(text, that.text);
    }

    @Override
    public String getDescription() {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }

        return productCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(productCode, text);
    }
}
