/*
 * Loads the NWS alert polygons once, when the layer is created, and draws each one as a colored
 * polygon over a wider black outline. Every redraw removes all overlays this layer added and draws
 * again from the stored list. It draws either every polygon or, when the options ask for it, only
 * those whose bounds meet the visible region; in that mode each camera change triggers a redraw.
 * Each point query creates a new NWSAlertsPointQuery loader. onDestroy cancels the load and
 * removes all overlays.
 */
package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygon;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.PointQuery.NWSAlertsPointQuery;
import com.bradanor.velocityweather.Map.PointQuery.PointQueryContract;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer that can render AlertPolygons on a map canvas
 */
public final class AlertPolygonsLayer extends Layer implements AlertPolygonsContract.LoadAlertPolygonsCallback
{
	/**
	 * Set from the layer options in onCreate. When true, only visible polygons are drawn and the
	 * layer redraws on every camera move.
	 */
	private boolean drawOnlyVisiblePolygons;
	/**
	 * Source data, replaced whole by each successful load and rebuilt into overlays on each
	 * redraw.
	 */
	private List<AlertPolygon> polygons = new ArrayList<>();
	/**
	 * Every polygon and outline added is tracked here so clearOverlays can remove them all before
	 * the next redraw.
	 */
	private List<Polygon> polygonOverlays = new ArrayList<>();
	private List<Polyline> polylines = new ArrayList<>();
	private AlertPolygonsLoader loader;

	private void drawPolygons(List<AlertPolygon> polygons)
	{
		// The stroke width scales with the display. For example, a scale of 2 gives a stroke of 6
		// and an outline of 8.4.
		final float strokeWidth = getScale() * 3;
		for(AlertPolygon polygon : polygons)
		{
			drawPolygon(polygon, strokeWidth);
		}
	}

	private PointQueryContract.Loader createPointQueryLoader()
	{
		// A fresh loader is created for each query, so concurrent queries do not share state.
		return new NWSAlertsPointQuery("poly");
	}

	private void redraw()
	{
		// Clearing first prevents duplicate overlays from piling up across redraws.
		clearOverlays();
		if(drawOnlyVisiblePolygons)
		{
			drawVisiblePolygons(polygons, getVisibleRegion());
		}
		else
		{
			drawPolygons(polygons);
		}
	}

	private void clearOverlays()
	{
		for(Polygon overlay : polygonOverlays)
		{
			overlay.remove();
		}
		polygonOverlays.clear();

		for(Polyline overlay : polylines)
		{
			overlay.remove();
		}
		polylines.clear();
	}

	/**
	 * Gets the PointQuery on a specified coordinate. The callback will be notified
	 * when the PointQuery is successful.
	 *
	 * @param coordinate the coordinate to load the PointQuery for
	 * @param callback a callback to notify when the PointQuery has successfully loaded
	 */
	@Override
	public void getPointQuery(LatLng coordinate, PointQueryContract.Callback callback)
	{
		Preconditions.checkNotNull(coordinate, "coordiante cannot be null");
		Preconditions.checkNotNull(callback, "callback cannot be null");

		final PointQueryContract.Loader loader = createPointQueryLoader();
		loader.getPointQuery(coordinate, callback);
	}

	@Override
	public void onAlertPolygonsLoaded(AlertPolygonArray polygons)
	{
		this.polygons = polygons;
		redraw();
	}

	@Override
	public void onDataNotAvailable()
	{
		// ignore
	}

	@Override
	protected void onCameraChange(CameraPosition cameraPosition, Projection projection)
	{
		super.onCameraChange(cameraPosition, projection);
		// When all polygons are drawn, the overlays do not depend on the camera, so no redraw is
		// needed.
		if(drawOnlyVisiblePolygons)
		{
			redraw();
		}
	}

	@Override
	protected void onCreate(LayerOptions options)
	{
		// The options must be AlertPolygonsLayerOptions. The checked value is returned already
		// typed as that class.
		final AlertPolygonsLayerOptions alertPolygonsOptions = Preconditions.checkInstanceOf(options, AlertPolygonsLayerOptions.class);
		loader = new AlertPolygonsLoader();
		// The result is delivered later on the UI thread, at which point the flag below has
		// already been set.
		loader.getAlertPolygons(this);

		// check if we should only draw visible polygons
		drawOnlyVisiblePolygons = alertPolygonsOptions.isDrawOnlyVisiblePolygons();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling stops a late response from drawing onto a destroyed layer.
		loader.cancel();
		loader = null;
		clearOverlays();
		polygons.clear();
	}

	@Override
	protected void onUpdateOpacity()
	{
		// nothing
	}

	private void drawVisiblePolygons(List<AlertPolygon> polygons, VisibleRegion visibleRegion)
	{
		final float strokeWidth = getScale() * 3;
		for(AlertPolygon polygon : polygons)
		{
			// A polygon is skipped unless its bounds intersect the visible region's bounds.
			if(!MapHelper.intersects(visibleRegion.latLngBounds, polygon.bounds))
			{
				continue;
			}

			drawPolygon(polygon, strokeWidth);
		}
	}

	private void drawPolygon(AlertPolygon polygon, float strokeWidth)
	{
		// Add an outline to the polygon rendering
		PolylineOptions polygonLineOptions = new PolylineOptions();
		polygonLineOptions.color(Color.BLACK);
		// The black outline sits 0.1 below the polygon and is 1.4 times as wide, so a black edge
		// shows around the colored stroke.
		polygonLineOptions.zIndex(getZIndex() - 0.1f);
		polygonLineOptions.width(strokeWidth * 1.4f);
		polygonLineOptions.clickable(false);
		polygonLineOptions.addAll(polygon.points);

		Polyline polyline = addPolyline(polygonLineOptions);
		// Only overlays that were actually added are tracked for later removal.
		if(polyline != null)
		{
			polylines.add(polyline);
		}

		PolygonOptions polygonOptions = new PolygonOptions();
		polygonOptions.strokeColor(polygon.strokeColor);
		polygonOptions.strokeWidth(strokeWidth);
		polygonOptions.zIndex(getZIndex());
		polygonOptions.clickable(false);
		polygonOptions.addAll(polygon.points);

		Polygon polygonOverlay = addPolygon(polygonOptions);
		if(polygonOverlay != null)
		{
			polygonOverlays.add(polygonOverlay);
		}
	}
}
