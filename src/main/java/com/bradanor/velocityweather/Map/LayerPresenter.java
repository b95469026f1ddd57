/*
 * Adds shapes, overlays and markers to a GoogleMap and tracks at most one selected marker.
 * selectMarker records the marker and returns what the onSelectMarker hook returns, and
 * deselectMarker passes the previous marker to onDeselectMarker before clearing it. removeMarker
 * deselects first when the marker being removed is the selected one. The hooks and
 * isContainsMarker return defaults for subclasses to override.
 */
package com.bradanor.velocityweather.Map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public class LayerPresenter {
    private GoogleMap map;
    private Marker selectedMarker = null;

    public LayerPresenter(GoogleMap map) {
        this.map = map;
    }

    protected boolean isMarkerSelected(Marker marker) {
        Marker selectedMarker = getSelectedMarker();
        // False when nothing is selected; otherwise markers are compared with equals.
        return selectedMarker != null && selectedMarker.equals(marker);
    }

    protected void deselectMarker() {
        // The hook receives the previous selection, which is null when nothing was selected.
        onDeselectMarker(selectedMarker);
        selectedMarker = null;
    }

    protected Marker getSelectedMarker() {
        return selectedMarker;
    }

    protected boolean hasSelectedMarker() {
        return selectedMarker != null;
    }

    protected boolean selectMarker(Marker marker) {
        // The marker is recorded even when the hook returns false, and an earlier selection is
        // replaced without calling onDeselectMarker.
        selectedMarker = marker;
        return onSelectMarker(marker);
    }

    protected boolean isContainsMarker(Marker marker) {
        return false;
    }
    protected boolean onSelectMarker(Marker marker) {
        return false;
    }
    protected void onDeselectMarker(Marker marker) {
    }

    public void removeMarker(Marker marker) {
        // Deselecting before removal keeps selectedMarker from pointing at a removed marker and
        // lets onDeselectMarker see it while it is still on the map.
        if (isMarkerSelected(marker))
            deselectMarker();

        marker.remove();
    }

    public Circle addCircle(CircleOptions options) {
        return map.addCircle(options);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return map.addGroundOverlay(options);
    }

    public Marker addMarker(MarkerOptions options) {
        return map.addMarker(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return map.addPolygon(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return map.addPolyline(options);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return map.addTileOverlay(options);
    }

}
