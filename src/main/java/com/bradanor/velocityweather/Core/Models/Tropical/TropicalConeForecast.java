/*
 * Models a forecast cone for one named tropical cyclone. The constructor fixes the name and the
 * forecast points, and the callers fill in the polygon, source, category, motion, pressure and
 * issue time afterward through the public fields. Equality and hashing cover every field except
 * the issue time. The direction value can be turned into a 16-point compass label.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Tropical cone forecasts.
 *
 * @see TropicalCyclone
 * @see TropicalConeForecastArray
 * @see TropicalCyclonePoint
 * @see TropicalHistory
 */
public final class TropicalConeForecast extends APIModel {
    /**
     * Unique identifier.
     */
    public final String name;
    /**
     * Forecast points.
     */
    public final List<TropicalCyclonePoint> tropicalPoints;
    /**
     * Points on the polygon.
     */
    public List<LatLng> polygonPoints;
    /**
     * Source.
     */
    public String source;
    /**
     * Category.
     */
    public String type;
    /**
     * Storm velocity.
     */
    public DataValue speed;
    /**
     * Direction in degrees, with 0 north, 90&deg; east, etc.
     */
    public DataValue direction;
    /**
     * Central pressure
     */
    public DataValue pressure;
    /**
     * Issue Time of the product
     */
    public Date issueTime;

    /**
     * Only the name and the point list are checked here: the name must be non-null and the list
     * non-null and non-empty. Every other field stays null until a caller sets it.
     */
    public TropicalConeForecast(String name, List<TropicalCyclonePoint> tropicalPoints) {
        this.name = Preconditions.checkNotNull(name, "name cannot be null");
        this.tropicalPoints = Preconditions.checkNotNullOrEmpty(tropicalPoints, "hosts cannot be null or empty");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TropicalConeForecast that = (TropicalConeForecast) o;
        // issueTime is left out of this comparison, and hashCode leaves it out in the same way, so
        // two cones that differ only in issue time are equal and hash alike.
        return Objects.equals(name, that.name) &&
                Objects.equals(tropicalPoints, that.tropicalPoints) &&
                Objects.equals(polygonPoints, that.polygonPoints) &&
                Objects.equals(source, that.source) &&
                Objects.equals(type, that.type) &&
                Objects.equals(speed, that.speed) &&
                Objects.equals(direction, that.direction) &&
                Objects.equals(pressure, that.pressure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, tropicalPoints, polygonPoints, source, type, speed, direction, pressure);
    }

    /**
     * Returns the 16-point compass label for the direction, where each label covers a 22.5° band
     * centred on its heading. A null direction counts as 0° and gives "N".
     */
    public String getWindDirectionDescription() {
        double degree = 0;
        if (direction != null)
            degree = direction.getSourceValue();

        // Standard directional degrees are clockwise, starting at north.
        int windDirectionDegrees = (int) degree % 360;
        // The bounds go up in order, so the first bound greater than the value picks the label.
        // For example, 200 is past 191.25 but below 213.75, so it gives "SSW".
        if (windDirectionDegrees < 11.25)
            return "N";
        else if (windDirectionDegrees < 33.75)
            return "NNE";
        else if (windDirectionDegrees < 56.25)
            return "NE";
        else if (windDirectionDegrees < 78.75)
            return "ENE";
        else if (windDirectionDegrees < 101.25)
            return "E";
        else if (windDirectionDegrees < 123.75)
            return "ESE";
        else if (windDirectionDegrees < 146.25)
            return "SE";
        else if (windDirectionDegrees < 168.75)
            return "SSE";
        else if (windDirectionDegrees < 191.25)
            return "S";
        else if (windDirectionDegrees < 213.75)
            return "SSW";
        else if (windDirectionDegrees < 236.25)
            return "SW";
        else if (windDirectionDegrees < 258.75)
            return "WSW";
        else if (windDirectionDegrees < 281.25)
            return "W";
        else if (windDirectionDegrees < 303.75)
            return "WNW";
        else if (windDirectionDegrees < 326.25)
            return "NW";
        else if (windDirectionDegrees < 348.74)
            return "NNW";
        else
            return "N";
    }
}
