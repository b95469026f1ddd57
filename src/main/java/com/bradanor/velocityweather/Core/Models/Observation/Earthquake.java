/*
 * Immutable earthquake record built through a nested Builder: builder() takes the four required
 * values (identifier, coordinate, magnitude and issue time), the optional depth is chained on, and
 * build() copies the builder's fields into a new Earthquake. Equality and hash codes compare all
 * five fields by value, so two reports carrying identical data compare equal.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

public final class Earthquake extends APIModel {
    public final DataValue depth;
    public final DataValue magnitude;
    public final String identifier;
    public final LatLng coordinate;
    public final Date issueTime;

    /**
     * This is the only way to construct an Earthquake, since both the Earthquake and Builder
     * constructors are private.
     */
    public static Builder builder(String identifier, LatLng coordinate, DataValue magnitude, Date issueTime) {
        return new Builder(identifier, coordinate, magnitude, issueTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Earthquake earthquake =(Earthquake) o;
        return Objects.equals(coordinate, earthquake.coordinate) &&
                Objects.equals(depth, earthquake.depth) &&
                Objects.equals(magnitude, earthquake.magnitude) &&
                Objects.equals(identifier, earthquake.identifier) &&
                Objects.equals(issueTime, earthquake.issueTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(coordinate, depth, magnitude, identifier, issueTime);
    }

    private Earthquake(final Builder builder) {
        depth = builder.depth;
        magnitude = builder.magnitude;
        identifier = builder.identifier;
        coordinate = builder.coordinate;
        issueTime = builder.issueTime;
    }

    public static final class Builder {
        private DataValue depth;
        private DataValue magnitude;
        private String identifier;
        private LatLng coordinate;
        private Date issueTime;

        public Earthquake build() {
            return new Earthquake(this);
        }

        /**
         * depth is the only optional field; if this is never called, it stays null in the built
         * Earthquake.
         */
        public Builder depth(final DataValue depth) {
            this.depth = depth;
            return this;
        }

        /**
         * Each required value is checked for null here, so build() can take them as present
         * without checking again.
         */
        private Builder(String identifier, LatLng coordinate, DataValue magnitude, Date issueTime) {
            this.identifier = Preconditions.checkNotNull(identifier, "identifier cannot be null");
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
            this.magnitude = Preconditions.checkNotNull(magnitude, "magnitude cannot be null");
            this.issueTime = Preconditions.checkNotNull(issueTime, "issueTime cannot be null");
        }
    }
}
