package com.bradanor.velocityweather.Map.Layers.LSR;

import com.bradanor.velocityweather.Core.Models.Observation.LocalStormReportArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

import java.util.Date;

/**
 * Concrete implementation to load Local Storm Reports.
 */
public class LSRLoader implements LSRLayerContract.Loader {

   /**
    * Holds only the latest request; cancel reaches no older one.
    */
   private TextProductRequest<LocalStormReportArray> request;

   @Override
   public void cancel() {
      // Does nothing when no request has been made yet.
      if (request != null) request.cancel();
   }

   /**
    * Gets LSRs from the Velocity Weather API with the given parameters.
    */
   @Override
   public void getLSRs(Date from, Date to, final LSRLayerContract.LoadLSRCallback callback) {
      // Cancels the previous request before starting a new one, which overwrites the stored
      // reference.
      cancel();
      request = VelocityWeatherAPI.observation().getLocalStormReports(from, to);
      // UIThreadAPICallback delivers the results on the UI thread, so the callback may touch map
      // views.
      request.executeAsync(new UIThreadAPICallback<LocalStormReportArray>() {
         @Override
         public void onResponse(LocalStormReportArray response) {
            callback.onLSRLoaded(response);
         }

         @Override
         public void onError(Error error) {
            // Any error is reported to the layer as no data; the error details are dropped.
            callback.onDataNotAvailable();
         }
      });
   }
}
