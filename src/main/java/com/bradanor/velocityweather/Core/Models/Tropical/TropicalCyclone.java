/*
 * Combines a storm's observed track and its forecast cone into one map-ready model. Each of the
 * three constructors takes a history, a cone, or both, and keeps those lists by reference. The
 * bounds are computed once from every point in both lists. The cone's descriptive fields (polygon,
 * source, category, speed, direction, pressure) are copied as references. Equality and hashing use
 * only the name and the two point lists.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a tropical cyclone. Contains a collection of history and forecast cone points. Each point corresponds to a coordinate at a point in time.
 *
 * @see TropicalCyclonePoint
 * @see TropicalConeForecast
 */
public final class TropicalCyclone extends APIModel {
    /**
     * Unique identifier.
     */
    public final String name;

    /**
     * List of Lat/Lon coordinates that make the polygon of the forecast.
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
     * Central pressure.
     */
    public DataValue pressure;

    /**
     * Create new TC from a history and forecast.
     *
     * @param history   history
     * @param coneForcast forecast
     */
    public TropicalCyclone(TropicalHistory history, TropicalConeForecast coneForcast) {
        // Both sources must be non-null and have the same name, ignoring case. The stored name is
        // the cone's spelling.
        super();
        Preconditions.checkNotNull(history, "history cannot be null");
        Preconditions.checkNotNull(coneForcast, "cone cannot be null");
        if (!history.name.equalsIgnoreCase(coneForcast.name))
            throw new IllegalArgumentException("History and cone must have the same name");

        this.name = coneForcast.name;
        historyPoints = history.tropicalPoints;
        conePoints = coneForcast.tropicalPoints;
        // computeBounds reads both point lists, so it has to run after conePoints and
        // historyPoints are assigned.
        bounds = computeBounds();

        copyForecastFields(coneForcast);
    }

    /**
     * Membership uses TropicalCyclonePoint.equals, so it matches on coordinate, type, time and
     * classification rather than on identity. The cone list is searched first.
     */
    public boolean containsPoint(TropicalCyclonePoint point) {
        if (conePoints.contains(point))
            return true;
        else return historyPoints.contains(point);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TropicalCyclone that = (TropicalCyclone) o;
        // Equality compares only the name and the two point lists. hashCode uses the same
        // fields, so equal cyclones always hash alike.
        return Objects.equals(name, that.name) &&
                Objects.equals(historyPoints, that.historyPoints) &&
                Objects.equals(conePoints, that.conePoints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, conePoints, historyPoints);
    }

    /**
     * The same list object as the source forecast's tropicalPoints. In the history-only
     * constructor it is a new empty list.
     */
    public final List<TropicalCyclonePoint> conePoints;
    /**
     * Every point in history.
     */
    public final List<TropicalCyclonePoint> historyPoints;

    /**
     * Copies the references to the cone's descriptive fields. The issue time is not carried over.
     */
    private void copyForecastFields(TropicalConeForecast coneForcast) {
        polygonPoints = coneForcast.polygonPoints;
        source = coneForcast.source;
        type = coneForcast.type;

        direction = coneForcast.direction;
        speed = coneForcast.speed;
        pressure = coneForcast.pressure;
    }

    /**
     * Builds one rectangle that covers every cone point and every history point.
     * LatLngBounds.Builder.build needs at least one included point.
     */
    private LatLngBounds computeBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        List<TropicalCyclonePoint> allPoints = new ArrayList<>();
        allPoints.addAll(conePoints);
        allPoints.addAll(historyPoints);

        for (TropicalCyclonePoint p : allPoints)
            builder.include(p.coordinate);

        return builder.build();
    }

    /**
     * Computed once at construction, so later changes to either point list do not update it.
     */
    public final LatLngBounds bounds;

    /**
     * History-only storm: the cone is empty and the forecast fields stay null, so
     * getWindDirectionDescription returns "N".
     */
    public TropicalCyclone(TropicalHistory history) {
        Preconditions.checkNotNull(history, "history cannot be null");
        this.name = history.name;
        historyPoints = history.tropicalPoints;
        conePoints = new ArrayList<>();
        bounds = computeBounds();
    }

    /**
     * Cone-only storm: the history is an empty list, and the descriptive fields come from the cone
     * as in the two-source constructor.
     */
    public TropicalCyclone(TropicalConeForecast coneForcast) {
        Preconditions.checkNotNull(coneForcast, "cone cannot be null");
        this.name = coneForcast.name;
        historyPoints = new ArrayList<>();
        conePoints = coneForcast.tropicalPoints;
        bounds = computeBounds();

        copyForecastFields(coneForcast);
    }

    /**
     * Uses the same 22.5° compass banding as TropicalConeForecast. For example, 45° falls below
     * 56.25 and gives "NE".
     */
    public String getWindDirectionDescription() {
        double degree = 0;
        if (direction != null)
            degree = direction.getSourceValue();

        // Standard directional degrees are clockwise, starting at north.
        int windDirectionDegrees = (int) degree % 360;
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
