/*
 * Defines the parts of the spaghetti plot layer. A Loader fetches plots and reports through
 * LoadSpaghettiPlotsCallback, either with the list or with onDataNotAvailable. A Presenter draws
 * or removes a list of plots, and an InfoWindowAdapter builds info window views from a
 * SpaghettiPlotPoint rather than a Marker.
 */
package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import android.view.View;

import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotPoint;

import java.util.List;

public interface SpaghettiPlotsContract {
    interface Loader {
        void getSpaghettiPlots(LoadSpaghettiPlotsCallback callback);
        /**
         * Stops a load in progress; an implementation may do nothing here.
         */
        void cancel();
    }

    interface LoadSpaghettiPlotsCallback {
        /**
         * Called instead of onSpaghettiPlotsLoaded when loading fails.
         */
        void onDataNotAvailable();
        void onSpaghettiPlotsLoaded(List<SpaghettiPlot> spaghettiPlots);
    }

    interface Presenter {
        void presentSpaghettiPlots(List<SpaghettiPlot> spaghettiPlotPresenters);
        void removeSpaghettiPlots();
    }

    interface InfoWindowAdapter {
        /**
         * @param point - The {@link SpaghettiPlotPoint}.
         * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoContents(com.google.android.gms.maps.model.Marker)
         */
        View getInfoContents(SpaghettiPlotPoint point);

        /**
         * @param point - The {@link SpaghettiPlotPoint}.
         * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoWindow(com.google.android.gms.maps.model.Marker)
         */
        View getInfoWindow(SpaghettiPlotPoint point);
    }
}
