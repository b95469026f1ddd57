/*
 * Holds one observed weather condition: readings as DataValue fields, cloud and weather-code text,
 * rawMetar, issue time, a daylight flag, a flight category and the reporting Station. A Builder
 * that requires only temperature gathers the rest. build copies the builder's current values into
 * a new Condition through a private constructor. equals and hashCode use the same fields;
 * dewPoint, relativeHumidity and cloudCoverText take part in neither.
 */
package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Station;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public final class Condition extends APIModel
{
    /**
     * Flight category codes, numbered 0 to 3 in the order VFR, MVFR, IFR, LIFR. Because an int
     * field defaults to 0, a Condition whose builder never sets a category reports VFR.
     */
    public static final int VFR = 0;
    public static final int MVFR = 1;
    public static final int IFR = 2;
    public static final int LIFR = 3;
    public final DataValue pressure;
    public final DataValue temperature;
    public final DataValue dewPoint;
    public final DataValue windChill;
    public final DataValue heatIndex;
    public final DataValue relativeHumidity;
    public final DataValue windGust;
    public final DataValue windSpeed;
    public final DataValue windDirection;
    public final DataValue visibility;
    public final DataValue cloudCover;
    public final DataValue cloudCeiling;
    public final String cloudCoverText;
    public final boolean daylight;
    /**
     * Marked with FlightCategory to show it should hold one of the four constants above. The
     * annotation has no members and only source retention, so any int can be stored here.
     */
    @FlightCategory
    public final int flightCategory;
    public final Station station;
    public final String rawMetar;
    public final String weatherCodeText;
    public final String weatherCodeValue;
    /**
     * Kept as a string, unlike the Date issue time on Buoy, so equals compares it as text.
     */
    public final String issueTime;

    /**
     * Private; copies each builder field once, so later builder calls don't reach a Condition that
     * has already been built.
     */
    private Condition(Builder builder)
    {
        daylight = builder.daylight;
        rawMetar = builder.rawMetar;
        issueTime = builder.issueTime;
        weatherCodeText = builder.weatherCodeText;
        weatherCodeValue = builder.weatherCodeValue;
        visibility = builder.visibility;
        pressure = builder.pressure;
        temperature = builder.temperature;
        dewPoint = builder.dewPoint;
        windChill = builder.windChill;
        flightCategory = builder.flightCategory;
        heatIndex = builder.heatIndex;
        cloudCoverText = builder.cloudCoverText;
        cloudCover = builder.cloudCover;
        cloudCeiling = builder.cloudCeiling;
        relativeHumidity = builder.relativeHumidity;
        windSpeed = builder.windSpeed;
        windDirection = builder.windDirection;
        windGust = builder.windGust;
        station = builder.station;
    }

    /**
     * Temperature is the only required value. It is checked in the Builder constructor before any
     * setter runs.
     */
    public static Builder builder(DataValue temperature)
    {
        return new Builder(temperature);
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Condition condition = (Condition) o;

        // The primitive fields flightCategory and daylight are boxed to go through Objects.equals,
        // and a null field matches only another null. station is compared through Station.equals,
        // so a station's priority has no effect on this result.
        return !(!Objects.equals(temperature, condition.temperature)
            || !Objects.equals(weatherCodeText, condition.weatherCodeText)
            || !Objects.equals(weatherCodeValue, condition.weatherCodeValue)
            || !Objects.equals(windChill, condition.windChill)
            || !Objects.equals(windDirection, condition.windDirection)
            || !Objects.equals(windGust, condition.windGust)
            || !Objects.equals(windSpeed, condition.windSpeed)
            || !Objects.equals(station, condition.station)
            || !Objects.equals(rawMetar, condition.rawMetar)
            || !Objects.equals(cloudCeiling, condition.cloudCeiling)
            || !Objects.equals(cloudCover, condition.cloudCover)
            || !Objects.equals(heatIndex, condition.heatIndex)
            || !Objects.equals(flightCategory, condition.flightCategory)
            || !Objects.equals(issueTime, condition.issueTime)
            || !Objects.equals(visibility, condition.visibility)
            || !Objects.equals(pressure, condition.pressure)
            || !Objects.equals(daylight,  condition.daylight));
    }

    /**
     * This hash uses only fields that equals compares, so equal conditions hash alike.
     */
    @Override
    public final int hashCode() { return Objects.hash(temperature, weatherCodeText,
        weatherCodeValue, windChill, windDirection, windGust, windSpeed, station,
        rawMetar, cloudCeiling, cloudCover, heatIndex,
        flightCategory, issueTime, visibility, pressure, daylight);
    }

    /**
     * Mutable collector for Condition values. Setters store their arguments without checks and
     * return this for chaining, as in builder(temp).flightCategory(IFR).daylight(true).build().
     */
    public static final class Builder
    {
        private final DataValue temperature;
        private DataValue pressure;
        private DataValue dewPoint;
        private DataValue windChill;
        private DataValue heatIndex;
        private DataValue relativeHumidity;
        private DataValue windGust;
        private DataValue windSpeed;
        private DataValue windDirection;
        private DataValue visibility;
        private DataValue cloudCover;
        private DataValue cloudCeiling;
        private String cloudCoverText;
        @FlightCategory
        private int flightCategory;
        /**
         * Stays false when the daylight setter is never called, and equals then compares that
         * false like any other value.
         */
        private boolean daylight;
        private Station station;
        private String rawMetar;
        private String weatherCodeText;
        private String weatherCodeValue;
        private String issueTime;

        private Builder(DataValue temperature)
        {
            this.temperature = Preconditions.checkNotNull(temperature, "temperature cannot be null");
        }

        /**
         * Each call creates a separate Condition from the current values, so one builder can
         * produce several conditions.
         */
        public Condition build()
        {
            return new Condition(this);
        }

        public Builder cloudCeiling(DataValue cloudCeiling)
        {
            this.cloudCeiling = cloudCeiling;
            return this;
        }

        public Builder cloudCover(DataValue cloudCover)
        {
            this.cloudCover = cloudCover;
            return this;
        }

        public Builder cloudCoverText(String cloudCoverText)
        {
            this.cloudCoverText = cloudCoverText;
            return this;
        }

        public Builder daylight(boolean daylight)
        {
            this.daylight = daylight;
            return this;
        }

        public Builder dewPoint(DataValue dewPoint)
        {
            this.dewPoint = dewPoint;
            return this;
        }

        /**
         * Accepts any int despite the annotation. Passing LIFR stores 3, and a value outside 0 to
         * 3 is stored as it is.
         */
        public Builder flightCategory(@FlightCategory int flightCategory)
        {
            this.flightCategory = flightCategory;
            return this;
        }

        public Builder heatIndex(DataValue heatIndex)
        {
            this.heatIndex = heatIndex;
            return this;
        }

        public Builder issueTime(String issueTime)
        {
            this.issueTime = issueTime;
            return this;
        }

        public Builder pressure(DataValue pressure)
        {
            this.pressure = pressure;
            return this;
        }

        public Builder rawMetar(String rawMetar)
        {
            this.rawMetar = rawMetar;
            return this;
        }

        public Builder relativeHumidity(DataValue relativeHumidity)
        {
            this.relativeHumidity = relativeHumidity;
            return this;
        }

        /**
         * A null station is allowed. Under equals it matches only another condition that also has
         * no station.
         */
        public Builder station(Station station)
        {
            this.station = station;
            return this;
        }

        public Builder visibility(DataValue visibility)
        {
            this.visibility = visibility;
            return this;
        }

        public Builder weatherCodeText(String weatherCodeText)
        {
            this.weatherCodeText = weatherCodeText;
            return this;
        }

        public Builder weatherCodeValue(String weatherCodeValue)
        {
            this.weatherCodeValue = weatherCodeValue;
            return this;
        }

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

        public Builder windSpeed(DataValue windSpeed)
        {
            this.windSpeed = windSpeed;
            return this;
        }
    }

    /**
     * Source retention means the compiler drops this annotation from the class file. It marks the
     * intended flight category values without any check when the code runs.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FlightCategory
    { }
}
