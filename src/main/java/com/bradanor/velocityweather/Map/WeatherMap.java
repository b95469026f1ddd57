package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.view.View;

import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.AnimationController;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerDataSource;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerListener;
import com.bradanor.velocityweather.Map.Animation.DependedAnimation;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bridges a GoogleMap and the weather layers: keeps the layers ordered by z-index, hands the map's
 * camera changes, clicks and info windows to them (a marker's to the layer that owns it), and plays
 * the animations of its animation layers with an {@link AnimationController}, reporting to an
 * {@link AnimationListener}. Must be created on the main thread.
 */
public class WeatherMap implements AnimationControllerDataSource, AnimationControllerListener {
    final GoogleMap map;
    private Context context;
    private AnimationController animationController;
    private AnimationListener animationListener;
    private final List<Layer> layers = new ArrayList<>();
    private final float layersOpacity = 1.0f;

    public WeatherMap(GoogleMap map, Context context) {
        this.map = Preconditions.checkNotNull(map, "map cannot be null");
        this.context = Preconditions.checkNotNull(context, "context cannot be null");
        animationController = new AnimationController(this, this);

        // Any camera settle ends a running animation first, then gives every layer the new camera.
        map.setOnCameraIdleListener(() -> {
            stopAnimation();
            notifyCameraChanged();
        });
        map.setOnMarkerClickListener(this::onMarkerClick);
        map.setOnInfoWindowClickListener(marker -> {
            Layer layer = ownerOf(marker);
            if (layer != null) layer.onInfoWindowClick(marker);
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                Layer layer = ownerOf(marker);
                return layer != null && layer.isUseInfoWindow() ? layer.getInfoWindow(WeatherMap.this.context, marker) : null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                Layer layer = ownerOf(marker);
                return layer != null && layer.isUseInfoWindow() ? layer.getInfoContents(WeatherMap.this.context, marker) : null;
            }
        });
        map.setOnMapClickListener(point -> {
            clearSelection(null);
            for (Layer layer : new ArrayList<>(layers)) layer.onMapClick(point);
        });
        map.setOnMapLongClickListener(point -> {
            for (Layer layer : new ArrayList<>(layers)) layer.onMapLongClick(point);
        });
    }

    /**
     * Interface definition for an animation listener.
     */
    public interface AnimationListener {
        void onAnimationLoadingStart(WeatherMap weatherMap);

        void onAnimationLoadingFinish(WeatherMap weatherMap);

        void onAnimationStart(WeatherMap weatherMap);

        void onAnimationStop(WeatherMap weatherMap);

        void onAnimationProgressChanged(WeatherMap weatherMap, Date date, int progress);

        void onAnimationLoadingProgressChanged(WeatherMap weatherMap, int progress, int total);
    }

    // region Layers

    /**
     * Creates a layer of the given class with its no-arg constructor, attaches it and puts it before
     * the first layer whose z-index is not below its own. Returns null when it cannot be created.
     */
    public <T extends Layer> T addLayer(Class<T> layerClass, LayerOptions layerOptions) {
        Preconditions.checkNotNull(layerClass, "layerClass cannot be null");
        Preconditions.checkNotNull(layerOptions, "layerOptions cannot be null");
        Log.v("addLayer - " + layerClass);

        stopAnimation();
        int index = 0;
        while (index < layers.size() && layers.get(index).getZIndex() < layerOptions.getZIndex()) {
            index++;
        }
        T layer;
        try {
            layer = layerClass.newInstance();
            layer.attach(context, this, layerOptions);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        layers.add(index, layer);
        return layer;
    }

    /**
     * Returns all layers whose class is exactly the given class.
     */
    @SuppressWarnings("unchecked")
    public <T extends Layer> List<T> getLayersByType(Class<T> layerClass) {
        List<T> list = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer.getClass() == layerClass) list.add((T) layer);
        }
        return list;
    }

    public <T extends Layer> void removeLayersByType(Class<T> layerClass) {
        stopAnimation();
        for (T layer : getLayersByType(layerClass)) {
            removeLayer(layer);
        }
    }

    private void removeLayer(Layer layer) {
        stopAnimation();
        layer.detach();
        layers.remove(layer);
    }

    float getLayersOpacity() {
        return layersOpacity;
    }

    private Layer ownerOf(Marker marker) {
        for (Layer layer : layers) {
            if (layer.ownsMarker(marker)) return layer;
        }
        return null;
    }

    private void clearSelection(Layer except) {
        for (Layer layer : new ArrayList<>(layers)) {
            if (layer != except) layer.clearSelection();
        }
    }

    /**
     * The owning layer selects the marker; unless it consumes the click, the map opens the info
     * window, which only layers that use info windows get.
     */
    private boolean onMarkerClick(Marker marker) {
        Layer layer = ownerOf(marker);
        clearSelection(layer);
        if (layer == null) return false;
        layer.clearSelection();
        return layer.selectMarker(marker) || !layer.isUseInfoWindow();
    }

    private void notifyCameraChanged() {
        for (Layer layer : new ArrayList<>(layers)) {
            layer.onCameraChange(getCameraPosition(), getProjection());
        }
    }

    // endregion

    // region Map

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    public void moveCamera(LatLng location, float zoom) {
        stopAnimation();
        if (location != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
    }

    public void animateCamera(LatLng location, float zoom) {
        stopAnimation();
        if (location != null) map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
    }

    public int getMapType() {
        return map.getMapType();
    }

    /**
     * @param type a GoogleMap map type, e.g. {@link GoogleMap#MAP_TYPE_NORMAL}.
     */
    public void setMapType(int type) {
        map.setMapType(type);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        map.setPadding(left, top, right, bottom);
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        map.getUiSettings().setScrollGesturesEnabled(enabled);
    }

    /**
     * Stops the animation, removes the layers and everything on the map, and lets go of the
     * listener and the context; the map cannot be used afterwards.
     */
    public void invalidate() {
        Log.v("invalidate");
        stopAnimation();
        for (Layer layer : new ArrayList<>(layers)) {
            removeLayer(layer);
        }
        map.clear();
        animationListener = null;
        context = null;
    }

    // endregion

    // region Animation

    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * @param step milliseconds between frames.
     */
    public void setAnimationStep(int step) {
        animationController.animationStep = step;
    }

    public void setAnimationProgress(int progress) {
        animationController.setAnimationProgress(progress);
    }

    /**
     * Starts the animation, or resumes a paused one. Returns false when no layer has an animation of
     * its own to play (dependent animations such as lightning only follow others).
     */
    public boolean startAnimation() {
        for (Animation animation : getAnimations(animationController)) {
            if (!(animation instanceof DependedAnimation)) {
                animationController.startAnimation();
                return true;
            }
        }
        return false;
    }

    public void stopAnimation() {
        animationController.stopAnimation();
    }

    public void pauseAnimation() {
        animationController.pauseAnimation();
    }

    @Override
    public List<Animation> getAnimations(AnimationController controller) {
        List<Animation> animations = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer instanceof AnimationLayer) {
                Animation animation = ((AnimationLayer) layer).getAnimation();
                if (animation != null) animations.add(animation);
            }
        }
        return animations;
    }

    @Override
    public void onAnimationPrepare(AnimationController controller) {
    }

    @Override
    public void onAnimationStart(AnimationController controller) {
        if (animationListener != null) animationListener.onAnimationStart(this);
    }

    @Override
    public void onAnimationStop(AnimationController controller) {
        if (animationListener != null) animationListener.onAnimationStop(this);
    }

    @Override
    public void onAnimationProgressChanged(AnimationController controller, Date date, int progress) {
        if (animationListener != null) animationListener.onAnimationProgressChanged(this, date, progress);
    }

    @Override
    public void onAnimationLoadingStart(AnimationController controller) {
        if (animationListener != null) animationListener.onAnimationLoadingStart(this);
    }

    @Override
    public void onAnimationLoadingProgressChanged(AnimationController controller, int progress, int total) {
        if (animationListener != null) animationListener.onAnimationLoadingProgressChanged(this, progress, total);
    }

    @Override
    public void onAnimationLoadingFinish(AnimationController controller) {
        if (animationListener != null) animationListener.onAnimationLoadingFinish(this);
    }

    // endregion
}
