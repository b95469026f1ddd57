package com.bradanor.velocityweather.Mapbox;

import android.content.Context;
import android.graphics.PointF;

import com.bradanor.velocityweather.Core.Client.Credential;
import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.AnimationController;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerDataSource;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerListener;
import com.bradanor.velocityweather.Map.Animation.DependedAnimation;
import com.bradanor.velocityweather.Map.PointQuery.WeatherMapPointQuery;
import com.bradanor.velocityweather.Utilities.LocationManager;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.module.http.HttpRequestUtil;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Bridges a MapboxMap and the SDK's weather layers: keeps the ordered list of MapboxLayer objects,
 * the per-type helper-layer stacking used by addLayer(Layer, MapboxLayerType, float), the
 * info-window GeoJSON source, and forwards AnimationController callbacks to an AnimationListener.
 */
public class WeatherMapbox
        implements AnimationControllerDataSource, AnimationControllerListener,
        MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener {

    public static final String INFO_WINDOW_LAYER_ID = "INFO_WINDOW_LAYER_ID";
    /**
     * Creates a WeatherMapbox object for the given map.
     *
     * @param context Context in which activity is currently running.
     */
    public WeatherMapbox(MapView mapView, MapboxMap map, Context context, OnWeatherMapLoadListener onWeatherMapLoadListener) {
        Preconditions.checkNotNull(map, "map cannot be null");
        Preconditions.checkNotNull(context, "context cannot be null");

        this.map = map;
        this.mapView = mapView;

        this.context = context;
        animationController = new AnimationController(this, this);

        new WeatherMapPointQuery();

        // Requests to the tile hosts are signed with the shared access key
        httpClient = new OkHttpClient.Builder()
                .dispatcher(createDispatcher())
                .addNetworkInterceptor(chain -> {
                    // Runs as a network interceptor on the client that HttpRequestUtil hands to
                    // Mapbox, so every style, tile and sprite request from the map passes through
                    // here.
                    Request request = chain.request();

                    // Only an exact host match gets signed.
                    String host = request.url().host();
                    Credential credential = new Credential();
                    Credential.BaronSignature baronSignature;

                    try {
                        // A signature is computed for every request, even those to other hosts; if
                        // signing throws, the request is sent unchanged rather than failed.
                        baronSignature = credential.getBaronSignature(SDKConfiguration.getSharedAccessKey(), SDKConfiguration.getSharedAccessKeySecret());
                    } catch (SignatureException e) {
                        return chain.proceed(request);
                    }

                    // Only these two hosts receive the key, signature and timestamp headers; all
                    // other requests go out untouched.
                    if (host.equals("vmaps.tiles.example") || host.equals("cdnmaps.tiles.example")) {
                        return chain.proceed(request.newBuilder()
                                .header("x-vw-key", SDKConfiguration.getSharedAccessKey())
                                .header("x-vw-sig", baronSignature.getSig())
                                .header("x-vw-ts", Long.toString(baronSignature.getTs()))
                                .build());
                    } else {
                        return chain.proceed(request);
                    }
                })
                .build();
        // Installs this client for all Mapbox HTTP traffic in the process, not just this map, so a
        // later WeatherMapbox replaces it.
        HttpRequestUtil.setOkHttpClient(httpClient);

        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);

        // Any camera settle ends a running animation first, then gives every layer the new camera
        // and projection.
        map.addOnCameraIdleListener(() -> {
            stopAnimation();

            notifyCameraChanged();
        });

        map.setMaxZoomPreference(20);

        map.addOnMapClickListener(this);
        map.addOnMapLongClickListener(this);

        map.setStyle(new Style.Builder().fromUri("https://cdnmaps.tiles.example/styles/light/style.json"), new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                // Order matters: the helper layers and the info-window layer must exist before the
                // SymbolManager is built below INFO_WINDOW_LAYER_ID, and the load listener runs
                // last so callers see a fully prepared map.
                addHelperLayers(style);
                addInfoWindowLayer(style);

                // Initialize the SymbolManager plugin
                symbolManager = new SymbolManager(mapView, map, style, INFO_WINDOW_LAYER_ID);
                symbolManager.setIconAllowOverlap(true);
                symbolManager.setIconIgnorePlacement(true);

                symbolManager.addClickListener(new OnSymbolClickListener() {
                    @Override
                    public boolean onAnnotationClick(Symbol symbol) {
                        // Every layer sees the tapped symbol, then the pin layer when one has been
                        // added through addPinLayer.
                        for (final MapboxLayer e : layers) {
                            e.onSelectMarker(symbol);
                        }

                        if (pinLayer != null) {
                            pinLayer.onSelectMarker(symbol);
                        }

                        // Returning true consumes the tap so it is not also delivered as a map
                        // click.
                        return true;
                    }
                });

                symbolManager.addDragListener(new OnSymbolDragListener() {
                    @Override
                    public void onAnnotationDragStarted(Symbol annotation) {
                        // Left blank as part of the interface
                    }

                    @Override
                    public void onAnnotationDrag(Symbol symbol) {
                        // Left blank as part of the interface
                    }


                    @Override
                    public void onAnnotationDragFinished(Symbol annotation) {
                        for (final MapboxLayer e : layers) {
                            e.onMarkerDragEnd(annotation);
                        }
                    }
                });

                // Fires only once the constructor's style load completes; layerEntriesByType and
                // infoWindowSource are empty or null until then.
                onWeatherMapLoadListener.onMapLoaded(WeatherMapbox.this);
            }
        });
    }

    // Recenters the camera on a location update; not registered with any LocationManager
    private final LocationManager.OnLocationUpdateListener locationUpdateListener = new LocationManager.OnLocationUpdateListener() {
        @Override
        public void onLocationUpdate(com.google.android.gms.maps.model.LatLng location) {
            // Keeps the current zoom and only recenters.
            animateCamera(MbUtil.fromGm(location), MbUtil.fromGm(getCameraPosition().zoom));
        }

        @Override
        public void gpsNotEnabled() {
        }
    };

    private AnimationController animationController;
    private AnimationListener animationListener;
    private Context context;

    private OnWeatherMapLongClickListener weatherMapLongClickListener;
    private OnWeatherMapClickListener weatherMapClickListener;

    private final OkHttpClient httpClient;
    protected final MapboxMap map;
    protected final MapView mapView;

    private SymbolManager symbolManager;

    private final List<MapboxLayer> layers = new ArrayList<>();
    private Map<MapboxLayerType, List<LayerEntry>> layerEntriesByType = new HashMap<>();

    private MapboxLayer pinLayer;
    private GeoJsonSource infoWindowSource;
    private List<Feature> infoWindowFeatures = new ArrayList<>();
    private float layersOpacity = 1.0F;
    @MapType
    private int mapType = MAP_TYPE_NORMAL;

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_BARON_LIGHT = 100;
    public static final int MAP_TYPE_BARON_DARK = 101;

    /**
     * Animation stopped state.
     */
    public static final int STOPPED = 2;
    /**
     * Animation playing state.
     */
    public static final int PLAYING = 0;
    /**
     * Animation paused state.
     */
    public static final int PAUSED = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface MapType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimationState {
    }

    /**
     * Returns an {@link WeatherMapbox.AnimationState} for current animation.
     */
    @WeatherMapbox.AnimationState
    public int getAnimationState() {
        // Controller states PLAYING and PREPARE both report as PLAYING; anything other than
        // PLAYING, PAUSED or PREPARE reports as STOPPED.
        switch (animationController.getAnimationState()) {
            case AnimationController.PLAYING:
            case AnimationController.PREPARE:
                return PLAYING;
            case AnimationController.PAUSED:
                return PAUSED;
            default:
                return STOPPED;
        }
    }

    /**
     * Sets {@link AnimationListener} for current animation.
     */
    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Sets animation step.
     */
    public void setAnimationStep(int step) {
        // Written straight into the controller field; no range check is applied here.
        animationController.animationStep = step;
    }

    /**
     * Sets period of time for dwell animation.
     */
    public void setDwellPeriod(int period) {
        animationController.dwellPeriod = period;
    }

    /**
     * Pauses animation.
     *
     * @see #getAnimationState()
     * @see #startAnimation()
     */
    public void pauseAnimation() {
        animationController.pauseAnimation();
    }

    /**
     * Sets animation progress value.
     */
    public void setAnimationProgress(int progress) {
        animationController.setAnimationProgress(progress);
    }

    /**
     * Records only the layer id, its type and stacking weight; the Layer object itself is not
     * kept.
     */
    private class LayerEntry {
        public LayerEntry(Layer layer, MapboxLayerType type, float weight) {
            layerId = layer.getId();
            this.type = type;
            this.weight = weight;
        }

        public String layerId;
        public MapboxLayerType type;
        public float weight;

        @Override
        public String toString() {
            return "MapboxLLLayer{ layerId=" + layerId + ", type=" + type + ", weight=" + weight + "}";
        }
    }

    //region Animation

    /**
     * Starts animation or resumes it if its state was paused earlier using {@link WeatherMapbox#pauseAnimation()}.
     */
    public boolean startAnimation() {
        // Layers whose animation is a DependedAnimation do not count, so with only those present
        // nothing starts and false is returned.
        if (hasAnimations()) {
            animationController.startAnimation();
            return true;
        }
        return false;
    }

    /**
     * Stops the animation.
     *
     * @see #startAnimation()
     */
    public void stopAnimation() {
        if (animationController != null) {
            animationController.stopAnimation();
        }
    }

    //endregion

    /**
     * Returns all layers whose class is exactly the given class.
     */
    public <T extends MapboxLayer> List<T> getLayersByType(Class<T> layerClass) {
        final List<T> list = new ArrayList<>();
        for (final MapboxLayer e : layers) {
            if (e.getClass() == layerClass) {
                // The unchecked cast holds because the class matched exactly; subclasses of
                // layerClass are not returned.
                list.add((T) e);
            }
        }
        return list;
    }

    public void removeSourceWithId(String id) {
        // The work runs once the style is loaded; an unknown id is ignored.
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                Source source = style.getSource(id);
                if (source != null) {
                    style.removeSource(source);
                }
            }
        });
    }

    public void removeLayerWithId(String id) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                Layer layer = style.getLayer(id);
                if (layer != null) {
                    style.removeLayer(layer);
                }

                // The entry's type is not known here, so the id is dropped from all three stacks.
                removeEntryWithId(id, MapboxLayerType.FilledData);
                removeEntryWithId(id, MapboxLayerType.LineData);
                removeEntryWithId(id, MapboxLayerType.PointData);
            }
        });
    }

    public void removeLayerWithSubstringId(String id) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                for (Layer layer : style.getLayers()) {
                    // Matches any layer whose id contains the given text, so one call can remove
                    // several layers.
                    if (layer.getId().contains(id)) {
                        style.removeLayer(layer);
                    }
                }

                removeEntryWithSubstringId(id, MapboxLayerType.FilledData);
                removeEntryWithSubstringId(id, MapboxLayerType.LineData);
                removeEntryWithSubstringId(id, MapboxLayerType.PointData);
            }
        });
    }

    public void removeSourceWithSubstringId(String id) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                for (Source source : style.getSources()) {
                    if (source.getId().contains(id)) {
                        style.removeSource(source);
                    }
                }
            }
        });
    }

    /**
     * Removes the style layer if present and always drops the entry for this id from the given
     * type's stack.
     */
    public void removeLayer(Layer layer, MapboxLayerType type) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                Layer styleLayer = style.getLayer(layer.getId());
                if (styleLayer != null) {
                    style.removeLayer(styleLayer);
                }

                removeEntryWithId(layer.getId(), type);
            }
        });
    }

    /**
     * Stacks a raw style layer within its type by weight; a layer whose id is already in the stack
     * is ignored. Needs the style loaded, since layerEntriesByType is filled only in
     * addHelperLayers.
     */
    public void addLayer(Layer layer, MapboxLayerType type, float weight) {
        List<WeatherMapbox.LayerEntry> layerEntries = layerEntriesByType.get(type);

        for (LayerEntry entry : layerEntries) {
            if (entry.layerId.equals(layer.getId())) {
                return;
            }
        }

        LayerEntry e = new LayerEntry(layer, type, weight);
        layerEntries.add(e);

        // Collections.sort is stable, so a new entry with the same weight as existing ones lands
        // after them.
        Collections.sort(layerEntries, new Comparator<LayerEntry>() {
            @Override
            public int compare(LayerEntry o1, LayerEntry o2) {
                return Float.compare(o1.weight, o2.weight);
            }
        });

        // The new layer goes directly above the entry just below it by weight, so layers with a
        // higher weight stay above it. Example: weights 0, 2, 5 plus a new 3 sort to 0, 2, 3, 5
        // and the layer is placed above the weight-2 layer. The helper entry has weight 0, so a
        // weight below 0 would sort first and leave no entry beneath it.
        int index = layerEntries.indexOf(e);
        LayerEntry entryBelow = layerEntries.get(index - 1);
        map.getStyle().addLayerAbove(layer, entryBelow.layerId);
    }

    private void removeEntryWithId(String id, MapboxLayerType type) {
        List<LayerEntry> layerEntries = layerEntriesByType.get(type);

        // The map has no list until the style loads; before that there is nothing to remove.
        if (layerEntries != null) {
            Iterator<LayerEntry> iter = layerEntries.iterator();

            while (iter.hasNext()) {
                if (iter.next().layerId.equals(id)) {
                    iter.remove();
                }
            }
        }
    }

    private void removeEntryWithSubstringId(String id, MapboxLayerType type) {
        List<LayerEntry> layerEntries = layerEntriesByType.get(type);

        if (layerEntries != null) {
            Iterator<LayerEntry> iter = layerEntries.iterator();

            while (iter.hasNext()) {
                if (iter.next().layerId.contains(id)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Adds a layer.
     *
     * @param layerClass   Concrete layer class.
     * @param layerOptions Layer options which are required for concrete layer.
     */
    public <T extends MapboxLayer> T addLayer(Class<T> layerClass, MapboxLayerOptions layerOptions) {
        Preconditions.checkNotNull(layerClass, "layerClass cannot be null");
        Preconditions.checkNotNull(layerOptions, "layerOptions cannot be null");

        Log.v("addLayer - " + layerClass.toString());

        // Any running animation is stopped before the layer list changes.
        stopAnimation();

        T layer;

        // The position is computed before the layer is created, from the current list.
        int index = indexForZIndex(layerOptions.getZIndex());

        try {
            // The class needs an accessible no-arg constructor; any failure here or in attach
            // returns null and leaves layers unchanged.
            layer = layerClass.newInstance();
            layer.attach(context,
                    this,
                    layerOptions);

            // attach runs before insertion, so the layer is not in layers while it attaches.
            layers.add(index, layer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return layer;
    }

    /**
     * Adds a pin layer.
     *
     * @param layerClass   Concrete layer class.
     * @param layerOptions Layer options which are required for concrete layer.
     */
    public <T extends MapboxLayer> T addPinLayer(Class<T> layerClass, MapboxLayerOptions layerOptions) {
        Preconditions.checkNotNull(layerClass, "layerClass cannot be null");
        Preconditions.checkNotNull(layerOptions, "layerOptions cannot be null");

        T layer;
        try {
            layer = layerClass.newInstance();
            layer.attach(context,
                    this,
                    layerOptions);

            // The pin layer is held apart from layers: it is not ordered by z-index, not searched
            // for animations, and not unloaded by removeAllLayers or clear; a second call replaces
            // the reference.
            this.pinLayer = layer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return layer;
    }

    /**
     * Removes a layer.
     *
     * @param layer A layer.
     */
    public void removeLayer(MapboxLayer layer) {
        Preconditions.checkNotNull(layer, "layer cannot be null");

        Log.v("removeAllLayers - " + layer.toString());

        stopAnimation();

        // Each layer is unloaded before it leaves the list.
        layer.unload();
        layers.remove(layer);
    }

    /**
     * Removes all layers whose class is exactly the given class.
     *
     * @param layerClass Layer class to remove.
     */
    public <T extends MapboxLayer> void removeLayersByType(Class<T> layerClass) {
        Log.v("removeAllLayers - " + layerClass.toString());

        stopAnimation();

        List<T> layersToRemove = getLayersByType(layerClass);

        if (!layersToRemove.isEmpty()) {
            for (T e : layersToRemove) {
                e.unload();
                layers.remove(e);
            }
            // A second stop is issued only when at least one layer was removed.
            animationController.stopAnimation();
        }
    }

    /**
     * Removes all layers.
     */
    private void removeAllLayers() {
        Log.v("removeAllLayers");

        stopAnimation();

        // Removal is collected and applied after the loop because removing from layers while
        // iterating it would throw ConcurrentModificationException.
        List<MapboxLayer> layersToRemove = new ArrayList<>();

        for (MapboxLayer e : layers) {
            e.unload();
            layersToRemove.add(e);
        }

        layers.removeAll(layersToRemove);
    }

    /**
     * Clears the map and releases the listeners, the animation controller and the context.
     */
    public void invalidate() {
        Log.v("invalidate");

        animationListener = null;

        if (map != null) {
            map.clear();
        }

        // After this the instance cannot be reused: the controller and context are gone.
        animationController = null;

        weatherMapClickListener = null;
        weatherMapLongClickListener = null;

        context = null;
    }

    /**
     * Removes all layers from the map, including overlays and animations layers, and resets the map type to normal.
     */
    public void clear() {
        Log.v("clear");
        // The map type is reset before the layers are unloaded.
        setMapType(MAP_TYPE_NORMAL);
        removeAllLayers();
    }

    //region utils

    /**
     * Returns the MapboxMap object.
     */
    public MapboxMap getMap() {
        return map;
    }

    /**
     * Returns the MapView object.
     */
    public MapView getMapView() {
        return mapView;
    }

    /**
     * Has no effect.
     */
    public void setScrollGesturesEnabled(boolean scroll) {
    }

    /**
     * Gets the {@link Projection} of current viewport, to convert between geographical coordinates and screen location.
     */
    public Projection getProjection() {
        return map.getProjection();
    }

    /**
     * Gets the CameraPosition of current viewport.
     */

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    /**
     * Sets the type of map tiles that should be displayed.
     */
    public void setMapType(@MapType int type) {
        // Setting the current type again does nothing, so the style is not reloaded.
        if (mapType == type) {
            return;
        }

        Log.v("setMapType - " + type);

        Style.OnStyleLoaded onStyleLoaded = style -> {
            addHelperLayers(style);
            addInfoWindowLayer(style);
            infoWindowSource.setGeoJson(FeatureCollection.fromFeatures(infoWindowFeatures));
        };

        switch (type) {
            case MAP_TYPE_BARON_LIGHT:
                // MAP_TYPE_BARON_LIGHT and MAP_TYPE_NONE load the same style.
                map.setStyle("mapbox://styles/mapbox/light-v10", onStyleLoaded);
                break;
            case MAP_TYPE_BARON_DARK:
                map.setStyle("mapbox://styles/mapbox/dark-v10", onStyleLoaded);
                break;
            case MAP_TYPE_HYBRID:
                map.setStyle("mapbox://styles/mapbox/satellite-streets-v11", onStyleLoaded);
                break;
            case MAP_TYPE_SATELLITE:
                map.setStyle("mapbox://styles/mapbox/satellite-v9", onStyleLoaded);
                break;
            case MAP_TYPE_TERRAIN:
                map.setStyle("mapbox://styles/mapbox/outdoors-v11", onStyleLoaded);
                break;
            case MAP_TYPE_NONE:
                map.setStyle("mapbox://styles/mapbox/light-v10", onStyleLoaded);
                break;
            case MAP_TYPE_NORMAL:
                map.setStyle(new Style.Builder().fromUri("https://cdnmaps.tiles.example/styles/light/style.json"), onStyleLoaded);
                break;
            // An unlisted value leaves the style as it is, but is still stored as the current type
            // below.
            default:
                break;
        }

        mapType = type;
    }

    /**
     * Gets the type of map tiles that should be displayed.
     */
    public int getMapType() {
        return mapType;
    }

    /**
     * Animates the change of position of the map camera. Any currently ongoing animation or camera movements are stopped, and all callbacks for the current camera animation are called.
     *
     * @param cameraUpdate The change that should be applied to the camera. Cannot be <code>null</code>.
     */
    public void animateCamera(CameraUpdate cameraUpdate) {
        // Uses a fixed 200 ms duration and no callback.
        animateCamera(cameraUpdate, 200, null);
    }

    /**
     * Animates the change of position of the map camera. Any currently ongoing animation or camera movements are stopped, and all callbacks for the current camera animation are called.
     *
     * @param cameraUpdate The change that should be applied to the camera. Cannot be <code>null</code>.
     * @param durationMs   Duration, in milliseconds, of the animation.
     * @param callback     subscribe for a callback to be notified when the animation has finished or was interrupted.
     */
    public void animateCamera(CameraUpdate cameraUpdate, int durationMs, MapboxMap.CancelableCallback callback) {
        stopAnimation();

        if (map != null && cameraUpdate != null) {
            map.animateCamera(cameraUpdate, durationMs, callback);
        }
    }

    /**
     * Animates the change of position of the map camera. Any currently ongoing animation or camera movements are stopped.
     *
     * @param latlng latitude and longitude of the new location of camera
     * @param zoom   zoom level of the map camera
     */
    public void animateCamera(LatLng latlng, float zoom) {
        stopAnimation();

        if (map != null && latlng != null) {
            // No duration is given, so the map's default camera animation duration applies.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, zoom);

            map.animateCamera(update);
        }
    }

    /**
     * Animates the change of position of the map camera.
     *
     * @param latlng   latitude and longitude of the new location of camera
     * @param zoom     zoom level of the map camera
     * @param callback subscribe for a callback to be notified when the animation has finished or was interrupted.
     */
    public void animateCamera(LatLng latlng, float zoom, MapboxMap.CancelableCallback callback) {
        // Defaults to a 200 ms animation.
        animateCamera(latlng, zoom, 200, callback);
    }

    /**
     * Animates the change of position of the map camera.
     *
     * @param latlng     latitude and longitude of the new location of camera
     * @param zoom       zoom level of the map camera
     * @param durationMs Duration, in milliseconds, of the animation.
     * @param callback   subscribe for a callback to be notified when the animation has finished or was interrupted.
     */
    public void animateCamera(LatLng latlng, float zoom, int durationMs, MapboxMap.CancelableCallback callback) {
        stopAnimation();

        if (map != null && latlng != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, zoom);

            map.animateCamera(update, durationMs, callback);
        }
    }

    /**
     * Changes the camera position instantly. No animation involved. Any currently ongoing animations or camera movements are cancelled.
     *
     * @param cameraUpdate The change that should be applied to the camera. Cannot be <code>null</code>.
     */
    public void moveCamera(CameraUpdate cameraUpdate) {
        stopAnimation();

        if (map != null && cameraUpdate != null) {
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Changes the camera position instantly. No animation involved. Any currently ongoing animations or camera movements are cancelled.
     *
     * @param location latitude and longitude of the new location of camera
     * @param zoom     zoom level of the map camera
     */
    public void moveCamera(LatLng location, float zoom) {
        stopAnimation();

        if (map != null && location != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, zoom);

            map.moveCamera(update);
        }
    }

    /**
     * Sets padding on the map viewport.
     *
     * @param left   size of the left padding set in pixels.
     * @param top    size of the top padding set in pixels.
     * @param right  size of the right padding set in pixels.
     * @param bottom size of the bottom padding set in pixels.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        map.setPadding(left, top, right, bottom);
    }

    //endregion

    //region tracking

    /**
     * Listeners related to WeatherMapbox's map tracking mode getting enabled/disabled programmatically or due to
     * user gestures.
     */
    public interface OnWeatherMapTrackingModeChangeListener {
        void onTrackingModeChange(boolean enabled);
    }

    //endregion

    //region Layer

    private static final String INFO_WINDOW_SOURCE_ID = "INFO_WINDOW_SOURCE_ID";

    /**
     * Updates the opacity of supported layers. Default = 1.0F
     *
     * @see MapboxAnimationLayer
     */
    public void setLayersOpacity(float opacity) {
        // Clamped to the range 0 to 1, e.g. 1.5 becomes 1.0 and -0.2 becomes 0; each layer then
        // reads the new value through getLayersOpacity.
        this.layersOpacity = Math.max(0F, Math.min(1F, opacity));

        for (final MapboxLayer e : layers) {
            e.updateOpacity();
        }
    }

    float getLayersOpacity() {
        return layersOpacity;
    }

    /**
     * Returns SymbolManager.
     */
    public SymbolManager getSymbolManager() {
        return symbolManager;
    }

    //endregion

    //region Points

    /**
     * Creates and shows the infowindow for a marker.
     *
     * @param product infowindow will be created and shown on this product.
     */
    public void showInfoWindow(Feature product) {
        // Every other feature is marked unselected in place, so at most the given product can
        // remain shown; the product's own "selected" value is whatever the caller set.
        for (Feature feature : infoWindowFeatures) {
            if (!feature.id().equals(product.id())) {
                feature.addBooleanProperty("selected", false);
            }
        }

        for (Feature feature : infoWindowFeatures) {
            // A feature with the same id is replaced by the given one instead of adding a
            // duplicate.
            if (feature.id().equals(product.id())) {
                int i = infoWindowFeatures.indexOf(feature);
                infoWindowFeatures.set(i, product);

                // The whole collection is pushed again because the source does not observe changes
                // to infoWindowFeatures.
                infoWindowSource.setGeoJson(FeatureCollection.fromFeatures(infoWindowFeatures));

                return;
            }
        }

        infoWindowFeatures.add(product);
        infoWindowSource.setGeoJson(FeatureCollection.fromFeatures(infoWindowFeatures));
    }

    /**
     * hides intowindow for a product.
     *
     * @param product infowindow will be removed on this product.
     */
    public void hideInfoWindow(Feature product) {
        for (Iterator<Feature> iter = infoWindowFeatures.iterator(); iter.hasNext(); ) {
            Feature feature = iter.next();
            // Matches by Feature equality, not by id; the feature stays in the list and is only
            // hidden by the layer's "selected" filter.
            if (feature.equals(product)) {
                feature.addBooleanProperty("selected", false);
            }

            infoWindowSource.setGeoJson(FeatureCollection.fromFeatures(infoWindowFeatures));
        }
    }

    /**
     * Looks up the feature by its "symbol_id" number property; the first match decides, and a
     * missing or false "selected" counts as hidden.
     */
    public boolean isInfoWindowVisible(long symbolId) {
        for (Feature feature : infoWindowFeatures) {
            Number id = feature.getNumberProperty("symbol_id");

            if (id != null && id.longValue() == symbolId) {
                Boolean isSelected = feature.getBooleanProperty("selected");

                return isSelected != null && isSelected;
            }
        }

        return false;
    }

    public void deselectMarkers() {
        // Features stay in the list; only the "selected" flag is cleared, so the layer filter
        // hides them all.
        for (Feature feature : infoWindowFeatures) {
            feature.addBooleanProperty("selected", false);
        }

        infoWindowSource.setGeoJson(FeatureCollection.fromFeatures(infoWindowFeatures));
    }
    //endregion

    /**
     * Interface definition for a en animation listener.
     */
    public interface AnimationListener {
        /**
         * Called when the animation will start loading animation assets.
         */
        void onAnimationLoadingStart(WeatherMapbox weatherMap);

        /**
         * Called when loading of animation assets has finished.
         */
        void onAnimationLoadingFinish(WeatherMapbox weatherMap);

        /**
         * Called when an appropriate animation map's layer is ready and animation will actually start.
         */
        void onAnimationStart(WeatherMapbox weatherMap);

        /**
         * Called when the animation stops.
         */
        void onAnimationStop(WeatherMapbox weatherMap);

        /**
         * Called when animation progress was changed.
         *
         * @param date  {@link Date}
         * @param total total animation progress
         */
        void onAnimationProgressChanged(WeatherMapbox weatherMap, Date date, int total);

        /**
         * Called when animation assets loading progress was changed.
         *
         * @param progress progress of loading
         * @param total    total of loading
         */
        void onAnimationLoadingProgressChanged(WeatherMapbox weatherMap, int progress, int total);
    }

    //region map click listener

    public void setOnWeatherMapClickListener(OnWeatherMapClickListener listener) {
        weatherMapClickListener = listener;
    }

    @Override
    public boolean onMapClick(LatLng point) {
        PointF pixel = map.getProjection().toScreenLocation(point);

        // A tap that hits a rendered info window goes to the info-window branch; any other tap
        // first hides all info windows.
        List<Feature> features = map.queryRenderedFeatures(pixel, INFO_WINDOW_LAYER_ID);
        if (features.isEmpty()) {
            deselectMarkers();

            boolean didHandleEvent = false;

            // Every layer receives the click even after one has handled it; the pin layer gets it
            // only if none did.
            for (final MapboxLayer e : layers) {
                boolean result = e.onMapClick(point);

                if (result) {
                    didHandleEvent = true;
                }
            }

            if (!didHandleEvent && pinLayer != null) {
                pinLayer.onMapClick(point);
            }
        } else {
            // The tapped feature must have Point geometry, as featureLatLng casts it.
            Feature product = features.get(0);

            LatLng markerLocation = featureLatLng(product);
            PointF markerPixel = map.getProjection().toScreenLocation(markerLocation);

            for (final MapboxLayer e : layers) {
                e.onInfoWindowClick(product, pixel, markerPixel);

            }

            if (pinLayer != null) {
                pinLayer.onInfoWindowClick(product, pixel, markerPixel);
            }
        }

        if (weatherMapClickListener != null) {
            weatherMapClickListener.onWeatherMapClick(point);
        }

        // Returning false leaves the click available to other Mapbox click listeners.
        return false;
    }

    @Override
    public boolean onMapLongClick(LatLng point) {
        // The external listener is called before any layer sees the long click.
        if (weatherMapLongClickListener != null) {
            weatherMapLongClickListener.onWeatherMapLongClick(point);
        }

        boolean didHandleEvent = false;

        for (final MapboxLayer e : layers) {
            boolean result = e.onMapLongClick(point);

            if (result) {
                didHandleEvent = true;
            }
        }

        if (!didHandleEvent) {
            if (pinLayer != null) {
                pinLayer.onMapLongClick(point);
            }
        }

        return false;
    }

    private LatLng featureLatLng(Feature feature) {
        Point point = (Point) feature.geometry();
        return new LatLng(point.latitude(), point.longitude());
    }

    /**
     * Interface definition for a callback to be invoked when the user clicks on a weather map.
     */
    public interface OnWeatherMapClickListener {
        /**
         * Called when the user clicks on the weather map.
         */
        void onWeatherMapClick(LatLng latLng);
    }

    //endregion

    //region weather map longclick listener

    public void setOnWeatherMapLongClickListener(OnWeatherMapLongClickListener listener) {
        weatherMapLongClickListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when the user long-clicks on a weather map.
     */
    public interface OnWeatherMapLongClickListener {
        /**
         * Called when the user long-clicks on the weather map.
         */
        void onWeatherMapLongClick(LatLng latLng);
    }
    //endregion

    //region weather map product instances listener

    public interface OnWeatherMapProductInstancesListener {
        void onProductInstancesUpdate(MapboxLayer messageLayer, List<ProductInstance> productInstance);
    }
    //endregion

    //region on weather map load listener

    public interface OnWeatherMapLoadListener {
        void onMapLoaded(WeatherMapbox weatherMap);
    }

    //endregion

    //region point queries callback

    public interface PointQueriesCallback {
        /**
         * Called when point queries have been loaded.
         */
        void onPointQueriesLoaded(List<PointQuery> pointQueries);

        /**
         * Called when no point query data is available.
         */
        void onDataNotAvailable();
    }

    //endregion

    //region ui setting

    private void addHelperLayers(Style style) {
        // Creates three empty anchor layers, one per MapboxLayerType, that later layers are
        // stacked against by addLayer(Layer, MapboxLayerType, float).
        GeoJsonSource source = new GeoJsonSource("helper_source");

        final FillLayer fillLayer = new FillLayer("filledData", source.getId());
        final FillLayer lineLayer = new FillLayer("lineData", source.getId());
        final FillLayer pointLayer = new FillLayer("pointData", source.getId());

        Layer lakeLabel = style.getLayer("waterway-lakes");
        Layer waterOffset = style.getLayer("water-offset");

        if (lakeLabel != null) {
            // Filled data sits just below "waterway-lakes" when the style has it, otherwise at a
            // fixed index.
            style.addLayerBelow(fillLayer, "waterway-lakes");

        } else {
            style.addLayerAt(fillLayer, 17);
        }

        if (waterOffset != null) {
            // Moving "water-offset" below the filled-data anchor keeps it under weather fills.
            style.removeLayer(waterOffset);
            style.addLayerBelow(waterOffset, fillLayer.getId());
        }

        final Layer annotationLayer = style.getLayer("com.mapbox.annotations.points");

        if (annotationLayer != null) {
            // Both anchors go below the annotation layer so markers stay on top; the point anchor
            // is added second and so sits above the line anchor.
            style.addLayerBelow(lineLayer, annotationLayer.getId());
            style.addLayerBelow(pointLayer, annotationLayer.getId());
        } else {
            // Without an annotation layer the line anchor goes just under the topmost layer and
            // the point anchor directly above it.
            style.addLayerAt(lineLayer, style.getLayers().size() - 1);
            style.addLayerAbove(pointLayer, lineLayer.getId());
        }

        // Each stack starts with its anchor at weight 0, replacing any earlier lists.
        List<LayerEntry> filledDataEntries = new ArrayList<>();
        filledDataEntries.add(new LayerEntry(fillLayer, MapboxLayerType.FilledData, 0));

        List<LayerEntry> lineDataEntries = new ArrayList<>();
        lineDataEntries.add(new LayerEntry(lineLayer, MapboxLayerType.LineData, 0));

        List<LayerEntry> pointDataEntries = new ArrayList<>();
        pointDataEntries.add(new LayerEntry(pointLayer, MapboxLayerType.PointData, 0));

        layerEntriesByType.put(MapboxLayerType.FilledData, filledDataEntries);
        layerEntriesByType.put(MapboxLayerType.LineData, lineDataEntries);
        layerEntriesByType.put(MapboxLayerType.PointData, pointDataEntries);
    }

    /**
     * Returns the index of the first layer whose z-index is not below zIndex, so a new layer goes
     * before existing ones with an equal value. Example: z-indexes 1, 2, 2, 5 and a new 2 give
     * index 1.
     */
    private int indexForZIndex(float zIndex) {
        int i = 0;

        for (final Iterator<MapboxLayer> iterator = layers.iterator(); iterator.hasNext() && iterator.next().getZIndex() < zIndex; ) {
            i++;
        }

        return i;
    }

    private void addInfoWindowLayer(Style style) {
        GeoJsonSource iwSource = new GeoJsonSource(INFO_WINDOW_SOURCE_ID);
        style.addSource(iwSource);

        infoWindowSource = iwSource;

        // Only features with "selected" true are drawn; the icon image name comes from each
        // feature's "id" property, and a truthy LOCATION_PIN_FLAG switches the anchor and offset.
        SymbolLayer infoWindowLayer = new SymbolLayer(INFO_WINDOW_LAYER_ID, INFO_WINDOW_SOURCE_ID).withProperties(PropertyFactory.iconImage("{id}"),
                PropertyFactory.iconAnchor(Expression.switchCase(
                        Expression.toBool(Expression.get("LOCATION_PIN_FLAG")),
                        Expression.literal("bottom"),
                        Expression.literal("bottom-left"))),
                PropertyFactory.iconOffset(Expression.switchCase(
                        Expression.toBool(Expression.get("LOCATION_PIN_FLAG")),
                        Expression.literal(new Float[] {-5F, -30F}),
                        Expression.literal(new Float[] {-20F, -10F}))),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)).withFilter(Expression.eq(Expression.get("selected"), true));

        style.addLayer(infoWindowLayer);
    }

    //endregion

    @Override
    public List<Animation> getAnimations(AnimationController controller) {
        // Includes dependent animations, unlike hasAnimations.
        List<Animation> animations = new ArrayList<>();

        for (final MapboxLayer e : layers) {
            if (e instanceof MapboxAnimationLayer) {
                Animation animation = ((MapboxAnimationLayer) e).getAnimation();

                if (animation != null) {
                    animations.add(animation);
                }
            }
        }

        return animations;
    }

    @Override
    public void onAnimationPrepare(AnimationController controller) {
        
    }

    @Override
    public void onAnimationStart(AnimationController controller) {
        if (animationListener != null) {
            animationListener.onAnimationStart(this);
        }
    }

    @Override
    public void onAnimationStop(AnimationController controller) {
        if (animationListener != null) {
            animationListener.onAnimationStop(this);
        }
    }

    @Override
    public void onAnimationProgressChanged(AnimationController controller, Date date, int progress) {
        if (animationListener != null) {
            animationListener.onAnimationProgressChanged(this, date, progress);
        }
    }

    @Override
    public void onAnimationLoadingStart(AnimationController controller) {
        if (animationListener != null) {
            animationListener.onAnimationLoadingStart(this);
        }
    }

    @Override
    public void onAnimationLoadingProgressChanged(AnimationController controller, int progress, int total) {
        if (animationListener != null) {
            animationListener.onAnimationLoadingProgressChanged(this, progress, total);
        }
    }

    @Override
    public void onAnimationLoadingFinish(AnimationController controller) {
        if (animationListener != null) {
            animationListener.onAnimationLoadingFinish(this);
        }
    }

    private static Dispatcher createDispatcher() {
        Dispatcher dispatcher = new Dispatcher();

        // Raises the per-host request limit to 20 so many tiles from one host can load at once.
        dispatcher.setMaxRequestsPerHost(20);

        return dispatcher;
    }

    public boolean hasAnimations() {
        for (final MapboxLayer e : layers) {
            if (e instanceof MapboxAnimationLayer) {
                Animation animation = ((MapboxAnimationLayer) e).getAnimation();

                // A DependedAnimation alone does not count as something to play.
                if (animation != null && !(animation instanceof DependedAnimation)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void notifyCameraChanged() {
        Log.v("notifyCameraChanged");

        for (final MapboxLayer e : layers) {
            // Camera and projection are read again for each layer.
            e.onCameraChange(getCameraPosition(), getProjection());
        }
    }
}
