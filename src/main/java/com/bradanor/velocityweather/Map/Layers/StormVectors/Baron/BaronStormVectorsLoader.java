/*
 * Fetches storm vectors through VelocityWeatherAPI and hands them to a layer callback on the UI
 * thread, with city lookups and cancel() inherited from the base loader. A site selects the
 * site-specific request, and without one the request takes no site. Either way a response goes to
 * onStormVectorsLoaded and any error to onDataNotAvailable, with the error object discarded.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors.Baron;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayerContract;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLoader;

public class BaronStormVectorsLoader extends StormVectorsLoader implements StormVectorsLayerContract.Loader {
  private void loadBaronStormVectors(String nexradSite, final StormVectorsLayerContract.LoadStormVectorsCallback callback) {
    VelocityWeatherAPI.stormVectors().getBaronStormVectors(nexradSite).executeAsync(new UIThreadAPICallback<StormVectorArray>() {
      @Override
      public void onResponse(StormVectorArray data) {
        callback.onStormVectorsLoaded(data);
      }

      @Override
      public void onError(Error error) {
        callback.onDataNotAvailable();
      }
    });
  }

  @Override
  public void getStormVectors(String nexradSite, StormVectorsLayerContract.LoadStormVectorsCallback callback) {
    // A null site, as left by options built without one, falls back to the siteless request rather
    // than failing.
    if (nexradSite != null) {
      loadBaronStormVectors(nexradSite, callback);
    } else {
      getStormVectors(callback);
    }
  }

  @Override
  public void getStormVectors(final StormVectorsLayerContract.LoadStormVectorsCallback callback) {
    VelocityWeatherAPI.stormVectors().getBaronStormVectors().executeAsync(new UIThreadAPICallback<StormVectorArray>() {
      @Override
      public void onResponse(StormVectorArray data) {
        callback.onStormVectorsLoaded(data);
      }

      @Override
      public void onError(Error error) {
        callback.onDataNotAvailable();
      }
    });
  }
}
