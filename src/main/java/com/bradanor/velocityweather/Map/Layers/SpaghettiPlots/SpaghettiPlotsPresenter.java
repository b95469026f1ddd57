package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.content.Context;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last loaded plots and rebuilds their drawings whenever they change or the camera
 * moves.
 */
public class SpaghettiPlotsPresenter implements SpaghettiPlotsContract.Presenter, SpaghettiPlotPresenter.OnSpaghettiPlotModelClickListener {

	private List<SpaghettiPlot> plots = new ArrayList<>();

	private Context context;
	private Layer layer;
	private OnSpaghettiPlotClickListener clickListener;

	private float zIndex = 0;

	private List<SpaghettiPlotPresenter> presenters = new ArrayList<>();
	private boolean drawOnlyVisiblePolygons;

    /**
	 * <p>Creates a new instance of SpaghettiPlotsPresenter.</p>
	 */
	public SpaghettiPlotsPresenter(Context context, Layer layer, float zIndex, boolean drawOnlyVisiblePolygons) {
		this.context = context;
		this.layer = layer;
		this.zIndex = zIndex;
		this.drawOnlyVisiblePolygons = drawOnlyVisiblePolygons;
	}

	private void refreshPlots() {
		// Everything drawn is removed before redrawing, so presenters never accumulate across
		// refreshes.
		removeSpaghettiPlots();
		if (drawOnlyVisiblePolygons) {
			// With drawOnlyVisiblePolygons set, plots whose bounds do not intersect the visible
			// region are skipped.
			addPlotsInBounds(plots, layer.getVisibleRegionBounds());
		} else {
			addPlots(plots);
		}
	}

	/**
	 * <p>Retrieve the {@link SpaghettiPlotPoint} that is associated with a {@link Marker}</p>
	 *
	 * @param marker - The {@link Marker} that is attached to a {@link SpaghettiPlotPoint}.
	 * @return The {@link SpaghettiPlotPoint} that is attached to the given {@link Marker}.
	 */
	public SpaghettiPlotPoint getSpaghettiPlotPoint(Marker marker) {
		return (SpaghettiPlotPoint) marker.getTag();
	}

	/**
	 * The given region is ignored; bounds are read again from the layer.
	 */
	protected void onCameraChange(VisibleRegion region) {
		refreshPlots();
	}

	protected void onDeselectMarker(Marker marker) {
		for (SpaghettiPlotPresenter presenter : presenters) {
			presenter.deselectMarker(marker);
		}
	}

	protected void onSelectMarker(Marker marker) {
		for (SpaghettiPlotPresenter presenter : presenters) {
			presenter.selectMarker(marker);
		}
	}

	@Override
	public void onSpaghettiPlotModelClick(SpaghettiPlotPresenter presenter, SpaghettiPlotModel model, SpaghettiPlotPoint point) {
		if (clickListener != null) {
			clickListener.onSpaghettiPlotClick(presenter.getSpaghettiPlot(), model, point);
		}
	}

	@Override
	public void presentSpaghettiPlots(List<SpaghettiPlot> spaghettiPlots) {
		// The list is kept so later camera changes can redraw it; a null list is rejected.
		plots = Preconditions.checkNotNull(spaghettiPlots, "spaghettiPlots cannot be null");
		refreshPlots();
	}

	@Override
	public void removeSpaghettiPlots() {
		// Only drawings are removed; the stored plots stay for the next refresh.
		for (SpaghettiPlotPresenter presenter : presenters) {
			presenter.setOnModelClickListener(null);
			presenter.removeSpaghettiPlot();
		}

		presenters.clear();
	}

	/**
	 * Sets a listener for callbacks when a {@link SpaghettiPlotPoint} is clicked.
	 *
	 * @param listener - the {@link OnSpaghettiPlotClickListener} object.
	 */
	public void setOnClickListener(OnSpaghettiPlotClickListener listener) {
		clickListener = listener;
	}

	private void addPlots(List<SpaghettiPlot> spaghettiPlots) {
		// Reassigning plots here keeps them unchanged, because refreshPlots passes the same list
		// back in.
		plots = Preconditions.checkNotNull(spaghettiPlots, "spaghettiPlots cannot be null");
		for (SpaghettiPlot spaghettiPlot : spaghettiPlots) {
			addPlot(spaghettiPlot);
		}
	}

	private void addPlotsInBounds(List<SpaghettiPlot> spaghettiPlots, LatLngBounds intersectionBounds) {
		plots = Preconditions.checkNotNull(spaghettiPlots, "spaghettiPlots cannot be null");
		for (SpaghettiPlot spaghettiPlot : spaghettiPlots) {
			if (!MapHelper.intersects(intersectionBounds, spaghettiPlot.bounds)) {
				continue;
			}
			addPlot(spaghettiPlot);
		}
	}

	private void addPlot(SpaghettiPlot spaghettiPlot) {
		// Each plot gets its own presenter, registered so model clicks reach this class.
		SpaghettiPlotPresenter presenter = new SpaghettiPlotPresenter(context, layer, zIndex);
		presenter.setOnModelClickListener(this);
		presenter.presentSpaghettiPlot(spaghettiPlot);
		presenters.add(presenter);
	}

	/**
	 * To listen to user clicks on the {@link SpaghettiPlotPoint}.
	 */
	public interface OnSpaghettiPlotClickListener {
		/**
		 * @param spaghettiPlot - The containing {@link SpaghettiPlot} associated with the point.
		 * @param point         - The {@link SpaghettiPlotPoint} that the user clicked on.
		 */
		void onSpaghettiPlotClick(SpaghettiPlot spaghettiPlot, SpaghettiPlotModel model, SpaghettiPlotPoint point);
	}
}
