package com.bradanor.velocityweather.Map.Layers.ShearMarkers;

import com.bradanor.velocityweather.Core.Models.ShearMarkerArray;

/**
 * This specifies the contract between the view and the user actions for the shear layer.
 * This also specifies the contract between the loader and layer regarding data and notifications.
 */

public interface ShearLayerContract {

    /**
     * Methods that the Shear layer will call, in its role as an observer into the loader.
     */
    interface LoadShearMarkersCallback {
        /**
         * Receives the whole set of shear markers from one load.
         */
        void onShearsLoaded(ShearMarkerArray shearMarkers);

        /**
         * Called in place of onShearsLoaded when the request fails.
         */
        void onDataNotAvailable();
    }

    /**
     * Methods that the Shear marker loader will use to communicate back to the Shear layer.
     */
    interface Loader {
        /**
         * Answers asynchronously through the callback, not by return value.
         */
        void getShearMarkers(LoadShearMarkersCallback callback);
    }
}
