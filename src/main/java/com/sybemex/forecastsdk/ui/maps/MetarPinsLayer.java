package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class MetarPinsLayer extends Layer {
    /**
     * The list of markers in the map.
     */
    private Map<Marker, Bitmap> markers = new HashMap<>();


    /**
     * The MetarPinsLayerListener listening to This MetarPinsLayer objects.
     * <p>
     * Note: The same listener is used for all the events in this layer.
     */
    private MetarPinsLayerListener listener = null;

    /**
     * The parent mapFragment where this layer lives.
     */
    private AdvancedMapFragment mapFragment;

    /**
     * This method is used to specify the mapFragment where this layer lives.
     *
     * @param mapFragment the map fragment where this layer lives.
     */
    public void setMapFragment(AdvancedMapFragment mapFragment) { this.mapFragment = mapFragment; }

    /**
     * This method is used to get the MetarPinsLayerListener of this map.
     *
     * @return the map {@link MetarPinsLayerListener}
     */
    public MetarPinsLayerListener getListener() {
        return this.listener;
    }

    /**
     * This method is used to set the MetarPinsLayerListener to This Map, which will be notified when the following events occur.
     * <p/>
     * <ul>
     * <li>Clicking into the layer.</li>
     * <li>Long Clicking into the layer.</li>
     * <li>Clicking into a marker.</li>
     * <li>Clicking into a marker info window.</li>
     * </ul>
     *
     * @param listener The {@link MetarPinsLayerListener} to be notified whe the events occur.
     */
    public void setListener(MetarPinsLayerListener listener) {
        this.listener = listener;
    }

    /**
     * This method is used to add a map marker to the map, and the map controller will take care of managing this marker.
     *
     * @param latLng The latitude and longitude of the marker.
     */
    public Marker addMarker(LatLng latLng, Bitmap mBitmap) {
        // Markers are drawn at this layer's z-index and can be dragged. The info window is
        // anchored slightly left of centre at the top of the icon.
        Marker marker = addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(mBitmap)).draggable(true).visible(true).infoWindowAnchor(0.35f, 0.0f).zIndex(getZIndex()));
        markers.put(marker, mBitmap);
        return marker;
    }

    /**
     * This method is used to remove a specific market.
     *
     * @param marker the marker that has to be removed from the map.
     */
    public void removeMarker(Marker marker) {
        // Markers that belong to other layers are ignored.
        if (markers.keySet().contains(marker)) {
            markers.remove(marker);
            marker.remove();
        }
    }

    @Override
    protected void onCreate(LayerOptions layerOptions) {

    }

    @Override
    protected void onDestroy() {
        // Removes the markers from the map but does not clear the map of entries held here.
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
    }

    @Override
    protected void onMapClick(LatLng latLng) {
        if (listener != null) {
            listener.metarPinsLayerOnMapClick(latLng);
        }
    }

    @Override
    protected void onMapLongClick(LatLng latLng) {
        if (listener != null) {
            listener.metarPinsLayerOnMapLongClick(latLng);
        }
    }

    @Override
    public boolean onSelectMarker(Marker marker) {
        if (this.listener != null) {
            if (this.markers.keySet().contains(marker)) {
                this.listener.metarPinsLayerOnMarkerClick(marker);
            }
            // Returns true whether or not the marker is one of this layer's own, or a listener is
            // set.
            return true;
        }
        return true;
    }

    /**
     * This method is used to hide any currently open info windows.
     */
    public void hideAllInfoWindows() {
        for (Marker marker : markers.keySet()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (listener != null) {
            if (markers.keySet().contains(marker)) {
                listener.metarPinsLayerOnInfoWindowClick(marker);
            }
        }
    }

    @Override
    public View getInfoWindow(Context context, Marker marker) {
        if (this.markers.keySet().contains(marker)) {
            // Needs mapFragment to have been set through setMapFragment before any of this layer's
            // info windows are shown.
            MyInfoWindow window = new MyInfoWindow(context, mapFragment.getActivity(), mapFragment);
            window.setBackgroundColor(Color.BLACK);
            window.getInfoWindow(marker);
            return window;
        }
        return null;
    }
}
