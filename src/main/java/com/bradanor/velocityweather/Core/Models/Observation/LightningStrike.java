/*
 * Immutable lightning strike record: builder(coordinate) fixes the required location, intensity
 * and date are chained on optionally, and build() copies them into a new LightningStrike that
 * compares by value on all three fields.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

public final class LightningStrike extends APIModel {
    public final LatLng coordinate;
    /**
     * Because this is a primitive, it is 0 when the builder's intensity setter is never called.
     */
    public final int intensity;
    public final Date date;

    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LightningStrike that = (LightningStrike) o;
        // The int intensity is autoboxed for Objects.equals, which compares the boxed values, not
        // references.
        return Objects.equals(coordinate, that.coordinate) &&
                Objects.equals(intensity, that.intensity) &&
                Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinate, intensity, date);
    }

    private LightningStrike(final Builder builder) {
        this.coordinate = builder.coordinate;
        this.intensity = builder.intensity;
        this.date = builder.date;
    }

    public static final class Builder {
        private final LatLng coordinate;
        private int intensity;
        private Date date;

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several strikes.
         */
        public LightningStrike build() {
            return new LightningStrike(this);
        }

        public Builder date(final Date date) {
            this.date = date;
            return this;
        }

        public Builder intensity(final int intensity) {
            this.intensity = intensity;
            return this;
        }

        /**
         * Only coordinate is required; build() may run with date still null.
         */
        private Builder(final LatLng coordinate) {
            Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
            this.coordinate = coordinate;
        }
    }
}
