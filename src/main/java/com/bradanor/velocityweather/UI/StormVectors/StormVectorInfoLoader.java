/*
 * Looks up the cities inside a storm vector's fan polygon through the geocode service, keeping at
 * most one request pending. Each requestCities call cancels the previous request, and a response
 * is passed on only if its request is still the stored one, so cancel() or a newer call silences
 * older replies.
 */
package com.bradanor.velocityweather.UI.StormVectors;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public class StormVectorInfoLoader {
  private TextProductRequest<PlacemarkArray> request;

  public void cancel() {
    if (request == null) return;

    request.cancel();
    request = null;
  }

  public void requestCities(final StormVector vector, final LoadCitiesCallback callback) {
    // A vector without fan points is reported as unavailable straight away, with no request sent.
    if (vector.fan == null || CollectionUtils.isEmpty(vector.fan.polygonPoints)) {
      callback.onDataNotAvailable();
      return;
    }

    Preconditions.checkNotNull(callback, "LoadCitiesCallback cannot be null");

    // Starting a new request cancels any earlier one still pending.
    cancel();
    final TextProductRequest<PlacemarkArray> current =
        VelocityWeatherAPI.geocode().getCities(vector.fan.polygonPoints);
    request = current;
    request.executeAsync(new UIThreadAPICallback<PlacemarkArray>() {
      @Override
      public void onResponse(PlacemarkArray response) {
        if (request != current) return;
        callback.onCitiesLoaded(vector, response);
        // Cleared after delivery so a later cancel() has nothing to cancel.
        request = null;
      }

      @Override
      public void onError(Error error) {
        callback.onDataNotAvailable();
      }
    });
  }

  /**
   * onCitiesLoaded gets back the same vector that was passed to requestCities.
   */
  interface LoadCitiesCallback {
    void onCitiesLoaded(StormVector vector, List<Placemark> placemarks);
    void onDataNotAvailable();
  }
}
