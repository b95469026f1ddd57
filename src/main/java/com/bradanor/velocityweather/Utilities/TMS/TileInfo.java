/*
 * Maps a geographic position, or tile indices given directly, to a Web Mercator map tile at a zoom
 * level. It computes the tile's northwest and southeast corner coordinates and the screen
 * rectangle they cover under the given map projection. Both constructors share the same corner
 * math, and the LatLng one first derives x and y from the position.
 */
package com.bradanor.velocityweather.Utilities.TMS;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class TileInfo {
    public final int x;
    public final int y;
    public final int zoom;
    public final LatLng nw;
    public final LatLng se;
    public final Rect rect;

    public TileInfo(Projection projection, LatLng latLng, int zoom) {

        this.zoom = zoom;
        this.x = longitudeToTileX(latLng.longitude, zoom);
        this.y = latitudeToTileY(latLng.latitude, zoom);
        this.nw = new LatLng(tileToLatitude(this.y,zoom),tileToLongitude(this.x,zoom));
        Point nwPoint = projection.toScreenLocation(this.nw);
        this.se = new LatLng(tileToLatitude(this.y + 1,zoom),tileToLongitude(this.x + 1,zoom));
        Point sePoint = projection.toScreenLocation(this.se);
        // Screen y grows downward, so nw gives left and top while se gives right and bottom.
        this.rect = new Rect(nwPoint.x,nwPoint.y,sePoint.x,sePoint.y);
    }

    private double tileToLongitude(int x, int zoom) {

        // Gives the tile's west edge, e.g. x=1 at zoom 1 is 1/2*360-180 = 0 degrees.
        return x / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    private double tileToLatitude(int y, int zoom) {

        // At zoom 1, y=0 gives n=PI and about 85.05 degrees, and y=1 gives n=0 and 0 degrees.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);

        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    @Override
    public String toString() {

        return "[x = " + x + "] [y = " + y + "] [zoom = " + zoom + "]";
    }

    private int latitudeToTileY(double latitude, int zoom) {

        double rad = Math.toRadians(latitude);

        // Latitude 0 gives log(0+1)=0, so y = 2^zoom/2, e.g. 1 at zoom 1.
        return (int)Math.floor((1 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2 * (1 << zoom));
    }

    private int longitudeToTileX(double longitude, int zoom) {

        // Longitude 0 at zoom 2 gives 180/360*4 = tile 2.
        return (int)Math.floor((longitude + 180) / 360 * (1 << zoom));
    }

    public TileInfo(Projection projection, int x, int y, int zoom) {

        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.nw = new LatLng(tileToLatitude(this.y,zoom),tileToLongitude(this.x,zoom));
        Point nwPoint = projection.toScreenLocation(this.nw);
        this.se = new LatLng(tileToLatitude(this.y + 1,zoom),tileToLongitude(this.x + 1,zoom));
        Point sePoint = projection.toScreenLocation(this.se);
        this.rect = new Rect(nwPoint.x,nwPoint.y,sePoint.x,sePoint.y);
    }
}
