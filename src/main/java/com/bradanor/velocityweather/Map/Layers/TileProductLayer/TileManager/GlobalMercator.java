package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * Implements Spherical Mercator
 */
class GlobalMercator {

    private static final double[] resolutions;
    static {
        // Indexes 0..21 match the zoom clamp below, and any other zoom would be out of bounds.
        resolutions = new double[22];
        for (int z = 0; z <= 21; z++) {
            // Meters per pixel at each zoom, with the equator length spread over 2^z pixels. Zoom
            // 0 gives 40075016.69, and zoom 1 gives 20037508.34.
            resolutions[z] = 40075016.68557849 / Math.pow(2, z);
        }
    }

    /**
     * Convert latitude and longitude in degrees to spherical mercator meters.
     * 
     * lat_deg -- latitude in degrees, -90..90
     * lon_deg -- longitude in degrees, -180..180
     */
    private static Point latLonToMeters(double lat_deg, double lon_deg) {
        // Half the equator length, so meter coordinates run from -20037508.34 to +20037508.34 on
        // both axes.
        double originShiftMeters = 20037508.342789244;
        // The Mercator y is infinite at ±90 degrees, so the usable latitude is about ±85.05, where
        // y reaches the origin shift.
        double y = Math.log(Math.tan((90.0 + lat_deg) * Math.PI / 360.0)) / (Math.PI / 180.0) * originShiftMeters / 180.0;
        double x = lon_deg * originShiftMeters / 180.0;
        return new Point(x, y);
    }

    /**
     * Convert spherical mercator meters to latitude and longitude in degrees
     * 
     * mx -- meters on x axis
     * my -- meters on y axis
     */
    private static LatLon metersToLatLon(double mx, double my) {
        double originShiftMeters = 20037508.342789244;

        double lon = (mx / originShiftMeters) * 180.0;
        double lat = (my / originShiftMeters) * 180.0;
        // This is the inverse of the log-tan formula in latLonToMeters.
        lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);
        return new LatLon(lat, lon);
    }

    /**
     * Convert to pixel coords
     * 
     * mx -- meters on x axis
     * my -- meters on y axis
     * zoom -- 0..21
     */
    private static Point metersToPixels(double mx, double my, int zoom) {
        double originShiftMeters = 20037508.342789244;
        double res = resolutions[zoom];
        // Shifts the origin from the map center to the bottom-left corner, so the pixels run from
        // 0 to 2^zoom on each axis. Pixel y grows northward here.
        return new Point((mx + originShiftMeters) / res, (my + originShiftMeters) / res);
    }

    /**
     * Convert from pixel location to Web Mercator Meters
     * 
     * px -- pixels on x axis
     * py -- pixels on y axis
     * zoom -- 0..21
     */
    private static Point pixelsToMeters(double px, double py, int zoom) {
        double originShiftMeters = 20037508.342789244;
        double res = resolutions[zoom];
        return new Point((px * res) - originShiftMeters, (py * res) - originShiftMeters);
    }

    /**
     * Converts WGS84 lat/lon to pixels.
     * 
     * lat -- latitude in degrees, -85.05..85.05
     * lon -- longitude in degrees, -180..180
     * zoom -- 0..21, closer to 0 is more zoomed out.
     */
    public static Point latLonToPixels(double lat, double lon, int zoom) {
        // Out-of-range zooms are clamped rather than rejected, which keeps the resolutions lookup
        // in bounds.
        if (zoom < 0) {
            zoom = 0;
        } else if (zoom > 21) {
            zoom = 21;
        }

        Point m = latLonToMeters(lat, lon);
        Point p = metersToPixels(m.x, m.y, zoom);
        return new Point(p.x, p.y);
    }

    /**
     * Converts pixels to WGS84 lat/lon.
     * 
     * px -- pixels on x axis
     * py -- pixels on y axis
     * zoom -- 0..21
     */
    public static LatLon pixelsToLatLon(double px, double py, int zoom) {
        if (zoom < 0) {
            zoom = 0;
        } else if (zoom > 21) {
            zoom = 21;
        }
        Point m = pixelsToMeters(px, py, zoom);
        return metersToLatLon(m.x, m.y);
    }

    public static class Point {
        public final double x;
        public final double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
        @Override
        public String toString() {
            return String.format("( %1$.6f, %2$.6f )", x, y);
        }
    }

    public static class LatLon {
        public final double lat;
        public final double lon;

        public LatLon(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
        @Override
        public String toString() {
            return String.format("( %1$.6f, %2$.6f )", lat, lon);
        }

    }
}
