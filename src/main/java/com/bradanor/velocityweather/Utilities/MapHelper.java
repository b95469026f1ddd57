/*
 * Static geometry helpers for map overlays: testing whether two lat/lng bounds overlap, measuring
 * great-circle distance, and a value type for one WMS frame. The overlap test checks latitudes
 * first. It then splits each bound's longitudes into one or two spans, so a box that crosses the
 * antimeridian is compared piece by piece.
 */
package com.bradanor.velocityweather.Utilities;

import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Objects;

/**
 * Geometry on the map: bounds overlap, distances, and the rectangle that a WMS frame covers.
 */
public final class MapHelper {

    /**
     * Mean Earth radius in metres, used by the haversine distance.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private MapHelper() {
    }

    /** True when the two bounds share any area; bounds that cross the antimeridian are handled. */
    public static boolean intersects(LatLngBounds a, LatLngBounds b) {
        // A null bound on either side counts as no overlap.
        if (a == null || b == null) {
            return false;
        }
        boolean latitudes = a.southwest.latitude <= b.northeast.latitude && b.southwest.latitude <= a.northeast.latitude;
        return latitudes && longitudesOverlap(a, b);
    }

    private static boolean longitudesOverlap(LatLngBounds a, LatLngBounds b) {
        double[][] as = spans(a);
        double[][] bs = spans(b);
        for (double[] x : as) {
            for (double[] y : bs) {
                // The spans are closed intervals, so spans that only touch at an edge still count
                // as overlapping.
                if (x[0] <= y[1] && y[0] <= x[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A west edge east of the east edge means the box crosses the antimeridian, so it becomes two
     * spans; west 170 and east -170 give [170, 180] and [-180, -170].
     */
    private static double[][] spans(LatLngBounds bounds) {
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        return west <= east ? new double[][]{{west, east}} : new double[][]{{west, 180}, {-180, east}};
    }

    /** The great-circle distance in metres. */
    public static float distanceBetween(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        // Haversine formula: h is the squared half-chord. Clamping sqrt(h) to 1 keeps asin defined
        // when rounding pushes it just above 1.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /**
     * The area of one WMS frame: its Web-Mercator corners in metres and the image size in pixels.
     * Equal rectangles share cached frames.
     */
    public static final class WMSMapRect {
        public final PointF lowerLeft;
        public final PointF upperRight;
        public final RectF frame;
        public final int imageWidth;
        public final int imageHeight;

        public WMSMapRect(PointF lowerLeft, PointF upperRight, int imageWidth, int imageHeight) {
            this.lowerLeft = lowerLeft;
            this.upperRight = upperRight;
            // RectF takes left, top, right and bottom, so its top gets the lower-left y and its
            // bottom gets the upper-right y.
            this.frame = new RectF(lowerLeft.x, lowerLeft.y, upperRight.x, upperRight.y);
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WMSMapRect)) return false;
            WMSMapRect that = (WMSMapRect) o;
            // Only the corners and the pixel size are compared; frame is built from the corners,
            // so it cannot differ when they match.
            return imageWidth == that.imageWidth && imageHeight == that.imageHeight
                    && lowerLeft.equals(that.lowerLeft) && upperRight.equals(that.upperRight);
        }

        @Override
        public int hashCode() {
            // Hashes the same values that equals compares, so equal rectangles hash alike.
            return Objects.hash(lowerLeft.x, lowerLeft.y, upperRight.x, upperRight.y, imageWidth, imageHeight);
        }
    }
}
