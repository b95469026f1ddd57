package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.List;

/**
 * Represents a Spaghetti Model Plot.
 */
public final class SpaghettiPlot extends APIModel {
    /**
     * The models associated to this plot.
     */
    public final List<SpaghettiPlotModel> models;

    /**
     * This bounds to display this plot.
     */
    public final LatLngBounds bounds;

    /**
     * This type display the spaghetti plot type
     */
    public String type;

    /**
     * This is the issue time of this spaghetti plot.
     */
    public Date issueTime;

    /**
     * This is the name of this plot.
     */
    public String name;

    /**
     * At least one model is required; an empty list would leave the bounds builder with no points.
     */
    public SpaghettiPlot(final List<SpaghettiPlotModel> models) {
        this.models = Preconditions.checkNotNullOrEmpty(models, "hosts cannot be null or empty");
        bounds = computeBounds();
    }

    private LatLngBounds computeBounds() {
        // LatLngBounds.Builder handles the points crossing the antimeridian, unlike hand-rolled
        // min and max.
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (SpaghettiPlotModel sp : models) {
            for (SpaghettiPlotPoint pt : sp.points) {
                boundsBuilder.include(pt.coordinate);
            }
        }

        return boundsBuilder.build();
    }

    /**
     * Compares bounds and models only; type, issueTime and name are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpaghettiPlot that = (SpaghettiPlot) o;

        if (!bounds.equals(that.bounds)) return false;
        return models.equals(that.models);

    }

    @Override
    public int hashCode() {
        int result = bounds.hashCode();
        result = 31 * result + models.hashCode();
        return result;
    }
}
