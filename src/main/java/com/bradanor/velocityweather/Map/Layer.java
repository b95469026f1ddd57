package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.view.View;

import com.bradanor.velocityweather.Map.PointQuery.PointQueryContract;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.HashSet;
import java.util.Set;

/**
 * A layer of a {@link WeatherMap}. The map creates it with the no-arg constructor and attaches it;
 * the layer draws on the map through the add methods and keeps the markers it added, so that the
 * map hands each marker's clicks and info window to the layer that owns it. At most one of its
 * markers is selected at a time. state is 0 before attach, 1 after, 2 after detach.
 */
public abstract class Layer {
    /** Web-Mercator half world, in metres. */
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    int state = 0;
    private Context context;
    private WeatherMap weatherMap;
    private GoogleMap map;
    private float zIndex = 0.5f;
    private float opacity = 1;
    private boolean useInfoWindow = false;
    private final Set<Marker> markers = new HashSet<>();
    private Marker selectedMarker;

    /**
     * Fields are set before onCreate, so the subclass can use the map and context there.
     */
    void attach(Context context, WeatherMap weatherMap, LayerOptions options) {
        Log.v("attach");
        this.context = context;
        this.weatherMap = weatherMap;
        this.map = weatherMap.map;
        zIndex = options.getZIndex();
        opacity = options.getOpacity();
        onCreate(options);
        state = 1;
    }

    /**
     * The selection hooks and onDestroy run while the map is still set; a second call throws.
     */
    void detach() {
        if (state == 2) {
            throw new RuntimeException("You can't remove layer again.");
        }
        state = 2;
        clearSelection();
        onDestroy();
        map = null;
        context = null;
        weatherMap = null;
    }

    // region Hooks

    protected abstract void onCreate(LayerOptions layerOptions);

    protected abstract void onDestroy();

    protected void onCameraChange(CameraPosition position, Projection projection) {
    }

    protected boolean onSelectMarker(Marker marker) {
        return false;
    }

    protected void onDeselectMarker(Marker marker) {
    }

    protected View getInfoWindow(Context context, Marker marker) {
        return null;
    }

    protected View getInfoContents(Context context, Marker marker) {
        return null;
    }

    protected void onInfoWindowClick(Marker marker) {
    }

    protected void onMapClick(LatLng latLng) {
    }

    protected void onMapLongClick(LatLng latLng) {
    }

    protected void onRefresh() {
    }

    protected void onUpdateOpacity() {
    }

    public void getPointQuery(LatLng coordinates, PointQueryContract.Callback callback) {
        callback.onDataNotAvailable();
    }

    // endregion

    // region Drawing

    public Marker addMarker(MarkerOptions options) {
        Marker marker = map.addMarker(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        // Deselecting first lets onDeselectMarker see the marker before it goes.
        if (marker.equals(selectedMarker)) {
            clearSelection();
        }
        markers.remove(marker);
        marker.remove();
    }

    boolean ownsMarker(Marker marker) {
        return markers.contains(marker);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return map.addPolyline(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return map.addPolygon(options);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return map.addGroundOverlay(options);
    }

    // endregion

    // region Selection

    /**
     * The selection is kept even when onSelectMarker returns false.
     */
    boolean selectMarker(Marker marker) {
        selectedMarker = marker;
        return onSelectMarker(marker);
    }

    /**
     * Runs the onDeselectMarker hook for the selected marker, if any, and clears it.
     */
    void clearSelection() {
        if (selectedMarker != null) {
            Marker marker = selectedMarker;
            selectedMarker = null;
            onDeselectMarker(marker);
        }
    }

    // endregion

    // region Map state

    protected Context getContext() {
        return context;
    }

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    protected VisibleRegion getVisibleRegion() {
        return getProjection().getVisibleRegion();
    }

    public LatLngBounds getVisibleRegionBounds() {
        return getVisibleRegion().latLngBounds;
    }

    /**
     * The visible region grown to whole tiles of the camera's zoom, truncated to an int (6.8 aligns
     * to zoom 6), so that small moves of the camera give the same region.
     */
    public LatLngBounds getAlignedVisibleRegion() {
        MapHelper.WMSMapRect rect = getAlignedWMSMapRect();
        return new LatLngBounds(toLatLng(rect.lowerLeft), toLatLng(rect.upperRight));
    }

    /**
     * The Web-Mercator rectangle of {@link #getAlignedVisibleRegion()}, with an image of 256 pixels
     * a tile.
     */
    public MapHelper.WMSMapRect getAlignedWMSMapRect() {
        LatLngBounds bounds = getVisibleRegionBounds();
        int tiles = 1 << (int) getCameraPosition().zoom;
        double tileMeters = 2 * ORIGIN_SHIFT / tiles;
        double west = toMeters(bounds.southwest.longitude, 0)[0];
        double east = toMeters(bounds.northeast.longitude, 0)[0];
        if (east < west) {
            // Across the antimeridian the east edge lies one world further.
            east += 2 * ORIGIN_SHIFT;
        }
        double south = toMeters(0, bounds.southwest.latitude)[1];
        double north = toMeters(0, bounds.northeast.latitude)[1];
        long minX = (long) Math.floor((west + ORIGIN_SHIFT) / tileMeters);
        long maxX = Math.max(minX + 1, (long) Math.ceil((east + ORIGIN_SHIFT) / tileMeters));
        long minY = Math.max(0, (long) Math.floor((south + ORIGIN_SHIFT) / tileMeters));
        long maxY = Math.min(tiles, Math.max(minY + 1, (long) Math.ceil((north + ORIGIN_SHIFT) / tileMeters)));
        return new MapHelper.WMSMapRect(
                new PointF((float) (minX * tileMeters - ORIGIN_SHIFT), (float) (minY * tileMeters - ORIGIN_SHIFT)),
                new PointF((float) (maxX * tileMeters - ORIGIN_SHIFT), (float) (maxY * tileMeters - ORIGIN_SHIFT)),
                (int) (maxX - minX) * 256,
                (int) (maxY - minY) * 256);
    }

    private static double[] toMeters(double longitude, double latitude) {
        double y = Math.log(Math.tan((90.0 + latitude) * Math.PI / 360.0)) * ORIGIN_SHIFT / Math.PI;
        return new double[]{longitude * ORIGIN_SHIFT / 180.0, y};
    }

    private static LatLng toLatLng(PointF meters) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(meters.y / ORIGIN_SHIFT * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, meters.x / ORIGIN_SHIFT * 180.0);
    }

    /**
     * Uses the system display density, not the layer context's.
     */
    public float getScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getOpacity() {
        return opacity;
    }

    protected float getMapLayersOpacity() {
        return weatherMap != null ? weatherMap.getLayersOpacity() : 1.0f;
    }

    public boolean isUseInfoWindow() {
        return useInfoWindow;
    }

    public void setUseInfoWindow(boolean useInfoWindow) {
        this.useInfoWindow = useInfoWindow;
    }

    // endregion
}
