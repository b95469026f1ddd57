/*
 * Types shared by the radar layer and its loader: the marker states, the loader operations and the
 * state callback.
 */
package com.bradanor.velocityweather.Map.Layers.Nexrad;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.RadarArray;

public interface NexradLayerContract {

    /**
     * The loader reports UNAVAILABLE or SELECTED, and DEFAULT is used for unselected markers.
     */
    enum NexradState {
        UNAVAILABLE,
        SELECTED,
        DEFAULT,
    }

    interface Loader {
        void cancel();

        RadarArray getNexradRadars();

        void getNexradStationState(String radarIdentifier, String productCode, String productConfig, NexradStateCallback callback);
    }

    interface NexradStateCallback {
        void onNexradStateLoaded(NexradState state);
    }
}
