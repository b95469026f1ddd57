/*
 * Declares the parts of the tropical cyclone map layer: an info-window adapter that builds views
 * for a cyclone point, a presenter that draws or clears a list of cyclones, and a loader that
 * fetches cyclones asynchronously and reports either the list or that no data is available.
 */
package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import android.view.View;

import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclone;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalCyclonePoint;

import java.util.List;

public interface TropicalCyclonesContract {

    interface InfoWindowAdapter {
        View getInfoWindow(TropicalCyclone cyclone, TropicalCyclonePoint point);
        View getInfoContents(TropicalCyclone cyclone, TropicalCyclonePoint point);
    }

    interface Presenter {
        void presentTropicalCyclones(List<TropicalCyclone> cyclones);
        void removeTropicalCyclones();
    }

    interface Loader {
        void getTropicalCyclones(LoadTropicalCyclonesCallback callback);
        void cancel();
    }

    interface LoadTropicalCyclonesCallback {
        void onTropicalCyclonesLoaded(List<TropicalCyclone> cyclones);
        void onDataNotAvailable();
    }
}
