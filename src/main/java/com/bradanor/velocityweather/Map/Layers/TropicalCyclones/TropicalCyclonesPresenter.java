/*
 * Draws a list of tropical cyclones by giving each one its own TropicalCyclonePresenter on a
 * shared layer and z-index. presentTropicalCyclones stores the list and redraws; each redraw,
 * including the one on every camera change, removes all per-cyclone presenters and builds new
 * ones, optionally only for cyclones whose bounds intersect the visible region. Marker selection
 * is passed to every presenter, and a point click comes back here through
 * onTropicalCyclonePointClick to be reported with its cyclone.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import android.content.Context;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class TropicalCyclonesPresenter implements TropicalCyclonesContract.Presenter, TropicalCyclonePresenter.OnTropicalCyclonePointClickListener {

    public interface OnTropicalCycloneClickListener {
        void OnTropicalCycloneClick(TropicalCyclone cyclone, TropicalCyclonePoint point);
    }

    private List<TropicalCyclonePresenter> presenters = new ArrayList<>();
    private float zIndex = 0;
    private Layer layer;
    private List<TropicalCyclone> cyclones = new ArrayList<>();
    private OnTropicalCycloneClickListener clickListener;
    /**
     * When true, redraws skip cyclones whose bounds do not intersect the map's visible region.
     */
    private boolean showOnlyVisible = false;
    private Context context;

    public TropicalCyclonesPresenter(Context context, Layer layer, float zIndex, boolean showOnlyVisible) {
        this.context = context;
        this.layer = layer;
        this.zIndex = zIndex;
        this.showOnlyVisible = showOnlyVisible;
    }

    /**
     * Only cyclones currently drawn are searched, so a cyclone left out by the bounds filter
     * yields null, as does a point found in no cyclone.
     */
    public TropicalCyclone getTropicalCyclone(TropicalCyclonePoint point) {
        for (TropicalCyclonePresenter presenter : presenters) {
            if (presenter.getTropicalCyclone().containsPoint(point)) {
                return presenter.getTropicalCyclone();
            }
        }
        return null;
    }

    /**
     * Expects a marker created by this layer, whose tag was set to its point.
     */
    public TropicalCyclonePoint getTropicalCyclonePoint(Marker marker) {
        return (TropicalCyclonePoint) marker.getTag();
    }

    @Override
    public void onTropicalCyclonePointClick(TropicalCyclonePresenter presenter, TropicalCyclonePoint point) {
        if (clickListener != null) {
            clickListener.OnTropicalCycloneClick(presenter.getTropicalCyclone(), point);
        }
    }

    protected void onSelectMarker(Marker marker) {
        for (TropicalCyclonePresenter presenter : presenters) {
            presenter.onSelectMarker(marker);
        }
    }

    protected void onDeselectMarker(Marker marker) {
        for (TropicalCyclonePresenter presenter : presenters) {
            presenter.onDeselectMarker(marker);
        }
    }

    /**
     * The region argument is not used; refreshCyclones reads the bounds from the layer. A full
     * redraw happens on every camera change even when showOnlyVisible is false.
     */
    protected void onCameraChange(VisibleRegion visibleRegion) {
        refreshCyclones();
    }

    /**
     * Removal comes first so markers and lines from the previous draw do not pile up on the layer.
     */
    private void refreshCyclones() {
        removeTropicalCyclones();
        if (showOnlyVisible) {
            LatLngBounds mapBounds = layer.getVisibleRegionBounds();
            addCyclonesInBounds(this.cyclones, mapBounds);
        } else {
            addCyclones(this.cyclones);
        }
    }

    @Override
    public void presentTropicalCyclones(List<TropicalCyclone> tropicalCyclones) {
        // The list kept here is what later camera changes redraw from.
        this.cyclones = Preconditions.checkNotNull(tropicalCyclones, "tropicalCyclones cannot be null");
        refreshCyclones();
    }

    @Override
    public void removeTropicalCyclones() {
        for (TropicalCyclonePresenter presenter : presenters) {
            // Detaching the listener before removal keeps a discarded presenter from forwarding
            // clicks here.
            presenter.setOnTropicalCyclonePointClickListener(null);
            presenter.removeCyclone();
        }
        presenters.clear();
    }

    public void setOnTropicalCycloneClickListener(OnTropicalCycloneClickListener listener) {
        clickListener = listener;
    }

    private void addCyclonesInBounds(List<TropicalCyclone> tropicalCyclones, LatLngBounds mapBounds) {
        Preconditions.checkNotNull(tropicalCyclones, "tropicalCyclones cannot be null");

        for (TropicalCyclone cyclone : tropicalCyclones) {
            //draw only items which coordinates are in the camera bounds
            if (MapHelper.intersects(mapBounds, cyclone.bounds)) {
                addCyclone(cyclone);
            }
        }
    }

    private void addCyclones(List<TropicalCyclone> tropicalCyclones) {
        Preconditions.checkNotNull(tropicalCyclones, "tropicalCyclones cannot be null");

        for (TropicalCyclone cyclone : tropicalCyclones) {
            addCyclone(cyclone);
        }
    }

    private void addCyclone(TropicalCyclone cyclone) {
        // Each cyclone gets a fresh presenter, which is recorded after drawing so
        // removeTropicalCyclones can clear it.
        TropicalCyclonePresenter cyclonePresenter = new TropicalCyclonePresenter(this.context, layer, zIndex);
        cyclonePresenter.setOnTropicalCyclonePointClickListener(this);
        cyclonePresenter.presentCyclone(cyclone);
        presenters.add(cyclonePresenter);
    }

}
