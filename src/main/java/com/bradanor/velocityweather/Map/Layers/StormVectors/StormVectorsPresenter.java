/*
 * Draws storm vectors and their related overlays on a map layer and tracks them so they can be
 * looked up and removed. Each vector gets a marker and, when it has a fan, a polyline at the layer
 * z-index, both mapped back to the vector. Selecting a marker swaps in a highlighted icon and adds
 * one extra polyline and polygon for the fan; deselecting removes those along with any city
 * markers and restores the plain icon. clear() removes every overlay it has added.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Map.Layer;
import com.google.android.gms.maps.model.BitmapDescriptor;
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

public class StormVectorsPresenter {
  private Layer layer;

  /**
   * Cities need a rank above this value to be drawn: rank 6 is shown, rank 5 is not.
   */
  private static int minCityRank = 5;
  /**
   * Icon sizes in density-independent units; at density 2.0 a vector icon is 24 pixels square and
   * a city icon 6 pixels.
   */
  private static int vectorIconSize = 12;
  private static int cityIconSize = 3;

  private float zIndex = 0;

  /**
   * Read by getVector; a marker missing from this map, such as a city marker, yields null.
   */
  private Map<Marker, StormVector> vectorMarkers = new HashMap<>();
  private Map<Polyline, StormVector> vectorPolylines = new HashMap<>();
  private List<Marker> cityMarkers = new ArrayList<>();
  /**
   * Fan overlays of the selected vector; only a single pair is kept, and select and deselect share
   * it.
   */
  private Polyline polyline;
  private Polygon polygon;

  StormVectorsPresenter(Context context, Layer layer, float zIndex) {
    this.layer = layer;
    this.zIndex = zIndex;
  }

  private void removeMarker(Marker marker) {
    layer.removeMarker(marker);
  }

  private void removeCityMarkers() {
    for (Marker marker : cityMarkers) {
      removeMarker(marker);
    }

    cityMarkers.clear();
  }

  void addVector(StormVector vector) {
    BitmapDescriptor icon = createVectorIcon(vector, false);

    Marker marker = addMarker(StormVectorOverlays.createMarkerOptions(vector.coordinate).icon(icon).zIndex(getZIndex()));

    if (vector.fan != null) {
      Polyline polyline = addPolyline(StormVectorOverlays.createPolylineOptions(vector.type, vector.fan, getZIndex()));
      vectorPolylines.put(polyline, vector);
    }

    vectorMarkers.put(marker, vector);
  }

  StormVector getVector(Marker marker) {
    return vectorMarkers.get(marker);
  }

  public void onSelectMarker(Marker marker) {
    StormVector vector = vectorMarkers.get(marker);

    marker.setIcon(createVectorIcon(vector, true));

    if (vector.fan != null) {
      // These fan overlays use the createPolylineOptions form without a z-index argument, unlike
      // the fan polylines made in addVector.
      polyline = addPolyline(StormVectorOverlays.createPolylineOptions(vector.type, vector.fan));

      polygon = addPolygon(StormVectorOverlays.createPolygonOptions(vector.fan));
    }
  }

  private float getDisplayDensity() {
    // Uses the system display metrics rather than the Context passed to the constructor.
    return Resources.getSystem().getDisplayMetrics().density;
  }

  private float getZIndex() {
    return zIndex;
  }

  void clear() {
    for (Marker marker : vectorMarkers.keySet()) {

      removeMarker(marker);
    }

    vectorMarkers.clear();

    for (Polyline polyline : vectorPolylines.keySet()) {
      // Polylines are removed directly, while markers are removed through the layer.
      polyline.remove();
    }

    vectorPolylines.clear();

    if (polyline != null) {
      polyline.remove();
      polyline = null;
    }

    if (polygon != null) {
      polygon.remove();
      polygon = null;
    }

    removeCityMarkers();
  }

  void onDeselectMarker(Marker marker) {
    removeCityMarkers();

    if (polyline != null) {
      polyline.remove();
      polyline = null;
    }

    if (polygon != null) {
      polygon.remove();
      polygon = null;
    }

    StormVector vector = vectorMarkers.get(marker);

    // The vector is null here for a marker that is not a vector marker; the layer calls this only
    // for vector markers.
    marker.setIcon(createVectorIcon(vector, false));
  }

  void addCities(List<Placemark> cities) {
    for (Placemark city : cities) {
      if (city.rank > minCityRank) {
        addCityMarker(city);
      }
    }
  }

  private void addCityMarker(Placemark city) {
    BitmapDescriptor icon = VectorIcons.createCityIcon((int)(cityIconSize * getDisplayDensity()), Color.WHITE);

    MarkerOptions options = new MarkerOptions().icon(icon).anchor(0.5f, 0.5f).position(city.coordinate).zIndex(getZIndex());

    cityMarkers.add(addMarker(options));
  }

  private Polyline addPolyline(PolylineOptions options) {
    return layer.addPolyline(options);
  }

  private Polygon addPolygon(PolygonOptions options) {
    return layer.addPolygon(options);
  }

  private Marker addMarker(MarkerOptions options) {
    return layer.addMarker(options);
  }

  private BitmapDescriptor createVectorIcon(StormVector vector, boolean highlighted) {
    int size = (int)(vectorIconSize * getDisplayDensity());

    // The colour is looked up by the vector's type name in the shared vectorColors table.
    return VectorIcons.createVectorIcon(size, size, getDisplayDensity(), com.bradanor.velocityweather.Core.Resources.vectorColors.get(vector.type), highlighted);
  }
}
