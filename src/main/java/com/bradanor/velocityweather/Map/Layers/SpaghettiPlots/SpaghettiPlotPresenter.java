/*
 * Presents one SpaghettiPlot by giving each of its models its own SpaghettiPlotModelPresenter, all
 * sharing this layer and z-index. Select and deselect calls go to every model presenter, each of
 * which checks the marker itself. Point clicks coming back from a model are forwarded with this
 * presenter attached, so the receiver can read the plot through getSpaghettiPlot.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.content.Context;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class will handle the management of the current {@link SpaghettiPlot} items.</p>
 */
public class SpaghettiPlotPresenter implements SpaghettiPlotModelPresenter.OnSpaghettiPlotModelPointClickListener {

	private Context context;
	private Layer layer;
	private OnSpaghettiPlotModelClickListener modelClickListener;

	private SpaghettiPlot spaghettiPlot;
	private float zIndex = 0;

	/**
	 * One entry for each model drawn for the current plot.
	 */
	private List<SpaghettiPlotModelPresenter> models = new ArrayList<>();

	/**
	 * <p>Creates a new instance of SpaghettiPlotPresenter.</p>
	 */
	public SpaghettiPlotPresenter(Context context, Layer layer, float zIndex) {
		this.context = context;
		this.layer = layer;
		this.zIndex = zIndex;
	}

	/**
	 * Every model gets the marker; only a model whose code matches the marker title reacts.
	 */
	void deselectMarker(Marker marker) {
		for (SpaghettiPlotModelPresenter model : models) {
			model.onDeselect(marker);
		}
	}

	void selectMarker(Marker marker) {
		for (SpaghettiPlotModelPresenter model : models) {
			model.onSelectMarker(marker);
		}
	}

	@Override
	public void onSpaghettiPlotModelPointClick(SpaghettiPlotModelPresenter model, SpaghettiPlotPoint point) {
		if (modelClickListener != null) {
			// Passes this presenter so the listener can reach the plot through getSpaghettiPlot.
			modelClickListener.onSpaghettiPlotModelClick(this, model.getModel(), point);
		}
	}

	public SpaghettiPlot getSpaghettiPlot() {
		return spaghettiPlot;
	}

	public void presentSpaghettiPlot(SpaghettiPlot spaghettiPlot) {
		this.spaghettiPlot = spaghettiPlot;
		// New presenters are appended to models; nothing already drawn is removed here.
		for (SpaghettiPlotModel model : spaghettiPlot.models) {
			SpaghettiPlotModelPresenter presenter = new SpaghettiPlotModelPresenter(context, layer, zIndex);
			presenter.setPointClickListener(this);
			presenter.presentSpaghettiPlotModel(model);
			models.add(presenter);
		}
	}

	public void removeSpaghettiPlot() {
		for (SpaghettiPlotModelPresenter model : models) {
			// The listener is detached first, so the removed model sends no more clicks here.
			model.setPointClickListener(null);
			model.removeSpaghettiPlotModel();
		}

		models.clear();
	}

	public void setOnModelClickListener(OnSpaghettiPlotModelClickListener modelClickListener) {
		this.modelClickListener = modelClickListener;
	}

	/**
	 * <p>Used to listen to clicks on one of the {@link SpaghettiPlotPoint} markers.</p>
	 */
	public interface OnSpaghettiPlotModelClickListener {
		/**
		 * @param spaghettiPlotPresenter - The containing {@link SpaghettiPlotPresenter} associated with the point.
		 * @param point                  - The {@link SpaghettiPlotPoint} that the user clicked on.
		 */
		void onSpaghettiPlotModelClick(SpaghettiPlotPresenter spaghettiPlotPresenter, SpaghettiPlotModel model, SpaghettiPlotPoint point);
	}
}
