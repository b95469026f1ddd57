/*
 * Immutable forecast point pairing a non-null coordinate with a non-null time, compared by value.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * This class represents a point in a Spaghetti Plot.
 */
public final class SpaghettiPlotPoint {
    public final LatLng coordinate;
    public final Date time;

    public SpaghettiPlotPoint(final LatLng coordinate, final Date time) {
        this.coordinate = Preconditions.checkNotNull(coordinate, "coordiante cannot be null");
        this.time = Preconditions.checkNotNull(time, "time cannot be null");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpaghettiPlotPoint that = (SpaghettiPlotPoint) o;

        // Both fields are non-null from the constructor, so equals and hashCode call them
        // directly; hashCode is 31 times the coordinate hash plus the time hash.
        if (!coordinate.equals(that.coordinate)) return false;
        return time.equals(that.time);

    }

    @Override
    public int hashCode() {
        int result = coordinate.hashCode();
        result = 31 * result + time.hashCode();
        return result;
    }
}
