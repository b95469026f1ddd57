/*
 * Describes one position reported along a reconnaissance track, with a required coordinate and
 * time and optional observation fields set directly after construction. Equality uses only
 * position, time, type and two measurements. getWindDirectionDescription maps the wind direction
 * to a 16-point compass label.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Objects;

public final class HurricaneHunterPoint {
    public final LatLng coordinate;
    public final Date time;
    public final Type type;
    public DataValue temperature;
    public DataValue altitude;

    public DataValue windDirection;

    public DataValue windSpeed;
    public String turbulenceType;
    public String turbulenceFrequency;
    public String turbulenceLocation;
    public String windReport;
    public String comments;
    public String weatherType;

    public HurricaneHunterPoint(final Type type, final LatLng coordinate, final Date time) {
        // Coordinate and time are null-checked; type may be null.
        this.coordinate = Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        this.time = Preconditions.checkNotNull(time, "coordinate cannot be null");
        this.type = type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final HurricaneHunterPoint that = (HurricaneHunterPoint) o;
        // Wind, turbulence, weather and comment fields are ignored, so two reports that differ
        // only there are equal and hash alike.
        return !(!Objects.equals(coordinate, that.coordinate) ||
                !Objects.equals(time, that.time) ||
                !Objects.equals(type, that.type) ||
                !Objects.equals(temperature, that.temperature) ||
                !Objects.equals(altitude, that.altitude));
    }

    public String getWindDirectionDescription() {
        // A missing wind direction counts as 0 and yields N. Unlike the storm heading, the value
        // is not reversed, so 225 falls straight into the SW band; negative values leave a
        // negative remainder and map to N.
        int direction = (int) (this.windDirection != null ? this.windDirection.getSourceValue() : 0);

        direction = direction % 360;

        if (direction < 11.25) {
            return "N";
        } else if (direction < 33.75) {
            return "NNE";
        } else if (direction < 56.25) {
            return "NE";
        } else if (direction < 78.75) {
            return "ENE";
        } else if (direction < 101.25) {
            return "E";
        } else if (direction < 123.75) {
            return "ESE";
        } else if (direction < 146.25) {
            return "SE";
        } else if (direction < 168.75) {
            return "SSE";
        } else if (direction < 191.25) {
            return "S";
        } else if (direction < 213.75) {
            return "SSW";
        } else if (direction < 236.25) {
            return "SW";
        } else if (direction < 258.75) {
            return "WSW";
        } else if (direction < 281.25) {
            return "W";
        } else if (direction < 303.75) {
            return "WNW";
        } else if (direction < 326.25) {
            return "NW";
        } else if (direction < 348.74) {
            return "NNW";
        } else {
            return "N";
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinate, time, type, temperature, altitude);
    }

    /**
     * BASE and AIRPLANE tell point kinds apart; nothing in this class branches on them.
     */
    public enum Type {
        BASE, AIRPLANE
    }
}
