/*
 * Represents one forecast track in a spaghetti plot: a named, colored list of points, plus a
 * getCode string built from the name and the list's hash.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public final class SpaghettiPlotModel {
    public final String name;
    public final int color;
    public final List<SpaghettiPlotPoint> points;

    public SpaghettiPlotModel(final String name, final int color, final List<SpaghettiPlotPoint> points) {
        this.name = Preconditions.checkNotNull(name, "name cannot be null");
        // Null-checked and, as the helper's message states, must also be non-empty, so getCode can
        // call points.hashCode directly.
        this.points = Preconditions.checkNotNullOrEmpty(points, "hosts cannot be null or empty");
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpaghettiPlotModel that = (SpaghettiPlotModel) o;

        if (color != that.color) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return points != null ? points.equals(that.points) : that.points == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + color;
        result = 31 * result + (points != null ? points.hashCode() : 0);
        return result;
    }

    public String getCode() {
        // Because it uses the list's hashCode, the code changes whenever any point's coordinate or
        // time changes; two models with the same name and equal points share a code.
        return name + " " + points.hashCode();
    }
}
