/*
 * Immutable local storm report assembled with a nested Builder. builder(coordinate, type) takes
 * the two required values. The remaining text details (source, magnitude, NWS office, text,
 * county, city, state) and the issue time are chained on before build() copies everything into a
 * new LocalStormReport. Equality and hashing use the coordinate, the type and the seven other text
 * fields.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

public final class LocalStormReport extends APIModel {
    public final LatLng coordinate;
    public final String source;
    /**
     * Magnitude is held as a string, not a numeric value, so equals compares it by string content.
     */
    public final String magnitude;
    public final String type;
    public final String nwsOffice;
    public final String text;
    public final String county;
    public final String city;
    public final String state;
    /**
     * issueTime is the one field that takes no part in equals or hashCode, so two reports that
     * differ only in time compare equal.
     */
    public final Date issueTime;

    public static Builder builder(LatLng coordinate, String type) {
        return new Builder(coordinate, type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalStormReport that = (LocalStormReport) o;
        return Objects.equals(coordinate, that.coordinate) &&
                Objects.equals(source, that.source) &&
                Objects.equals(magnitude, that.magnitude) &&
                Objects.equals(type, that.type) &&
                Objects.equals(nwsOffice, that.nwsOffice) &&
                Objects.equals(text, that.text) &&
                Objects.equals(county, that.county) &&
                Objects.equals(city, that.city) &&
                Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares.
        return Objects.hash(coordinate, source, magnitude, type, nwsOffice, text, county, city, state);
    }

    /**
     * Copies the builder's current values, so later changes to the builder do not alter this
     * report.
     */
    private LocalStormReport(final Builder builder) {
        this.coordinate = builder.coordinate;
        this.source = builder.source;
        this.magnitude = builder.magnitude;
        this.type = builder.type;
        this.nwsOffice = builder.nwsOffice;
        this.text = builder.text;
        this.county = builder.county;
        this.city = builder.city;
        this.state = builder.state;
        this.issueTime = builder.issueTime;
    }

    /**
     * Every setter stores its argument unchecked and returns the builder for chaining; only
     * coordinate and type are final and validated.
     */
    public static final class Builder {
        private final LatLng coordinate;
        private String source;
        private String magnitude;
        private final String type;
        private String nwsOffice;
        private String text;
        private String county;
        private String city;
        private String state;
        private Date issueTime;

        /**
         * Any field that was never set stays null in the built report.
         */
        public LocalStormReport build() {
            return new LocalStormReport(this);
        }

        public Builder city(final String city) {
            this.city = city;
            return this;
        }

        public Builder county(final String county) {
            this.county = county;
            return this;
        }

        public Builder issueTime(final Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Builder magnitude(final String magnitude) {
            this.magnitude = magnitude;
            return this;
        }

        public Builder nwsOffice(final String nwsOffice) {
            this.nwsOffice = nwsOffice;
            return this;
        }

        public Builder source(final String source) {
            this.source = source;
            return this;
        }

        public Builder state(final String state) {
            this.state = state;
            return this;
        }

        public Builder text(final String text) {
            this.text = text;
            return this;
        }

        /**
         * Coordinate and type are checked for null with these messages; every other field may be
         * null.
         */
        private Builder(final LatLng coordinate, final String type) {
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
        }
    }
}
