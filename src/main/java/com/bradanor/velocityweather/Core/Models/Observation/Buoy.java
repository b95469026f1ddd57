/*
 * Holds one buoy observation: its identity and position, readings such as wind, waves, water
 * temperature and tide (each a DataValue), and an issue time. Values are gathered in a Builder
 * that needs only the identifier and coordinate; every other reading is optional and stays null if
 * never set. build hands the builder to a private constructor that copies each value into final
 * fields. equals and hashCode work over the same readings, and both leave out windChill and
 * issueTime.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

public final class Buoy extends APIModel
{
    public final DataValue pressure;
    public final DataValue dewPoint;
    public final DataValue windChill;
    public final DataValue heatIndex;
    public final DataValue temperature;
    public final DataValue relativeHumidity;
    public final DataValue windGust;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue waveHeight;
    public final DataValue waveDomPeriod;
    public final DataValue waterTemperature;
    public final DataValue elevation;
    public final DataValue tide;
    /**
     * Unlike the readings, the issue time is a Date. It is stored on the buoy but not compared in
     * equals.
     */
    public final Date issueTime;
    public final LatLng coordinate;
    public final String name;
    public final String identifier;

    /**
     * Private, so instances come only from Builder.build. Each field is read from the builder at
     * this moment, and the builder keeps no link to the result.
     */
    private Buoy(Builder builder)
    {
        coordinate = builder.coordinate;
        identifier = builder.identifier;
        elevation = builder.elevation;
        name = builder.name;
        pressure = builder.pressure;
        dewPoint = builder.dewPoint;
        windChill = builder.windChill;
        heatIndex = builder.heatIndex;
        temperature = builder.temperature;
        relativeHumidity = builder.relativeHumidity;
        windGust = builder.windGust;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        waveHeight = builder.waveHeight;
        waveDomPeriod = builder.waveDomPeriod;
        waterTemperature = builder.waterTemperature;
        tide = builder.tide;
        issueTime = builder.issueTime;
    }

    /**
     * Entry point for building. The identifier and coordinate are required here because the
     * Builder keeps them in final fields and checks them at once; readings are added afterwards
     * through the chained setters.
     */
    public static Builder builder(String identifier, LatLng coordinate)
    {
        return new Builder(identifier, coordinate);
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Buoy buoy = (Buoy) o;

        // Objects.equals treats two nulls as equal, so buoys missing the same readings can still
        // match. A reading that is set on one buoy and null on the other makes them unequal.
        return !(!Objects.equals(coordinate, buoy.coordinate)
            || !Objects.equals(identifier, buoy.identifier)
            || !Objects.equals(pressure, buoy.pressure)
            || !Objects.equals(dewPoint, buoy.dewPoint)
            || !Objects.equals(temperature, buoy.temperature)
            || !Objects.equals(windDirection, buoy.windDirection)
            || !Objects.equals(windSpeed, buoy.windSpeed)
            || !Objects.equals(waveHeight, buoy.waveHeight)
            || !Objects.equals(waveDomPeriod, buoy.waveDomPeriod)
            || !Objects.equals(waterTemperature, buoy.waterTemperature)
            || !Objects.equals(elevation, buoy.elevation)
            || !Objects.equals(name, buoy.name)
            || !Objects.equals(pressure, buoy.pressure)
            || !Objects.equals(heatIndex, buoy.heatIndex)
            || !Objects.equals(relativeHumidity, buoy.relativeHumidity)
            || !Objects.equals(windGust, buoy.windGust)
            || !Objects.equals(tide, buoy.tide)
            || !Objects.equals(waterTemperature, buoy.waterTemperature));
    }

    /**
     * Objects.hash counts a null reading as 0 in the combined hash, so unset readings are allowed
     * here.
     */
    @Override
    public final int hashCode() { return Objects.hash(coordinate, identifier, dewPoint, temperature, windDirection, windSpeed, waveHeight,
        waveDomPeriod, waterTemperature, elevation, name, pressure, heatIndex, relativeHumidity, windGust, tide);
    }

    /**
     * Collects values before a Buoy is made. Every setter stores its argument as given, with no
     * check, and returns this so calls can be chained, as in builder(id,
     * coord).temperature(t).windSpeed(w).build().
     */
    public static final class Builder
    {
        private final String identifier;
        private final LatLng coordinate;
        private DataValue pressure;
        private DataValue dewPoint;
        private DataValue windChill;
        private DataValue heatIndex;
        private DataValue temperature;
        private DataValue relativeHumidity;
        private DataValue windGust;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue waveHeight;
        private DataValue waveDomPeriod;
        private DataValue waterTemperature;
        private DataValue elevation;
        private String name;
        private DataValue tide;
        private Date issueTime;

        /**
         * Both required values pass through Preconditions here, before any setter can run.
         */
        private Builder(String identifier, LatLng coordinate)
        {
            this.identifier = Preconditions.checkNotNull(identifier, "identifier cannot be null");
            this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        }

        /**
         * Can be called more than once. Each call makes a new Buoy from the values set so far, so
         * one builder can produce several buoys that share identity and position.
         */
        public Buoy build()
        {
            return new Buoy(this);
        }

        public Builder dewPoint(DataValue dewPoint)
        {
            this.dewPoint = dewPoint;
            return this;
        }

        public Builder elevation(DataValue elevation)
        {
            this.elevation = elevation;
            return this;
        }

        public Builder heatIndex(DataValue heatIndex)
        {
            this.heatIndex = heatIndex;
            return this;
        }

        /**
         * Stores the Date reference without copying it, and the Buoy constructor passes it on the
         * same way.
         */
        public Builder issueTime(Date issueTime)
        {
            this.issueTime = issueTime;
            return this;
        }

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder pressure(DataValue pressure)
        {
            this.pressure = pressure;
            return this;
        }

        public Builder relativeHumidity(DataValue relativeHumidity)
        {
            this.relativeHumidity = relativeHumidity;
            return this;
        }

        public Builder temperature(DataValue temperature)
        {
            this.temperature = temperature;
            return this;
        }

        public Builder tide(DataValue tide)
        {
            this.tide = tide;
            return this;
        }

        public Builder waterTemperature(DataValue waterTemperature)
        {
            this.waterTemperature = waterTemperature;
            return this;
        }

        public Builder waveDomPeriod(DataValue waveDomPeriod)
        {
            this.waveDomPeriod = waveDomPeriod;
            return this;
        }

        public Builder waveHeight(DataValue waveHeight)
        {
            this.waveHeight = waveHeight;
            return this;
        }

        /**
         * windChill is kept on the built Buoy but, like issueTime, plays no part in equals or
         * hashCode.
         */
        public Builder windChill(DataValue windChill)
        {
            this.windChill = windChill;
            return this;
        }

        public Builder windDirection(DataValue windDirection)
        {
            this.windDirection = windDirection;
            return this;
        }

        public Builder windGust(DataValue windGust)
        {
            this.windGust = windGust;
            return this;
        }

        /**
         * As with the other reading setters, passing null clears a value that was set earlier.
         */
        public Builder windSpeed(DataValue windSpeed)
        {
            this.windSpeed = windSpeed;
            return this;
        }
    }
}
