/*
 * Shows tropical cyclones as a map layer. onCreate wires up a presenter that draws them, a loader
 * whose callbacks hand the loaded list to that presenter, and a default info window adapter.
 * Marker events from the base Layer are resolved through the presenter to a cyclone and a point
 * before they reach the adapter or the external listeners, and the presenter's own click reports
 * are forwarded outward. Only onCreate sets up the presenter and loader, and onDestroy cancels
 * loading and drops them; the other callbacks dereference the presenter, so they belong between
 * those two calls.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import android.content.Context;
import android.view.View;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public final class TropicalCycloneLayer extends Layer
        implements TropicalCyclonesContract.LoadTropicalCyclonesCallback,
        TropicalCyclonesPresenter.OnTropicalCycloneClickListener
{
    private TropicalCyclonesLoader loader;
    private TropicalCyclonesContract.InfoWindowAdapter infoWindowAdapter;
    private TropicalCyclonesPresenter presenter;
    private OnTropicalCycloneClickListener clickListener;

    private OnTropicalCycloneInfoWindowClickListener infoWindowClickListener;

    public TropicalCycloneLayer() { }

    /**
     * Called by the presenter, which registers this layer as its listener in onCreate; the call is
     * forwarded only when an outside listener is set.
     */
    @Override
    public void OnTropicalCycloneClick(TropicalCyclone tropicalCyclone, TropicalCyclonePoint tropicalCyclonePoint) {
        if (clickListener != null) {
            clickListener.OnTropicalCycloneClick(tropicalCyclone, tropicalCyclonePoint);
        }
    }

    /**
     * The marker maps to a point and the point to its cyclone; if either lookup fails, null is
     * returned and the adapter is not consulted.
     */
    @Override
    protected View getInfoContents(Context context, Marker marker) {
        TropicalCyclonePoint point = presenter.getTropicalCyclonePoint(marker);
        TropicalCyclone cyclone = presenter.getTropicalCyclone(point);

        if (cyclone == null || point == null) {
            return null;
        }

        return infoWindowAdapter.getInfoContents(cyclone, point);
    }

    @Override
    protected View getInfoWindow(Context context, Marker marker) {
        TropicalCyclonePoint point = presenter.getTropicalCyclonePoint(marker);
        TropicalCyclone cyclone = presenter.getTropicalCyclone(point);

        if (cyclone == null || point == null) {
            return null;
        }

        return infoWindowAdapter.getInfoWindow(cyclone, point);
    }

    /**
     * The base class handles the camera change first, then the presenter receives the new visible
     * region. The presenter also holds the draw-only-visible-polygons option from onCreate.
     */
    @Override
    protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
        super.onCameraChange(cameraPosition, projection);
        presenter.onCameraChange(projection.getVisibleRegion());
    }

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        TropicalCycloneLayerOptions options = Preconditions.checkInstanceOf(layerOptions, TropicalCycloneLayerOptions.class);
        // checkInstanceOf requires the options to be TropicalCycloneLayerOptions. The presenter is
        // created before loading starts, because onTropicalCyclonesLoaded and onDataNotAvailable
        // dereference it.
        presenter = new TropicalCyclonesPresenter(getContext(), this, getZIndex(), options.isDrawOnlyVisiblePolygons());
        presenter.setOnTropicalCycloneClickListener(this);

        // The loader is given the options' maximum age, and this layer receives its results as the
        // callback.
        loader = new TropicalCyclonesLoader(layerOptions.getMaxAge());
        loader.getTropicalCyclones(this);

        // This default replaces any adapter given to setInfoWindowAdapter before onCreate ran.
        infoWindowAdapter = new TropicalCycloneInfoWindowAdapter(getContext());
    }

    /**
     * When no data is available, any cyclones already drawn are removed.
     */
    @Override
    public void onDataNotAvailable() {
        presenter.removeTropicalCyclones();
    }

    @Override
    protected void onDeselectMarker(Marker marker) {
        presenter.onDeselectMarker(marker);
    }

    @Override
    protected void onDestroy() {
        // Loading is cancelled before the presenter is cleared and nulled, and the presenter's
        // listener reference to this layer is dropped.
        loader.cancel();
        loader = null;
        presenter.setOnTropicalCycloneClickListener(null);
        presenter.removeTropicalCyclones();
        presenter = null;
        clickListener = null;
        infoWindowClickListener = null;
    }

    @Override
    protected void onInfoWindowClick(Marker marker) {
        TropicalCyclonePoint point = presenter.getTropicalCyclonePoint(marker);
        TropicalCyclone cyclone = presenter.getTropicalCyclone(point);

        if (infoWindowClickListener != null && cyclone != null && point != null) {
            infoWindowClickListener.onInfoWindowClick(cyclone, point);
        }
    }

    /**
     * Returns true whether or not an info window is shown; the window appears only when
     * isUseInfoWindow() is set.
     */
    @Override
    protected boolean onSelectMarker(Marker marker) {
        presenter.onSelectMarker(marker);

        if (isUseInfoWindow()) {
            marker.showInfoWindow();
        }

        return true;
    }

    @Override
    public void onTropicalCyclonesLoaded(List<TropicalCyclone> tropicalCyclones) {
        // A null list is rejected rather than treated as empty.
        Preconditions.checkNotNull(tropicalCyclones, "tropicalCyclones cannot be null");
        presenter.presentTropicalCyclones(tropicalCyclones);
    }

    /**
     * Null is rejected, so the adapter can only be replaced, never removed.
     */
    public void setInfoWindowAdapter(TropicalCyclonesContract.InfoWindowAdapter adapter) {
        Preconditions.checkNotNull(adapter, "infoWindowAdapter cannot be null");
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnTropicalCycloneInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void setOnTropicalCycloneClickListener(OnTropicalCycloneClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnTropicalCycloneClickListener {
        void OnTropicalCycloneClick(TropicalCyclone tropicalCyclone, TropicalCyclonePoint tropicalCyclonePoint);
    }

    public interface OnTropicalCycloneInfoWindowClickListener {
        void onInfoWindowClick(TropicalCyclone tropicalCyclone, TropicalCyclonePoint tropicalCyclonePoint);
    }
}
