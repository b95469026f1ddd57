/*
 * Map layer that shows storm vectors, filters them by type and reacts to marker taps. onCreate
 * reads the options, builds the presenter that owns the layer's map overlays, and starts a load
 * through the subclass's loader; results arrive in onStormVectorsLoaded and go to the presenter.
 * Selecting a vector marker highlights it, asks the loader for cities under the vector's fan and
 * shows its info window, and the cities come back through onCitiesLoaded. onDestroy cancels and
 * drops the loader and clears the presenter's overlays.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import android.content.Context;
import android.view.View;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public abstract class StormVectorsLayer extends Layer implements StormVectorsLayerContract.LoadStormVectorsCallback, StormVectorsLayerContract.LoadCitiesCallback {
  private StormVectorsLayerContract.Loader loader;
  private StormVectorsPresenter presenter;
  private StormVectorsLayerContract.InfoWindowAdapter infoWindowAdapter;
  private OnStormVectorClickListener clickListener;
  private OnStormVectorInfowWindowClickListener infoWindowClickListener;

  /**
   * Type names copied from the options; only vectors whose type is in this list are drawn.
   */
  private List<String> displayTypes;
  private String nexradSite;

  @Override
  public void onStormVectorsLoaded(List<StormVector> vectors) {
    // The loader is cleared on destroy; a load that finishes after that is dropped.
    if (loader == null) return;
    addVectors(vectors);
  }

  @Override
  public void onDataNotAvailable() {
    //Nothing to do here.
  }

  @Override
  protected void onCreate(LayerOptions options) {
    // Throws unless the options are storm-vector options; a null site makes
    // BaronStormVectorsLoader use its siteless request.
    StormVectorsLayerOptions vectorOptions = Preconditions.checkInstanceOf(options, StormVectorsLayerOptions.class);
    displayTypes = vectorOptions.displayTypes;
    nexradSite = vectorOptions.nexradSite;

    // The presenter draws through this layer, so its overlays belong to the layer and use the
    // layer's z-index.
    presenter = new StormVectorsPresenter(getContext(), this, getZIndex());

    loader = getLoader();
    loader.getStormVectors(nexradSite, this);

    infoWindowAdapter = new StormVectorsInfoWindowAdapter(getContext());
  }

  public abstract StormVectorsLayerContract.Loader getLoader();

  @Override
  protected void onDestroy() {
    loader.cancel();
    loader = null;

    presenter.clear();

    infoWindowAdapter = null;
    clickListener = null;
  }

  private void addVectors(List<StormVector> vectors) {
    for (StormVector vector : vectors) {
      // List.contains uses exact string equality, so "Hail" does not admit a vector of type
      // "Severe Hail".
      if (displayTypes.contains(vector.type)) {
        presenter.addVector(vector);
      }
    }
  }

  public void setInfoWindowAdapter(StormVectorsLayerContract.InfoWindowAdapter adapter) {
    Preconditions.checkNotNull(adapter, "infoWindowAdapter cannot be null");
    infoWindowAdapter = adapter;
  }

  @Override
  protected boolean onSelectMarker(Marker marker) {
    // Cancels any pending city lookup so that a response for a previously tapped vector is dropped
    // instead of drawn.
    loader.cancel();
    StormVector vector = presenter.getVector(marker);
    // City markers of the layer have no vector.
    if (vector == null) return true;
    presenter.onSelectMarker(marker);

    // Vectors without a fan get no city lookup and no fan overlays.
    if (vector.fan != null) {
      loader.requestCities(vector, this);
    }

    if (isUseInfoWindow()) {
      marker.showInfoWindow();
    }

    if (clickListener != null) {
      clickListener.onClick(vector);
    }

    return true;
  }

  @Override
  protected void onDeselectMarker(Marker marker) {
    if (presenter.getVector(marker) != null) presenter.onDeselectMarker(marker);
  }

  @Override
  protected View getInfoContents(Context context, Marker marker) {
    StormVector vector = presenter.getVector(marker);
    // For a marker that is not a vector marker, the vector is null and the adapter receives null.
    return infoWindowAdapter.getInfoContents(vector);
  }

  @Override
  protected View getInfoWindow(Context context, Marker marker) {
    StormVector vector = presenter.getVector(marker);
    return infoWindowAdapter.getInfoWindow(vector);
  }

  @Override
  protected void onInfoWindowClick(Marker marker) {
    StormVector vector = presenter.getVector(marker);

    if (infoWindowClickListener != null) {
      infoWindowClickListener.onInfoWindowClick(vector);
    }
  }

  @Override
  public void onCitiesLoaded(StormVector vector, List<Placemark> placemarks) {
    // Only cities above the presenter's rank cutoff get markers, but the listener still receives
    // the full list.
    presenter.addCities(placemarks);

    if (clickListener != null) {
      clickListener.onReceivedPlacemarks(vector, placemarks);
    }
  }

  public void setOnStormVectorClickListener(OnStormVectorClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setOnStormVectorInfowWindowClickListener(OnStormVectorInfowWindowClickListener infowWindowClickListener) {
    this.infoWindowClickListener = infowWindowClickListener;
  }

  public interface OnStormVectorClickListener {
    void onClick(StormVector vector);
    void onReceivedPlacemarks(StormVector vector, List<Placemark> placemarks);
  }

  public interface OnStormVectorInfowWindowClickListener {
    void onInfoWindowClick(StormVector vector);
  }
}
