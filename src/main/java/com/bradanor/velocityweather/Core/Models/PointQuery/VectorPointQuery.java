/*
 * Point query result for directional data: a numeric direction with its cardinal label, a
 * magnitude, or both, depending on which constructor is used. getDescription builds its text from
 * whichever parts are present.
 */
package com.bradanor.velocityweather.Core.Models.PointQuery;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Locale;
import java.util.Objects;

public final class VectorPointQuery extends PointQuery {
    public final String cardinalDirection;
    public final DataValue magnitude;
    public final int direction;

    /**
     * Direction-only form; magnitude is left null.
     */
    public VectorPointQuery(final String productCode, final String cardinalDirection, final int direction) {
        this(productCode, cardinalDirection, direction, null);

    }

    /**
     * Magnitude-only form: cardinalDirection is null and direction is 0, so the description uses
     * just the magnitude.
     */
    public VectorPointQuery(final String productCode, final DataValue magnitude) {
        this(productCode, null, 0, magnitude);
    }

    public VectorPointQuery(final String productCode, final String cardinalDirection, final int direction, final  DataValue magnitude) {
        super(productCode);
        this.cardinalDirection = cardinalDirection;
        this.direction = direction;
        this.magnitude = magnitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VectorPointQuery that = (VectorPointQuery) o;
        return Objects.equals(productCode, that.productCode) &&
                Objects.equals(cardinalDirection, that.cardinalDirection) &&
                Objects.equals(direction, that.direction) &&
                Objects.equals(magnitude, that.magnitude);
    }

    @Override
    public String getDescription() {
        // The parts are tried most complete first. For example, direction 270, cardinal "W" and a
        // magnitude give "270 W " followed by the magnitude's description. Without a magnitude
        // this gives "270 W", and with neither it gives productCode. Locale.US keeps the number in
        // ASCII digits whatever the device locale.
        if (!TextUtils.isEmpty(cardinalDirection) && magnitude != null) {
            return String.format(Locale.US, "%d %s %s", direction, cardinalDirection, this.magnitude.getDescription());
        } else if (!TextUtils.isEmpty(cardinalDirection)) {
            return String.format(Locale.US, "%d %s", direction, cardinalDirection);
        } else if (magnitude != null) {
            return this.magnitude.getDescription();
        }

        return productCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(productCode, cardinalDirection, direction, magnitude);
    }
}
