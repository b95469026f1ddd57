/*
 * Immutable marine observation taken from a ship at a coordinate, built through a nested Builder.
 * builder(coordinate) requires only the location. Each measurement (pressure, dew point,
 * temperature, wind, waves, water temperature, visibility) and the issue time are chained on
 * optionally, and build() copies them into a new Ship. Measurements are DataValue objects except
 * pressureTendency, which is a plain double. equals compares all twelve fields by value.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

public final class Ship extends APIModel {
    public final Date issueTime;
    public final LatLng coordinate;

    public final DataValue pressure;
    public final DataValue dewPoint;
    /**
     * Because this is a primitive, an unset tendency reads as 0.0, the same as a reported zero.
     */
    public final double pressureTendency;
    public final DataValue temperature;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue visibility;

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
        Ship ship = (Ship) o;
        // pressureTendency is boxed to Double here, so the comparison follows Double.equals: NaN
        // equals NaN, while 0.0 and -0.0 differ, unlike with ==.
        return Objects.equals(coordinate, ship.coordinate) &&
                Objects.equals(issueTime, ship.issueTime) &&
                Objects.equals(pressure, ship.pressure) &&
                Objects.equals(pressureTendency, ship.pressureTendency) &&
                Objects.equals(dewPoint, ship.dewPoint) &&
                Objects.equals(temperature, ship.temperature) &&
                Objects.equals(windDirection, ship.windDirection) &&
                Objects.equals(windSpeed, ship.windSpeed) &&
                Objects.equals(waveHeight, ship.waveHeight) &&
                Objects.equals(waveDomPeriod, ship.waveDomPeriod) &&
                Objects.equals(waterTemperature, ship.waterTemperature) &&
                Objects.equals(visibility, ship.visibility);
    }

    @Override
    public int hashCode() {
        // Hashes eleven of the fields. pressure takes part in equals but not here, which still
        // keeps the hashes of equal ships equal.
        return Objects.hash(coordinate, issueTime, pressureTendency, dewPoint, temperature, windDirection, windSpeed, waveHeight, waveDomPeriod, waterTemperature, visibility);
    }

    /**
     * Copies every builder field, so values set after build() do not reach this Ship.
     */
    private Ship(final Builder builder) {
        this.issueTime = builder.issueTime;
        this.coordinate = builder.coordinate;
        this.pressure = builder.pressure;
        this.dewPoint = builder.dewPoint;
        this.pressureTendency = builder.pressureTendency;
        this.temperature = builder.temperature;
        this.windSpeed = builder.windSpeed;
        this.windDirection = builder.windDirection;
        this.waveHeight = builder.waveHeight;
        this.waveDomPeriod = builder.waveDomPeriod;
        this.waterTemperature = builder.waterTemperature;
        this.visibility = builder.visibility;
    }

    /**
     * Holds values between builder() and build(). Setters overwrite earlier values, so the last
     * call for a field wins.
     */
    public static final class Builder {
        private final LatLng coordinate;
        private Date issueTime;
        private DataValue pressure;
        private DataValue dewPoint;
        private double pressureTendency;
        private DataValue temperature;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue visibility;

        /**
         * Any DataValue field or issueTime left unset reaches the Ship as null.
         */
        public Ship build() {
            return new Ship(this);
        }

        public Builder dewPoint(final DataValue dewPoint) {
            this.dewPoint = dewPoint;
            return this;
        }

        public Builder issueTime(Date issueTime) {
            this.issueTime = issueTime;
            return this;
        }

        public Builder pressure(final DataValue pressure) {
            this.pressure = pressure;
            return this;
        }

        /**
         * Takes a raw double; any value, NaN included, is stored unchecked.
         */
        public Builder pressureTendency(final double pressureTendency) {
            this.pressureTendency = pressureTendency;
            return this;
        }

        public Builder temperature(final DataValue temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder visibility(final DataValue visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder waterTemperature(final DataValue waterTemperature) {
            this.waterTemperature = waterTemperature;
            return this;
        }

        public Builder waveDomPeriod(final DataValue waveDomPeriod) {
            this.waveDomPeriod = waveDomPeriod;
            return this;
        }

        public Builder waveHeight(final DataValue waveHeight) {
            this.waveHeight = waveHeight;
            return this;
        }

        public Builder windDirection(final DataValue windDirection) {
            this.windDirection = windDirection;
            return this;
        }

        public Builder windSpeed(final DataValue windSpeed) {
            this.windSpeed = windSpeed;
            return this;
        }

        /**
         * Only the coordinate is validated; every measurement may be left null.
         */
        private Builder(final LatLng coordinate) {
            Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
            this.coordinate = coordinate;
        }
    }
}
