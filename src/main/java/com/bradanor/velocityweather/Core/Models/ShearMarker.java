/*
 * Immutable value model for a shear marker: tilt, map coordinate, bti value, shear and width data
 * values, and source. It is built through a fluent Builder that needs only a coordinate up front.
 * A nested Instance type holds an ISO timestamp string and the Date parsed from it, built through
 * its own Builder whose build can throw ParseException. ShearMarker compares and hashes all six
 * fields, while Instance uses only its timestamp string.
 */
package com.bradanor.velocityweather.Core.Models;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public final class ShearMarker extends APIModel {
    /**
     * The tilt of the shear marker.
     */
    public final int tilt;
    /**
     * The coordinate of the shear marker.
     */
    public final LatLng coordinate;
    /**
     * The bti value of the shear marker.
     */
    public final double bti;
    /**
     * The shear value.
     */
    public final DataValue shear;
    /**
     * The width of the shear marker.
     */
    public final DataValue width;
    /**
     * The source of the ShearMarker.
     */
    public final String source;

    /**
     * The builder's fields are copied once, so changing the builder after build leaves this marker
     * unchanged, and one builder can produce several markers.
     */
    private ShearMarker(Builder builder) {
        tilt   = builder.tilt;
        coordinate = builder.coordinate;
        bti = builder.bti;
        shear  = builder.shear;
        width  = builder.width;
        source = builder.source;
    }

    @SuppressWarnings("NullableProblems")
    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    /**
     * The {@link ShearMarker} builder class in order to configure and generate a {@link ShearMarker}
     * object.
     */
    @SuppressWarnings({"UnusedDeclaration", "unused"})
    public static final class Builder {
        private int tilt;
        private LatLng coordinate;
        private double bti;
        private DataValue shear;
        private DataValue width;
        private String source;

        // Forbid Default Instantiation
        private Builder(LatLng coordinate) {
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        }

        public Builder bti(double bti) {
            this.bti = bti;
            return this;
        }

        public ShearMarker build() {
            return new ShearMarker(this);
        }

        @SuppressWarnings("NullableProblems")
        public Builder coordinate(LatLng coordinate) {
            this.coordinate = coordinate;
            return this;
        }

        public Builder shear(DataValue shear) {
            this.shear = shear;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder tilt(int tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder width(DataValue width) {
            this.width = width;
            return this;
        }
    }

    public final static class Instance {
        /**
         * The ISO time stamp of this {@link Instance}
         */
        public final String timestamp;
        /**
         * The {@link Date} representing the timestamp of this {@link Instance}
         */
        public final Date timestampDate;

        /**
         * The timestamp must match yyyy-MM-dd'T'HH:mm:ss'Z'. It is read as GMT, and a string that
         * does not match makes build throw ParseException.
         */
        private Instance(Builder builder) throws ParseException {
            timestamp = builder.timestamp;
            timestampDate = dateFormat.get().parse(timestamp);
        }

        @SuppressWarnings("NullableProblems")
        public static Builder builder(String timestamp) {
            return new Builder(timestamp);
        }

        @SuppressWarnings("deprecation")
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Instance.class != o.getClass()) return false;
            Instance instance = (Instance) o;
            // Only the string is compared. timestampDate is derived from it, so equal timestamps
            // also give equal dates.
            return Objects.equals(timestamp, instance.timestamp);
        }

        @Override public int hashCode() {
            return Objects.hash(timestamp);
        }

        /**
         * Builder class to configure and generate an {@link Instance} object.
         */
        @SuppressWarnings({"UnusedDeclaration", "unused"})
        public final static class Builder {
            private String timestamp;

            // Forbid Default Instantiation
            private Builder(String timestamp) {
                this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp cannot be null");
            }

            public Instance build() throws ParseException {
                return new Instance(this);
            }
        }

        /**
         * SimpleDateFormat keeps mutable state, so each thread gets its own instance. Setting it
         * to GMT makes the literal trailing Z mean GMT time.
         */
        private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {

            @Override protected SimpleDateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                return sdf;
            }
        };
    }

    @SuppressWarnings("deprecation")
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ShearMarker.class != o.getClass()) return false;
        ShearMarker that = (ShearMarker) o;
        // The primitives are boxed here, so bti is compared with Double.equals: NaN equals NaN,
        // and 0.0 differs from -0.0.
        return Objects.equals(tilt, that.tilt)
                && Objects.equals(bti, that.bti)
                && Objects.equals(coordinate, that.coordinate)
                && Objects.equals(shear, that.shear)
                && Objects.equals(source, that.source)
                && Objects.equals(width, that.width);
    }

    @Override
    public int hashCode() {
        // It hashes the same six fields that equals compares, so markers that are equal get equal
        // hash codes.
        return Objects.hash(tilt, coordinate, bti, shear, source, width);
    }
}
