/*
 * Groups the roles of the hurricane hunter layer. In this package HurricaneHuntersLoader
 * implements Loader, HurricaneHunterLayer implements LoadHurricaneHuntersCallback, and
 * HurricaneHuntersPresenter implements Presenter.
 */
package com.bradanor.velocityweather.Map.Layers.HurricaneHunters;

import android.view.View;

import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;

import java.util.List;

/**
 * This interface specifies the contract between the hurricane hunters layer, its loader, its
 * presenter and its info window adapter.
 */
public interface HurricaneHuntersContract
{
    interface Loader
    {
        void cancel();

        void getHurricaneHunters(LoadHurricaneHuntersCallback callback);
    }

    /**
     * HurricaneHuntersLoader calls onDataNotAvailable for any request error and
     * onHurricaneHuntersLoaded with the parsed flights.
     */
    interface LoadHurricaneHuntersCallback
    {
        void onDataNotAvailable();

        void onHurricaneHuntersLoaded(List<HurricaneHunter> hurricaneHunters);
    }

    interface Presenter
    {
        void presentHurricaneHunters(List<HurricaneHunter> hurricaneHunters);

        void removeHurricaneHunters();
    }

    /**
     * HurricaneHunterLayer calls this only after a marker resolves to both a flight and a point,
     * and returns the resulting view to the map unchanged.
     */
    interface InfoWindowAdapter
    {
        View getInfoContents(HurricaneHunter hurricaneHunter, HurricaneHunterPoint point);

        View getInfoWindow(HurricaneHunter hurricaneHunter, HurricaneHunterPoint point);
    }
}
