package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.content.Context;
import android.view.View;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * <p>SpaghettiPlotLayer class loads spaghetti plots using {@link SpaghettiPlotsLoader} and draws them on the map.</p>
 */
public final class SpaghettiPlotLayer extends Layer implements SpaghettiPlotsContract.LoadSpaghettiPlotsCallback, SpaghettiPlotsPresenter.OnSpaghettiPlotClickListener {

	private OnSpaghettiPlotClickListener clickListener;
	private OnSpaghettiPlotInfoWindowClickListener infoWindowClickListener;
	private SpaghettiPlotsContract.InfoWindowAdapter infoWindowAdapter;
	private SpaghettiPlotsPresenter presenter;
	private SpaghettiPlotsContract.Loader loader;

	@Override
	protected View getInfoContents(Context context, Marker marker) {
		// The point comes from the marker tag, so markers without a tag yield null for the
		// adapter.
		final SpaghettiPlotPoint point = presenter.getSpaghettiPlotPoint(marker);
		return infoWindowAdapter.getInfoContents(point);
	}

	@Override
	protected View getInfoWindow(Context context, Marker marker) {
		final SpaghettiPlotPoint point = presenter.getSpaghettiPlotPoint(marker);
		return infoWindowAdapter.getInfoWindow(point);
	}

	@Override
	protected void onCameraChange(CameraPosition position, Projection projection) {
		super.onCameraChange(position, projection);
		// Every camera move clears and redraws all plots, which also drops any selection state.
		presenter.onCameraChange(projection.getVisibleRegion());
	}

	@Override
	protected void onCreate(LayerOptions options) {
		final SpaghettiPlotLayerOptions layerOptions = Preconditions.checkInstanceOf(options, SpaghettiPlotLayerOptions.class);
		// The layer z-index becomes the base z-index of every polyline and marker.
		presenter = new SpaghettiPlotsPresenter(getContext(), this, getZIndex(), layerOptions.isDrawOnlyVisiblePolygons());
		presenter.setOnClickListener(this);
		loader = new SpaghettiPlotsLoader(options.getMaxAge());
		// The request starts before infoWindowAdapter is assigned, so a synchronous loader must
		// not trigger info windows at this point.
		loader.getSpaghettiPlots(this);
		infoWindowAdapter = new SpaghettiPlotInfoWindowAdapter(getContext());
	}

	@Override
	public void onDataNotAvailable() {
        // A failed load clears what is drawn but leaves the presenter's stored plot list, so the
        // next camera change draws those plots again.
        presenter.removeSpaghettiPlots();
	}

	@Override
	protected void onDeselectMarker(Marker marker) {
		presenter.onDeselectMarker(marker);
	}

	@Override
	protected void onDestroy() {
		// Cancel first so a late response cannot reach a presenter that is about to become null.
		loader.cancel();
		loader = null;
		// Detach the listener before removing shapes so teardown cannot raise click callbacks.
		presenter.setOnClickListener(null);
		presenter.removeSpaghettiPlots();
		presenter = null;

        infoWindowClickListener = null;
        clickListener = null;
	}

	@Override
	protected void onInfoWindowClick(Marker marker) {
		final SpaghettiPlotPoint point = presenter.getSpaghettiPlotPoint(marker);
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(point);
		}
	}

	@Override
	protected boolean onSelectMarker(Marker marker) {
        presenter.onSelectMarker(marker);
		if (isUseInfoWindow()) {
			marker.showInfoWindow();
		}
        // Returning true marks the click as consumed by this layer.
        return true;
	}

	@Override
	public void onSpaghettiPlotClick(SpaghettiPlot spaghettiPlot, SpaghettiPlotModel model, SpaghettiPlotPoint point) {
		if (clickListener != null){
			clickListener.onClick(spaghettiPlot, model, point);
		}
	}

	@Override
	public void onSpaghettiPlotsLoaded(List<SpaghettiPlot> spaghettiPlots) {
		// A null list is rejected here rather than treated as empty.
		Preconditions.checkNotNull(spaghettiPlots, "spaghettiPlots cannot be null");
		presenter.presentSpaghettiPlots(spaghettiPlots);
	}

	/**
	 * Set the Spaghetti Plot info window adapter
	 *
	 * @param adapter - the {@link SpaghettiPlotsContract.InfoWindowAdapter} object.
	 */
	public void setInfoWindowAdapter(SpaghettiPlotsContract.InfoWindowAdapter adapter) {
		Preconditions.checkNotNull(adapter, "infoWindowAdapter cannot be null");
		infoWindowAdapter = adapter;
	}

	/**
	 * Sets a listener for callbacks when a {@link SpaghettiPlotPoint} is clicked.
	 *
	 * @param listener - the {@link OnSpaghettiPlotClickListener} object.
	 */
	public void setOnSpaghettiPlotClickListener(OnSpaghettiPlotClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Sets a listener for callbacks when a spaghetti plot info window is clicked.
	 *
	 * @param listener - the {@link OnSpaghettiPlotInfoWindowClickListener} object.
	 */
	public void setOnSpaghettiPlotInfoWindowClickListener(OnSpaghettiPlotInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}


	/**
	 * To listen to user clicks on the spaghetti plot point.
	 */
	public interface OnSpaghettiPlotClickListener {
		void onClick(SpaghettiPlot spaghettiPlot, SpaghettiPlotModel model, SpaghettiPlotPoint point);
	}

	/**
	 * To listen to user clicks on the spaghetti plot point info window.
	 */
	public interface OnSpaghettiPlotInfoWindowClickListener {
		void onInfoWindowClick(SpaghettiPlotPoint point);
	}
}
