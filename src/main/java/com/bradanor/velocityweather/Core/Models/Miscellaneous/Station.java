/*
 * Describes a weather station built through a Builder that needs the coordinate up front; name,
 * id, elevation and priority are optional. build copies the builder's current values into a new
 * Station, so later builder calls don't affect stations already built. Equality and hashing cover
 * id, coordinate, name and elevation, but not priority.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public final class Station extends APIModel
{
    public final LatLng coordinate;
    public final DataValue elevation;
    public final String name;
    /**
     * Stays 0 when the builder's priority setter is never called.
     */
    public final int priority;

    public final String stationId;

    /**
     * Private, so Builder.build is the only way to create a Station. Each field is copied once
     * from the builder.
     */
    private Station(Builder builder)
    {
        name = builder.name;
        stationId = builder.stationId;
        elevation = builder.elevation;
        priority = builder.priority;
        coordinate = builder.coordinate;
    }

    public static Builder builder(LatLng coordinate)
    {
        return new Builder(coordinate);
    }

    @Override public final boolean equals(Object o)
    {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Station station = (Station) o;

        // Priority is left out here and in hashCode alike, so two stations that differ only in
        // priority are equal and hash the same.
        return !(!Objects.equals(stationId, station.stationId) ||
                !Objects.equals(coordinate, station.coordinate) ||
                !Objects.equals(name, station.name) ||
                !Objects.equals(elevation, station.elevation));
    }

    @Override public final int hashCode()
    {
        return Objects.hash(coordinate, name, elevation, stationId);
    }

    public static final class Builder
    {
        private final LatLng coordinate;
        private DataValue elevation;
        private String name;
        private int priority;
        private String stationId;

        private Builder(LatLng coordinate)
        {
            // The coordinate is the only value checked. The optional values may stay null.
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        }

        public Station build()
        {
            return new Station(this);
        }

        public Builder elevation(DataValue elevation)
        {
            this.elevation = elevation;
            return this;
        }

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder priority(int priority)
        {
            this.priority = priority;
            return this;
        }

        public Builder stationId(String stationId)
        {
            this.stationId = stationId;
            return this;
        }
    }
}
