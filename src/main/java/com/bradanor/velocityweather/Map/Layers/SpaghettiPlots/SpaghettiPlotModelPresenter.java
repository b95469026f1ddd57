/*
 * Draws one forecast model's track of a spaghetti plot on a Layer: a thin colored polyline through
 * every point, a hidden white outline along the same path, a start marker and a name label at the
 * end. Every marker carries the model code as its title and its SpaghettiPlotPoint as its tag, so
 * selection calls can tell by title whether a marker belongs here and click callbacks can hand
 * back the point. presentSpaghettiPlotModel must run before onSelectMarker or onDeselect, because
 * both read the model; removeSpaghettiPlotModel takes everything off the layer again.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotModel;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class SpaghettiPlotModelPresenter {

	/**
	 * Told which point marker was selected, together with the model presenter that owns it.
	 */
	public interface OnSpaghettiPlotModelPointClickListener {
		void onSpaghettiPlotModelPointClick(SpaghettiPlotModelPresenter model, SpaghettiPlotPoint point);
	}

	private SpaghettiPlotModel model;

	/**
	 * Unselected and selected point icons, built from the model color in
	 * presentSpaghettiPlotModel; both stay null when the model has two points or fewer.
	 */
	private BitmapDescriptor icon;
	private BitmapDescriptor selectedIcon;

	private Layer layer;
	private OnSpaghettiPlotModelPointClickListener pointClickListener;
	private Marker endMarker;
	/**
	 * Screen density from the system display metrics, used to turn dp sizes into pixels.
	 */
	private float density;
	private Marker startMarker;
	private float zIndex = 0;

	public SpaghettiPlotModelPresenter(Context context, Layer layer, float zindex) {
		density = Resources.getSystem().getDisplayMetrics().density;
		this.layer = layer;
		zIndex = zindex;
	}

	/**
	 * Markers for the inner points of the track, created on the first selection and after that
	 * only shown or hidden.
	 */
	private List<Marker> pointMarkers = new ArrayList<>();

	private Polyline polyline;
	private Polyline outlinePolyline;

	/**
	 * Subtracts 100 from each channel, floored at 0, and returns an opaque color; for example red
	 * 180, green 60, blue 250 becomes 80, 0, 150.
	 */
	private int darkenColor(int color) {
		color = Color.rgb(Color.red(color) - 100 > 0 ? Color.red(color) - 100 : 0, Color.green(color) - 100 > 0 ? Color.green(color) - 100 : 0, Color.blue(color) - 100 > 0 ? Color.blue(color) - 100 : 0);
		return color;
	}

	private Polyline addPolyline(PolylineOptions options) {
		return layer.addPolyline(options);
	}

	private Marker addMarker(MarkerOptions options) {
		return layer.addMarker(options);
	}

	private void removeMarker(Marker marker) {
		layer.removeMarker(marker);
	}

	private float getDensity() {
		return density;
	}

	private float getZIndex() {
		return zIndex;
	}

	public SpaghettiPlotModel getModel() {
		return model;
	}

	/**
	 * Matches case-insensitively on the title, which every marker made here sets to the model
	 * code.
	 */
	public boolean isContainsMarker(Marker marker) {
        return marker.getTitle().equalsIgnoreCase(getModel().getCode());
	}

	/**
	 * The same marker is passed to every model presenter, so a marker whose title is not this
	 * model's code is ignored.
	 */
	public void onDeselect(Marker marker) {
		if (!marker.getTitle().equalsIgnoreCase(getModel().getCode())) {
			return;
		}

		if (outlinePolyline != null) {
			outlinePolyline.setVisible(false);
		}

		if (polyline != null) {
			polyline.setZIndex(getZIndex() + Float.MIN_VALUE);
		}

		if (startMarker != null) {
			startMarker.setIcon(icon);
		}

		// Inner point markers are hidden, not removed, so the next selection only has to show them
		// again.
		for (Marker pointMarker : pointMarkers) {
			pointMarker.setVisible(false);
		}
	}

    public void onSelectMarker(Marker marker) {
        if (!marker.getTitle().equalsIgnoreCase(getModel().getCode())) {
            return;
        }

        if (outlinePolyline != null) {
            outlinePolyline.setVisible(true);
        }

        if (polyline != null) {
            // Lifts the selected track above the other tracks and its white outline, as long as
            // the base z-index is below 1000.
            polyline.setZIndex(1000);
        }

        if (startMarker != null) {
            startMarker.setIcon(selectedIcon);
        }

        // Inner markers skip the first and last points, which already have the start and end
        // markers; with 5 points, markers are made for indices 1 to 3.
        if (pointMarkers.isEmpty()) {
            List<SpaghettiPlotPoint> points = model.points;
            for (int i = 1; i < points.size() - 1; i++) {
                SpaghettiPlotPoint point = points.get(i);
                MarkerOptions options = new MarkerOptions().position(point.coordinate).visible(true).anchor(0.5f, 0.5f).icon(selectedIcon).title(model.getCode()).zIndex(getZIndex());

                Marker pointMarker = addMarker(options);
                pointMarker.setTag(point);
                pointMarkers.add(pointMarker);
            }
        } else {
            for (Marker pointMarker : pointMarkers) {
                pointMarker.setVisible(true);
            }
        }

        if (pointClickListener != null) {
            // Passes the tag of the selected marker, which is the SpaghettiPlotPoint that marker
            // was created for.
            pointClickListener.onSpaghettiPlotModelPointClick(this, (SpaghettiPlotPoint) marker.getTag());
        }
    }

	public void presentSpaghettiPlotModel(SpaghettiPlotModel mModel) {
		Preconditions.checkNotNull(mModel, "mModel cannot be null");
		model = mModel;
		List<SpaghettiPlotPoint> points = model.points;
		// A model with two points or fewer is stored, but nothing is drawn for it.
		if (points.size() > 2) {
			float density = getDensity();

			// 15 dp in pixels; at density 2 the icons are 30 by 30.
			int iconSize = (int) (15 * density);
			icon = SpaghettiPlotIcons.createPointIcon(iconSize, iconSize, model.color, false, density);
			selectedIcon = SpaghettiPlotIcons.createPointIcon(iconSize, iconSize, model.color, true, density);

			SpaghettiPlotPoint point = points.get(0);
			startMarker =
					addMarker(
							new MarkerOptions().position(point.coordinate).visible(true).anchor(0.5f, 0.5f).icon(icon).title(model.getCode()).zIndex(getZIndex())
					);
			startMarker.setTag(point);


			point = points.get(points.size() - 1);
			// The end label is drawn with the darkened model color and the model name.
			BitmapDescriptor descriptor = SpaghettiPlotIcons.createLabelIcon(iconSize, darkenColor(model.color), model.name);
			endMarker =
					addMarker(
							new MarkerOptions().position(point.coordinate).visible(true).anchor(0.5f, 0.5f).icon(descriptor).title(model.getCode()).zIndex(getZIndex())
					);
			endMarker.setTag(point);


			PolylineOptions options = new PolylineOptions();
			options.zIndex(getZIndex());
			options.width(2 * density);
			// A model color of 0 falls back to a fixed color.
			options.color(model.color == 0 ? Color.parseColor("#C82D71AD") : model.color);
			for (SpaghettiPlotPoint p : points) {
				options.add(p.coordinate);
			}
			polyline = addPolyline(options);

			// The same options, already holding every point, are reused, so the outline follows
			// the identical path; at density 2 it is 8 px wide against the line's 4 px, and it
			// stays hidden until the model is selected.
			options.zIndex(getZIndex() + Float.MIN_VALUE);
			options.width(4 * density);
			options.color(Color.WHITE);
			outlinePolyline = addPolyline(options);
			outlinePolyline.setVisible(false);
		}
	}

	public void removeSpaghettiPlotModel() {
		if (polyline != null) {
			polyline.remove();
		}

		if (outlinePolyline != null) {
			outlinePolyline.remove();
		}


		if (startMarker != null) {
			removeMarker(startMarker);
		}

		if (endMarker != null) {
			removeMarker(endMarker);
		}

		for (Marker marker : pointMarkers) {
			if (marker != null) {
				removeMarker(marker);
			}
		}
		// Clearing the list lets a later selection create the inner point markers again.
		pointMarkers.clear();
	}

	/**
	 * Pass null to stop point-click callbacks.
	 */
	public void setPointClickListener(OnSpaghettiPlotModelPointClickListener pointClickListener) {
		this.pointClickListener = pointClickListener;
	}
}
