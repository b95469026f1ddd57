/*
 * Base class for a layer drawn on a Mapbox map through WeatherMapbox. load binds the layer to its
 * map, context and options, calls the subclass's onCreate and moves state from 0 to 1. unload
 * moves state to 2, clears the selection, calls onDestroy and drops the references, after which
 * the camera helpers do nothing. Map clicks query the rendered features under this layer's id and
 * keep at most one selected feature, calling the onSelectMarker and onDeselectMarker hooks.
 * SymbolGenerator renders a view into a bitmap.
 */
package com.bradanor.velocityweather.Mapbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.bradanor.velocityweather.Map.PointQuery.PointQueryContract;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MapboxLayer {
    public static final String LAYER_ID_PROPERTY = "LAYER_ID_PROPERTY";
    public static final String FEATURE_ID_PROPERTY = "id";
    public static final String SELECTED_PROPERTY = "selected";
    public static final String SYMBOL_ID_PROPERTY = "symbol_id";
    public static final int MAX_ZINDEX = 1000;
    public static final int MIN_ZINDEX = 0;
    protected WeatherMapbox weatherMap;
    /**
     * 0 before load, 1 after load, 2 after unload.
     */
    int state = 0;
    protected float zIndex = 0.5f;

    protected MapboxLayerType layerType;
    private MapboxMap mapboxMap;
    private Context context;
    private float opacity = 1;

    private boolean usesInfoWindow = false;

    /**
     * Selected feature of this layer. Only one feature can be selected at a time.
     */
    private Feature selectedFeature = null;
    protected HashMap<String, View> viewMap;
    private List<Feature> markers = new ArrayList<>();

    protected void onRefresh() {
    }

    /**
     * A second unload throws, because state stays 2.
     */
    private void checkNotRemoved() {
        if (state == 2) {
            throw new RuntimeException("You can't remove layer again.");
        }
    }

    /**
     * References are set before onCreate so that subclasses can use the map and context there;
     * state becomes 1 only after onCreate returns.
     */
    void load(Context context, WeatherMapbox weatherMap, MapboxLayerOptions options) {
        Log.v("load");
        this.context = context;
        this.weatherMap = weatherMap;
        mapboxMap = weatherMap.map;
        zIndex = options.getZIndex();
        opacity = options.getOpacity();
        layerType = options.getLayerType();
        onCreate(options);
        state = 1;
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        return mapboxMap.addPolyline(polylineOptions);
    }

    /**
     * The camera helpers do nothing when the layer is not attached to a weather map.
     */
    protected void animateCamera(CameraUpdate cameraUpdate) {
        if (weatherMap != null) {
            weatherMap.animateCamera(cameraUpdate);
        }
    }

    protected void animateCamera(LatLng latLng, float zoom) {
        if (weatherMap != null) {
            weatherMap.animateCamera(latLng, zoom);
        }
    }

    protected void animateCamera(CameraUpdate cameraUpdate, int durationMs, final MapboxMap.CancelableCallback callback) {
        if (weatherMap != null) {
            weatherMap.animateCamera(cameraUpdate, durationMs, callback);
        }
    }

    protected Context getContext() {
        return context;
    }

    // MARK:- Marker

    boolean hasSelectedFeature() {
        return selectedFeature != null;
    }

    /**
     * Calls onDeselectMarker with the old feature before forgetting it.
     */
    void clearSelection() {
        if (hasSelectedFeature()) {
            onDeselectMarker(selectedFeature);
            selectedFeature = null;
        }
    }

    /**
     * Forgets the selection without calling onDeselectMarker.
     */
    protected void deselectMarker() {
        Log.v("deselectMarker");
        if (hasSelectedFeature()) {
            selectedFeature = null;
        }
    }

    /**
     * Rounds the visible bounds using the integer part of the camera zoom; e.g. zoom 7.8 uses 7.
     */
    public LatLngBounds getAlignedVisibleRegion() {
        LatLngBounds latLngBounds = getVisibleRegionBounds();
        return MapboxHelper.getRoundedVisibleRegion(latLngBounds, (int) getCameraPosition().zoom);
    }

    public MapHelper.WMSMapRect getAlignedWMSMapRect() {
        Projection projection = getProjection();
        return MapboxHelper.getRoundedVisibleWMSMapRect(projection, (int) getCameraPosition().zoom);
    }

    public CameraPosition getCameraPosition() {
        return mapboxMap.getCameraPosition();
    }

    /**
     * Returns only features rendered in this layer's own style layer.
     */
    protected List<Feature> getFeaturesForPoint(PointF screenLocation) {
        return mapboxMap.queryRenderedFeatures(screenLocation, getLayerId());
    }

    public MapboxLayerType getLayerType() {
        return layerType;
    }

    /**
     * Defaults to fully opaque while the layer is detached.
     */
    protected float getMapLayersOpacity() {
        if(weatherMap != null) {
            return weatherMap.getLayersOpacity();
        }
        return 1.0f;
    }

    protected MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * By default reports that no data is available.
     */
    public void getPointQuery(LatLng coordinates, PointQueryContract.Callback callback) {
        callback.onDataNotAvailable();
    }

    public Projection getProjection() {
        return mapboxMap.getProjection();
    }

    /**
     * Uses the system display density, not the layer's context.
     */
    public float getScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    protected VisibleRegion getVisibleRegion() {
        return getProjection().getVisibleRegion();
    }

    public LatLngBounds getVisibleRegionBounds() {
        VisibleRegion visibleRegion = getVisibleRegion();
        return visibleRegion.latLngBounds;
    }

    /**
     * Return the layers zIndex.
     *
     * @return z-index
     */
    public float getZIndex() {
        return zIndex;
    }

    public boolean isUseInfoWindow() {
        return usesInfoWindow;
    }

    protected void moveCamera(CameraUpdate cameraUpdate) {
        if (weatherMap != null) {
            weatherMap.moveCamera(cameraUpdate);
        }
    }

    protected void moveCamera(LatLng latLng, float zoom) {
        if(weatherMap != null) {
            weatherMap.moveCamera(latLng, zoom);
        }
    }

    protected void onCameraChange(CameraPosition position, Projection projection) {
    }

    protected abstract void onCreate(MapboxLayerOptions layerOptions);

    protected void onDeselectMarker(Feature feature) {
    }

    protected abstract void onDestroy();

    protected void onInfoWindowClick(Feature feature, PointF pixel, PointF markerPixel) {
    }

    protected boolean onMapLongClick(LatLng latLng) {
        return false;
    }

    protected void onMarkerDragEnd(Symbol symbol) {
    }

    /**
     * Converts the tapped coordinate to a screen point, selects the first feature found there and
     * returns the hook's result. If nothing is hit, it clears the selection and returns false so
     * the click is not consumed.
     */
    protected boolean onMapClick(LatLng latLng) {
        List<Feature> features = getFeaturesForPoint(mapboxMap.getProjection().toScreenLocation(latLng));
        if (!features.isEmpty()) {
            return selectFeature(features.get(0));
        }
        clearSelection();
        return false;
    }

    protected boolean onSelectMarker(Feature feature) {
        return false;
    }

    protected boolean onSelectMarker(Symbol symbol) {
        return false;
    }

    protected void onSelectPolygon(com.mapbox.mapboxsdk.annotations.Polygon polygon) {
    }

    protected void onSelectPolyline(com.mapbox.mapboxsdk.annotations.Polyline polyline) {}

    /**
     * Selecting a different feature first calls onDeselectMarker for the old one; selecting the
     * same one again skips it. The return value comes from onSelectMarker.
     */
    boolean selectFeature(Feature feature) {
        if (!isSelected(feature)) {
            clearSelection();
        }
        selectedFeature = feature;
        return onSelectMarker(feature);
    }

    /**
     * Handles a touch event.
     *
     * @return true if this gesture is consumed.
     */
    protected boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    protected void onUpdateOpacity() {
    }

    public void refresh() {
        Log.v("refresh");
        onRefresh();
    }

    protected void removeMarkerFromLayer(Feature feature) {
    }

    /**
     * Returns the unique layer id.
     */
    public abstract String getLayerId();

    /**
     * The removal hook runs after deselection, and then the feature is removed from markers.
     */
    public void removeMarker(Feature feature) {
        if (this.isSelected(feature)) {
            //The marker that is selected is being removed from collection and must be deselected.
            clearSelection();
        }
        removeMarkerFromLayer(feature);
        markers.remove(feature);
    }

    protected void selectMarker(Feature marker) {
        Log.v("selectMarker");
        selectedFeature = marker;
    }

    /**
     * Clamps to 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0, before the subclass hook applies it.
     */
    public void setOpacity(final float opacity) {
        this.opacity = Math.max(0, Math.min(1, opacity));
        onUpdateOpacity();
    }

    public void setUseInfoWindow(boolean useInfoWindow) {
        this.usesInfoWindow = useInfoWindow;
    }

    /**
     * state is set before the hooks run. The selection is cleared while the map is still attached,
     * and onDestroy runs before the references are nulled.
     */
    public void unload() {
        Log.v("unload");
        checkNotRemoved();
        state = 2;
        clearSelection();
        onDestroy();
        mapboxMap = null;
        context = null;
        weatherMap = null;
    }

    void updateOpacity() {
        onUpdateOpacity();
    }

    /**
     * Compares with equals, so an equal but distinct Feature counts as selected.
     */
    boolean isSelected(Feature marker) {
        final Feature selectedMarker = this.getSelectedFeature();
        return selectedMarker != null && selectedMarker.equals(marker);
    }

    Feature getSelectedFeature() {
        return selectedFeature;
    }

    public static class SymbolGenerator {
        /**
         * Measures with UNSPECIFIED so the view takes its natural size, lays it out at that size
         * and draws it onto a transparent ARGB_8888 bitmap. createBitmap rejects a zero width or
         * height, so the view must measure to a nonzero size.
         */
        public static Bitmap generate(View view) {
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(measureSpec, measureSpec);

            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();

            view.layout(0, 0, measuredWidth, measuredHeight);
            Bitmap image = Bitmap.createBitmap(measuredWidth,
                    measuredHeight, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(image);
            view.draw(canvas);
            return image;
        }
    }
}
