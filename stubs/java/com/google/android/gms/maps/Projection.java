// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator conversion between coordinates and screen pixels for one camera position: the world
 * is 256 dp wide at zoom 0 and doubles with each zoom level; the camera target sits at the centre of
 * the viewport less its padding, which is also the visible region.
 */
public final class Projection {
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;
    private final double worldSize;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.worldSize = 256.0 * density * Math.pow(2, camera.zoom);
        this.left = padding[0];
        this.top = padding[1];
        this.right = Math.max(left, width - padding[2]);
        this.bottom = Math.max(top, height - padding[3]);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        // The nearest copy of the world.
        dx -= Math.floor(dx / worldSize + 0.5) * worldSize;
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round((left + right) / 2.0 + dx), (int) Math.round((top + bottom) / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(camera.target.longitude) + point.x - (left + right) / 2.0;
        double y = worldY(camera.target.latitude) + point.y - (top + bottom) / 2.0;
        y = Math.max(0, Math.min(worldSize, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, x / worldSize * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLngBounds bounds;
        if (right - left >= worldSize) {
            // The whole width of the world is in view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farLeft.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
