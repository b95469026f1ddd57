/*
 * Holds the observed track of one named storm as a non-empty list of points, plus an issue time
 * that callers set afterward. Equality and hashing use only the name and the points.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Represents the history of a tropical cyclone.
 *
 * @see TropicalCyclone
 * @see TropicalHistoryArray
 * @see TropicalCyclonePoint
 */
public final class TropicalHistory extends APIModel {
    /**
     * Unique identifier.
     */
    public final String name;
    /**
     * History points.
     */
    public final List<TropicalCyclonePoint> tropicalPoints;

    /**
     * Set by callers after construction. It is left out of equals and hashCode.
     */
    public Date issueTime;

    /**
     * The name must be non-null and the point list non-null and non-empty.
     */
    public TropicalHistory(String name, List<TropicalCyclonePoint> tropicalPoints) {
        this.name = Preconditions.checkNotNull(name, "name cannot be null");
        this.tropicalPoints = Preconditions.checkNotNullOrEmpty(tropicalPoints, "hosts cannot be null or empty");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TropicalHistory that = (TropicalHistory) o;
        // Two histories are equal when their names match exactly, case included, and their point
        // lists are equal element by element.
        return Objects.equals(name, that.name) &&
                Objects.equals(tropicalPoints, that.tropicalPoints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, tropicalPoints);
    }
}
