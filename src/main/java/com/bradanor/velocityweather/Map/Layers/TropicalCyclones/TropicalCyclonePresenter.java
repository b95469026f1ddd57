/*
 * Draws one tropical cyclone on a map Layer and lets its point markers be clicked. presentCyclone
 * stores the cyclone and draws its history track, its forecast cone track and an optional polygon
 * as markers, polylines and a polygon added through the layer. Each marker is tagged with its
 * point and kept in pointsByMarker, and each line and the polygon are kept so removeCyclone can
 * take them back off the layer. Selection events reaching onSelectMarker are filtered to this
 * presenter's own markers and forwarded to one listener, and every shape uses the z-index given at
 * construction.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import android.content.Context;
import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;
import com.bradanor.velocityweather.Core.Resources;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TropicalCyclonePresenter {

    /**
     * Receives the point behind a selected marker together with the presenter that drew it, so the
     * receiver can look up the owning cyclone.
     */
    public interface OnTropicalCyclonePointClickListener {
        void onTropicalCyclonePointClick(TropicalCyclonePresenter presenter, TropicalCyclonePoint point);
    }

    /**
     * Shared by every marker, line and polygon this presenter adds, so one cyclone's shapes stack
     * together on the layer.
     */
    private float zIndex = 0;
    private Layer layer;
    private OnTropicalCyclonePointClickListener clickListener;
    /**
     * Keys are the markers this presenter added; the map is used both to remove them and to decide
     * whether a selected marker belongs here.
     */
    private Map<Marker, TropicalCyclonePoint> pointsByMarker = new HashMap<>();
    private List<Polyline> polylines = new ArrayList<>();
    private Polygon polygon;
    private TropicalCyclone cyclone;
    private Context context;

    public TropicalCyclonePresenter(Context context, Layer layer, float zIndex) {
        this.context = context;
        this.layer = layer;
        this.zIndex = zIndex;
    }

    public TropicalCyclone getTropicalCyclone() {
        return this.cyclone;
    }

    /**
     * Undoes what presentCyclone drew: markers are removed through the layer, then the map, the
     * polygon and the line list are emptied so a later presentCyclone starts clean. The cyclone
     * field is not reset, so getTropicalCyclone still returns it afterwards.
     */
    public void removeCyclone() {
        for (Marker m : pointsByMarker.keySet()) {
            removeMarker(m);
        }
        pointsByMarker.clear();

        if (polygon != null)
            polygon.remove();
        polygon = null;

        for (Polyline l : polylines) {
            l.remove();
        }
        polylines.clear();
    }

    public void setOnTropicalCyclonePointClickListener(OnTropicalCyclonePointClickListener listener) {
        clickListener = listener;
    }

    /**
     * Drawing only adds to the layer; calling this twice without removeCyclone in between leaves
     * both drawings on the map. historyPoints and conePoints are read without a null check, while
     * polygonPoints may be null.
     */
    public void presentCyclone(TropicalCyclone cyclone) {
        this.cyclone = cyclone;

        if (!cyclone.historyPoints.isEmpty()) {
            addHistoryPoints(cyclone.historyPoints);
        }

        if (!cyclone.conePoints.isEmpty()) {
            addConePoints(cyclone.conePoints);
        }

        if (cyclone.polygonPoints != null && !cyclone.polygonPoints.isEmpty()) {
            addPolygon(cyclone.polygonPoints);
        }
    }

    public void onSelectMarker(Marker marker) {
        // The containsKey check keeps markers drawn by other presenters on the same layer from
        // reaching this listener; the point passed on is the marker's tag, which the add methods
        // set to the same point stored in the map.
        if (clickListener != null && pointsByMarker.containsKey(marker)) {
            this.clickListener.onTropicalCyclonePointClick(this, (TropicalCyclonePoint) marker.getTag());
        }
    }

    /**
     * Does nothing; deselecting a marker leaves the drawing unchanged.
     */
    public void onDeselectMarker(Marker marker) {
    }

    private void addHistoryPoints(List<TropicalCyclonePoint> points) {
        Preconditions.checkNotNullOrEmpty(points, "tropicalPoints cannot be null or empty");

        // The loop stops one short of the end because each pass draws point i and the segment to
        // point i+1; for points A, B, C it places markers at A and B and segments A–B and B–C, so
        // the last point gets no marker of its own.
        for (int i = 0; i < points.size() - 1; i++) {
            TropicalCyclonePoint point = points.get(i);
            // The marker icon and the outgoing segment both take the color of this point's
            // classification.
            int color = Resources.hurricaneColors.get(point.classificationValue);
            BitmapDescriptor icon = historyPointIcon(color, getDensity());
            Marker marker = addMarker(new MarkerOptions()
                    .position(point.coordinate)
                    .visible(true)
                    .anchor(0.5f, 0.5f)
                    .icon(icon)
                    .zIndex(getZIndex()));

            marker.setTag(point);

            pointsByMarker.put(marker, point);

            PolylineOptions options = new PolylineOptions();
            options.add(point.coordinate);
            options.add(points.get(i + 1).coordinate);
            options.zIndex(getZIndex());
            options.width(3 * getDensity());
            // A classification color of 0 falls back to the fixed default track color.
            options.color(color == 0 ? Color.parseColor("#C82D71AD") : color);
            Polyline poly = addPolyline(options);
            polylines.add(poly);
        }
    }

    private void addConePoints(List<TropicalCyclonePoint> points) {
        Preconditions.checkNotNullOrEmpty(points, "tropicalPoints cannot be null or empty");

        // The first cone point gets the base icon and no segment; a cone with a single point draws
        // only this marker.
        TropicalCyclonePoint basePoint = points.get(0);
        addBasePoint(basePoint);

        if (points.size() < 2) {
            return;
        }

        for (int i = 1; i < points.size(); i++) {

            TropicalCyclonePoint point = points.get(i);
            addFanPoint(point);

            // Joins point i to point i-1; the segment color comes from point i, the later of the
            // two.
            addTrackSegment(point, points.get(i - 1));

            List<LatLng> coords = point.endPoints;
            // A cone edge is drawn only where a point carries at least two end coordinates, the
            // minimum a line needs.
            if (coords != null && coords.size() >= 2) {
                addConeLine(point.endPoints);
            }
        }
    }

    private void addTrackSegment(TropicalCyclonePoint startPoint, TropicalCyclonePoint endPoint) {
        Preconditions.checkNotNull(startPoint, "startPoint cannot be null");
        Preconditions.checkNotNull(endPoint, "endPoint cannot be null");
        int color = Resources.hurricaneColors.get(startPoint.classificationValue);
        PolylineOptions options = new PolylineOptions();
        options.add(startPoint.coordinate);
        options.add(endPoint.coordinate);
        options.zIndex(getZIndex());
        options.width(3 * getDensity());
        options.color(color == 0 ? Color.parseColor("#C82D71AD") : color);
        Polyline poly = addPolyline(options);
        polylines.add(poly);
    }

    private void addConeLine(List<LatLng> points) {
        Preconditions.checkNotNullOrSize(points, 2, "polygonPoints cannot be null or has size < 2");
        PolylineOptions options = new PolylineOptions();
        for (LatLng point : points) {
            options.add(point);
        }
        // Width is truncated to whole pixels: at a density of 2.625, 1.5 × 2.625 = 3.9375 becomes
        // 3.
        options.width((int) (1.5 * getDensity()));
        int color = Color.parseColor("#C82D71AD");
        options.color(color);
        options.zIndex(getZIndex());

        Polyline poly = addPolyline(options);
        polylines.add(poly);
    }

    private void addBasePoint(TropicalCyclonePoint point) {
        Preconditions.checkNotNull(point, "point cannot be null");
        BitmapDescriptor icon = basePointIcon(point, getDensity());
        Marker marker = addMarker(new MarkerOptions()
                .position(point.coordinate)
                .visible(true)
                .anchor(0.5f, 0.5f)
                .icon(icon)
                .zIndex(getZIndex()));

        marker.setTag(point);

        pointsByMarker.put(marker, point);
    }

    private void addFanPoint(TropicalCyclonePoint point) {
        Preconditions.checkNotNull(point, "point cannot be null");
        BitmapDescriptor icon = fanPointIcon(point, getDensity());
        Marker marker = addMarker(new MarkerOptions()
                .position(point.coordinate)
                .visible(true)
                .anchor(0.5f, 0.5f)
                .icon(icon)
                .zIndex(getZIndex()));

        marker.setTag(point);

        pointsByMarker.put(marker, point);
    }

    /**
     * The stroke uses the same color and width as the cone lines, and the semi-transparent grey
     * fill shades the enclosed area.
     */
    private void addPolygon(List<LatLng> points) {
        Preconditions.checkNotNullOrEmpty(points, "polygonPoints cannot be null or empty");
        int strokeColor = Color.parseColor("#C82D71AD");
        int fillColor = Color.parseColor("#8C6A6A6A");

        PolygonOptions options = new PolygonOptions();
        options.strokeColor(strokeColor);
        options.strokeWidth((int) (1.5 * getDensity()));
        options.fillColor(fillColor);
        options.zIndex(getZIndex());
        options.addAll(points);

        this.polygon = addPolygon(options);
    }

    private float getZIndex() {
        return this.zIndex;
    }

    private BitmapDescriptor historyPointIcon(int color, float density) {
        // Icons are 30 density-independent units square, for example 60 pixels across at a density
        // of 2.
        int size = (int) (30 * density);
        return TropicalCycloneResources.getHistoryPointBitmapDescriptor(size, size, color);
    }

    private BitmapDescriptor basePointIcon(TropicalCyclonePoint point, float density) {
        int size = (int) (30 * density);
        return TropicalCycloneResources.getBasePointBitmapDescriptor(getContext(), point.classificationValue, size);
    }

    private BitmapDescriptor fanPointIcon(TropicalCyclonePoint point, float density) {
        int size = (int) (30 * density);
        return TropicalCycloneResources.getFanPointBitmapDescriptor(getContext(), point.classificationValue, size);
    }

    /**
     * Density comes from the system display metrics rather than from the stored context.
     */
    private float getDensity() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    private Context getContext() {
        return context;
    }

    private Polygon addPolygon(PolygonOptions options) {
        return this.layer.addPolygon(options);
    }

    private Polyline addPolyline(PolylineOptions options) {
        return this.layer.addPolyline(options);
    }

    private Marker addMarker(MarkerOptions options) {
        return this.layer.addMarker(options);
    }

    private void removeMarker(Marker marker) {
        this.layer.removeMarker(marker);
    }

}
