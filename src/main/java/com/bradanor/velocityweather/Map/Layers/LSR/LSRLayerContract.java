package com.bradanor.velocityweather.Map.Layers.LSR;

import com.bradanor.velocityweather.Core.Models.Observation.LocalStormReport;

import java.util.Date;
import java.util.List;

/**
 * The contract between the LSR layer and its data loader.
 */
public interface LSRLayerContract {

   /**
    * Receives the result of one LSR load, with either the report list or a signal that no data
    * came.
    */
   interface LoadLSRCallback {

      void onLSRLoaded(List<LocalStormReport> lsrs);

      void onDataNotAvailable();
   }

   /**
    * The order of getLSRs is from first, then to; cancel stops the request in flight.
    */
   interface Loader {
      void getLSRs(Date from, Date to, LoadLSRCallback callback);

      void cancel();
   }
}
