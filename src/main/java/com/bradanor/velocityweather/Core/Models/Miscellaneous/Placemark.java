/*
 * Holds a named place's coordinate, administrative names, population and rank, built through the
 * Builder so optional parts can be left out. The constructor copies the builder's fields and
 * derives fullName once. Later changes to the builder do not reach a Placemark that is already
 * built.
 */
package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

/**
 * A named place (a city) at a coordinate, with its region, country and county where known.
 * fullName joins the city, the state (or region) and the country.
 */
public final class Placemark extends APIModel
{
    public final LatLng coordinate;
    public final String city;
    public final State state;
    public final String regionCode;
    public final String region;
    public final String countryCode;
    public final String country;
    public final String countyCode;
    public final String county;
    public final int population;
    public final int rank;
    public final String fullName;

    private Placemark(Builder builder)
    {
        coordinate = builder.coordinate;
        city = builder.city;
        state = builder.state;
        regionCode = builder.regionCode;
        region = builder.region;
        countryCode = builder.countryCode;
        country = builder.country;
        countyCode = builder.countyCode;
        county = builder.county;
        population = builder.population;
        rank = builder.rank;

        // fullName starts from the city, or from nothing when there is no city. Each non-empty
        // part after that is added with a comma only when text already precedes it.
        StringBuilder name = new StringBuilder(city == null ? "" : city);
        // The state's short name wins over the free-text region, and the country code wins over
        // the country name. For example, "Albany" with state "NY" and countryCode "US" gives
        // "Albany, NY, US", while no city and only country "France" gives "France".
        String area = state != null ? state.getShortName() : region;
        for (String part : new String[]{area, countryCode != null ? countryCode : country})
        {
            if (!TextUtils.isEmpty(part))
            {
                name.append(name.length() > 0 ? ", " : "").append(part);
            }
        }
        fullName = name.toString();
    }

    public static Builder builder(LatLng coordinate)
    {
        return new Builder(coordinate, null);
    }

    public static Builder builder(LatLng coordinate, String city)
    {
        return new Builder(coordinate, city);
    }

    /**
     * The state that a region code names, or null without a code.
     */
    public static State getState(String code)
    {
        // Both a null code and an empty code give null, rather than a State with an empty name.
        return TextUtils.isEmpty(code) ? null : new State(code);
    }

    /**
     * A state (or other first-level region), known by its short name such as "NY".
     */
    public static final class State
    {
        /**
         * Keeps the code exactly as given, with no check and no change of case.
         */
        private final String shortName;

        State(String shortName)
        {
            this.shortName = shortName;
        }

        public String getShortName()
        {
            return shortName;
        }

        @Override
        public String toString()
        {
            return shortName;
        }
    }

    /**
     * Collects the optional fields. The coordinate and city are fixed when the builder is made,
     * each setter returns the builder for chaining, and population and rank stay 0 unless set.
     */
    public static final class Builder
    {
        private final LatLng coordinate;
        private final String city;
        private State state;
        private String regionCode;
        private String region;
        private String countryCode;
        private String country;
        private String countyCode;
        private String county;
        private int population;
        private int rank;

        private Builder(LatLng coordinate, String city)
        {
            this.coordinate = coordinate;
            this.city = city;
        }

        public Builder state(State state) { this.state = state; return this; }

        public Builder regionCode(String regionCode) { this.regionCode = regionCode; return this; }

        public Builder region(String region) { this.region = region; return this; }

        public Builder countryCode(String countryCode) { this.countryCode = countryCode; return this; }

        public Builder country(String country) { this.country = country; return this; }

        public Builder countyCode(String countyCode) { this.countyCode = countyCode; return this; }

        public Builder county(String county) { this.county = county; return this; }

        public Builder population(int population) { this.population = population; return this; }

        public Builder rank(int rank) { this.rank = rank; return this; }

        /**
         * Each call makes a new Placemark from the builder's current values, so one builder can
         * produce several.
         */
        public Placemark build()
        {
            return new Placemark(this);
        }
    }
}
