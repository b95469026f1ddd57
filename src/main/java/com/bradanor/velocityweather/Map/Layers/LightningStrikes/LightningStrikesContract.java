/*
 * Declares the three roles for lightning strikes: a callback that receives a loaded strike list or
 * a no-data signal, a loader that fetches strikes for a map region and time span and can cancel,
 * and a presenter that draws or clears strikes.
 */
package com.bradanor.velocityweather.Map.Layers.LightningStrikes;

import com.bradanor.velocityweather.Core.Models.Observation.LightningStrike;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.Date;
import java.util.List;

/**
 * The contract between Lightning Strikes presenter, data manager, and view.
 */
public interface LightningStrikesContract {

    interface LoadLightningStrikesCallback {

        void onLightningStrikesLoaded(List<LightningStrike> lightningStrikes);

        void onDataNotAvailable();
    }

    interface Loader {
        void getLightningStrikes(VisibleRegion region, Date from, Date to, LoadLightningStrikesCallback callback);

        void cancel();
    }

    interface Presenter {
        void presentLightningStrikes(List<LightningStrike> lightningStrikes);

        void removeLightningStrikes();
    }
}
