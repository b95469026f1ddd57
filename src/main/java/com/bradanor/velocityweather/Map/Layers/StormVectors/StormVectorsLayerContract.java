/*
 * Collects the interfaces the storm-vector layer is built on: a Loader fetches vectors and cities
 * and can be cancelled, its results come back through the two load callbacks, and
 * InfoWindowAdapter builds the marker popup views for a vector. Both load callbacks report failure
 * through onDataNotAvailable.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import android.view.View;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;

import java.util.List;

public interface StormVectorsLayerContract {
  interface LoadStormVectorsCallback {
    void onStormVectorsLoaded(List<StormVector> stormVectors);
    void onDataNotAvailable();
  }

  interface LoadCitiesCallback {
    void onCitiesLoaded(StormVector vector, List<Placemark> cities);
    void onDataNotAvailable();
  }

  interface InfoWindowAdapter {
    View getInfoContents(StormVector vector);
    View getInfoWindow(StormVector vector);
  }

  interface Loader {
    void getStormVectors(LoadStormVectorsCallback callback);
    void getStormVectors(String nexradSite, LoadStormVectorsCallback callback);
    void requestCities(StormVector vector, LoadCitiesCallback callback);
    void cancel();
  }
}
