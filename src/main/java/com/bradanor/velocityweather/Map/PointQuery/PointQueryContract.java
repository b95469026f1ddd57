package com.bradanor.velocityweather.Map.PointQuery;

import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
* Contract between PointQueryLoader and Client.
*/
public interface PointQueryContract {
    /**
    * An interface which defines the Point-Query requirement.
    */
    interface Loader {
        /**
        * Request the point query information data with query coordinate.
        * @param coordinate query coordinate.
        * @param callback call back.
        */
        void getPointQuery(LatLng coordinate, Callback callback);
    }

    /**
    * Call back interface for Point Query data loading.
    */
    interface Callback {
        /**
        * Notify that the Point Query data loading is done.
        * @param queries Point-Query loaded data.
        */
        void onPointQueriesLoaded(List<PointQuery> queries);

        /**
        * Notify that the Point Query data loading is failed.
        */
        void onDataNotAvailable();
    }
}
