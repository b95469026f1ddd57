/*
 * Models an alert area as a polygon of map points, with a code, type, text and end time. The
 * constructor checks its inputs, computes a bounding box from the points and looks up the code in
 * Resources.alertColors to set the stroke and fill colors. Equality covers the text fields, end
 * time and points; bounds and colors come from those and are left out.
 */
package com.bradanor.velocityweather.Core.Models.NWS;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Resources;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class AlertPolygon extends APIModel
{
    public final LatLngBounds bounds;
    public final List<LatLng> points;
    public final String code;
    public final String text;
    public final String type;
    public final Date validEnd;

    public int strokeColor;
    public int fillColor;

    public AlertPolygon(String code, String type, String text, List<LatLng> points, Date validEnd)
    {
        this.code = Preconditions.checkNotNull(code, "code cannot be null");
        this.type = Preconditions.checkNotNull(type, "type cannot be null");
        this.text = Preconditions.checkNotNull(text, "text cannot be null");
        this.validEnd = Preconditions.checkNotNull(validEnd, "validEnd cannot be null");
        this.points = Preconditions.checkNotNullOrSize(points, 3, "points cannot be null or has size < 3");

        // Must come after the points assignment, because computeBounds reads the points field.
        bounds = computeBounds();

        Integer color = Resources.alertColors.get(code);

        // When the code has no color in the map, both colors keep their default value of 0.
        if (color != null) {

            strokeColor = color;
            // Keeps the RGB bits and sets alpha to 0x80, because & binds tighter than |. For
            // example, 0xFFFF0000 becomes 0x80FF0000, a half-transparent fill.
            fillColor = strokeColor & 0x00FFFFFF | 0x80000000;
        }
    }

    /**
     * Widens a LatLngBounds builder to include every point. The points check before this call asks
     * for a minimum size of 3.
     */
    private LatLngBounds computeBounds()
    {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (LatLng point : points)
        {
            builder.include(point);
        }
        return builder.build();
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        AlertPolygon that = (AlertPolygon) o;

        return !(!Objects.equals(code, that.code) || !Objects.equals(type, that.type)
            || !Objects.equals(text, that.text) || !Objects.equals(validEnd, that.validEnd)
            || !Objects.equals(points, that.points));
    }

    @Override
    public final int hashCode() { return Objects.hash(code, type, text, validEnd, points); }
}
