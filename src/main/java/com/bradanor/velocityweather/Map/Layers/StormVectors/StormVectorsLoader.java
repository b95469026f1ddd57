/*
 * Base loader that implements city lookup and cancellation, leaving vector loading to subclasses.
 * requestCities sends the points of a vector's fan polygon to the geocode service and keeps the
 * request in one field, and cancel() stops and clears that request. Because each response is
 * compared with the field before use, only the latest uncancelled lookup delivers cities to its
 * callback.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

public abstract class StormVectorsLoader implements StormVectorsLayerContract.Loader {
  private TextProductRequest<PlacemarkArray> request;

  @Override
  public void cancel() {
    if (request == null) { return; }

    request.cancel();
    request = null;
  }

  @Override
  public void requestCities(final StormVector vector, final StormVectorsLayerContract.LoadCitiesCallback callback) {
    // A vector with no fan, or a fan with no points, reports no data at once without sending a
    // request.
    if (vector.fan == null || CollectionUtils.isEmpty(vector.fan.polygonPoints)) { callback.onDataNotAvailable(); return; }

    Preconditions.checkNotNull(callback, "LoadCitiesCallback cannot be null");

    // Replaces any earlier request reference without cancelling it; a response of a replaced or
    // cancelled request is dropped.
    final TextProductRequest<PlacemarkArray> current =
        VelocityWeatherAPI.geocode().getCities(vector.fan.polygonPoints);
    request = current;
    request.executeAsync(new UIThreadAPICallback<PlacemarkArray>() {
      @Override
      public void onResponse(PlacemarkArray data) {
        if (request != current) return;
        callback.onCitiesLoaded(vector, data);
        // Clear the field after delivery so that a later cancel() has nothing to stop.
        request = null;
      }

      @Override
      public void onError(Error error) {
        callback.onDataNotAvailable();
      }
    });
  }
}
