package com.bradanor.velocityweather.Map.Layers.ShearMarkers;

import com.bradanor.velocityweather.Core.Models.ShearMarker;
import com.bradanor.velocityweather.Core.Models.ShearMarkerArray;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layer for displaying shear markers.
 */

public class ShearMarkersLayer extends Layer implements ShearLayerContract.LoadShearMarkersCallback {

    private ShearMarkersLayer.OnShearMarkerClickListener clickListener;
    private int zoomLevel;
    private ShearMarkersLoader loader;

    /**
     * Marker to data lookup used for clicks and icon swaps; cleared whenever a new set is loaded.
     */
    private Map<Marker, ShearMarker> shearMarkers = new HashMap<>();

    private void addShearMarkers(List<ShearMarker> shear) {
        CameraPosition cameraPosition = getCameraPosition();
        // Store the zoom bucket the icons were built for, so onCameraChange only rebuilds icons
        // when the bucket changes.
        zoomLevel = ShearMarkerIcons.getZoomLevel(getScale(), cameraPosition.zoom);
        BitmapDescriptor icon = ShearMarkerIcons.getIcon(getContext(), cameraPosition.zoom);
        BitmapDescriptor tilt2icon = ShearMarkerIcons.getTiltIcon(getContext(), cameraPosition.zoom);

        // Markers with tilt above 2 get the tilt icon; all others get the plain icon.
        for (ShearMarker shearMarker : shear) {
            // Do not show marker if location unknown or icons not found
            if (shearMarker.coordinate == null || (shearMarker.tilt > 2 ? tilt2icon : icon) == null)
                continue;

            // Anchor at the centre so the icon is centred on the coordinate, not pinned by its
            // bottom edge.
            Marker marker = addMarker(new MarkerOptions()
                    .position(shearMarker.coordinate)
                    .icon(shearMarker.tilt > 2 ? tilt2icon : icon)
                    .anchor(0.5f, 0.5f)
                    .zIndex(getZIndex()));

            this.shearMarkers.put(marker, shearMarker);

        }
    }

    /**
     * Remove each marker from the map before clearing the map, or they would stay drawn with no
     * entry left to find them.
     */
    private void clearShearMarkers() {
        for (Marker marker : this.shearMarkers.keySet()) {
            removeMarker(marker);
        }
        this.shearMarkers.clear();
    }

    /**
     * Call back for camera change. Override to adjust any settings based on the new camera position.
     *
     * @param position The new camera position.
     */
    @Override
    protected void onCameraChange(CameraPosition position, Projection projection) {
        // check zoom to see if its time to update the icons
        if (ShearMarkerIcons.getZoomLevel(getScale(), position.zoom) != this.zoomLevel) {
            // Only a change of bucket triggers this, so small zoom moves within one bucket reuse
            // the icons already set.
            this.zoomLevel = ShearMarkerIcons.getZoomLevel(getScale(), position.zoom);
            BitmapDescriptor icon = ShearMarkerIcons.getIcon(getContext(), position.zoom);
            BitmapDescriptor tilt2icon = ShearMarkerIcons.getTiltIcon(getContext(), position.zoom);
            for (Map.Entry<Marker, ShearMarker> entry : shearMarkers.entrySet()) {
                // Same tilt rule as addShearMarkers: tilt above 2 uses the tilt icon.
                entry.getKey().setIcon((entry.getValue().tilt > 2 ? tilt2icon : icon));
            }
        }
    }

    /**
     * Create this layer. Set initial preferences, and set starting parameters.
     * This is called when the layer is added and only once during the layer cycle.
     *
     * @param layerOptions this layer's options
     */
    @Override
    protected void onCreate(LayerOptions layerOptions) {
        Preconditions.checkInstanceOf(layerOptions, ShearMarkersLayerOptions.class);
        // create loader, go fetch data which will call methods (onShearsLoaded || onDataNotAvailable)
        this.loader = new ShearMarkersLoader();
        // The first load starts here; results arrive on onShearsLoaded or onDataNotAvailable.
        this.loader.getShearMarkers(this);
    }

    /**
     * Destroy: allows you to perform cleanup when the layer is being closed and removed
     */
    @Override
    protected void onDestroy() {
        // Cancel first so a pending response does not add markers after the layer is torn down.
        this.loader.cancel();
        this.loader = null;
        clearShearMarkers();
        this.clickListener = null;
    }

    /**
     * Refresh the layer. This is where you do things like pulling an updated frame animation,
     * or updated data.
     */
    @Override
    protected void onRefresh() {
        // Reuses the loader; each call replaces the loader's tracked request.
        this.loader.getShearMarkers(this);
    }

    /**
     * Handle marker select event.
     *
     * @param marker The marker that was clicked
     * @return Return true to consume this event, false otherwise.
     */
    @Override
    protected boolean onSelectMarker(Marker marker) {
        // May be null for a marker this layer did not create; the listener receives it as is.
        ShearMarker sm = shearMarkers.get(marker);

        if (isUseInfoWindow()) {
            marker.showInfoWindow();
        }

        if (this.clickListener != null) {
            this.clickListener.onClick(sm);
        }

        // Always consumes the click, so the map's default marker handling does not run.
        return true;
    }

    /**
     * Called when shear data was loaded
     *
     * @param shearMarkers List<ShearMarker> shear markers
     */
    @Override
    public void onShearsLoaded(ShearMarkerArray shearMarkers) {
        // Replace rather than merge: old markers go before the new set is drawn.
        clearShearMarkers();
        addShearMarkers(shearMarkers);
    }

    /**
     * Handle case where there was en error or data is empty.
     */
    @Override
    public void onDataNotAvailable() {

    }

    /**
     * Set a shear marker selection listener. This listener allows you to handle
     * custom actions with shear marker data.
     *
     * @param listener The listener to set
     */
    public void setOnShearMarkerClickListener(ShearMarkersLayer.OnShearMarkerClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Define a listener to handle selection of markers.
     * This is optional, and an alternative to handling the map onMarkerClick listener.
     */
    public interface OnShearMarkerClickListener {
        /**
         * Handle marker clicks.
         *
         * @param shearMarker The shear marker for the selected marker
         */
        void onClick(ShearMarker shearMarker);
    }
}
