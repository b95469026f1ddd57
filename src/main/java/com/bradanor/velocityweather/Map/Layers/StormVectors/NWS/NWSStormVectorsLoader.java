package com.bradanor.velocityweather.Map.Layers.StormVectors.NWS;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayerContract;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLoader;

/**
 * The {@link StormVectorsLayerContract.Loader StormVectorsLayerContract.Loader} implementation
 * that loads NWS storm vectors.
 */
public class NWSStormVectorsLoader extends StormVectorsLoader implements StormVectorsLayerContract.Loader {

    // region StormVectorsLayerContract.Loader

    /**
     * Gets the NWS storm vectors for the nexrad site code, or all of them if the site is null.
     *
     * @param site the nexrad site code
     * @param callback the callback to send the storm vectors data or errors to.
     */
    @Override
    public void getStormVectors(String site, final StormVectorsLayerContract.LoadStormVectorsCallback callback) {
        // A null site is not an error here; it falls through to the unfiltered request for all NWS
        // storm vectors.
        if (site != null) {
            loadStormVectorsForSite(site, callback);
        } else {
            getStormVectors(callback);
        }
    }

    /**
     * Gets the NWS storm vectors.
     *
     * @param callback the callback to send the storm vectors data or errors to.
     */
    @Override
    public void getStormVectors(final StormVectorsLayerContract.LoadStormVectorsCallback callback) {
        // Results are delivered through UIThreadAPICallback, so the callback runs on the UI
        // thread.
        VelocityWeatherAPI.stormVectors().getNWSStormVectors()
                .executeAsync(new UIThreadAPICallback<StormVectorArray>() {
                    @Override
                    public void onResponse(StormVectorArray response) {
                        callback.onStormVectorsLoaded(response);
                    }

                    @Override
                    public void onError(Error e) {
                        // Every error collapses into onDataNotAvailable; the Error itself is
                        // dropped and the caller cannot tell the cause.
                        callback.onDataNotAvailable();
                    }
                });
    }

    // endregion

    // region Private

    private void loadStormVectorsForSite(String site, final StormVectorsLayerContract.LoadStormVectorsCallback callback) {
        // Same shape as the unfiltered request, but scoped to one nexrad site code.
        VelocityWeatherAPI.stormVectors().getNWSStormVectors(site)
                .executeAsync(new UIThreadAPICallback<StormVectorArray>() {
                    @Override
                    public void onResponse(StormVectorArray response) {
                        callback.onStormVectorsLoaded(response);
                    }

                    @Override
                    public void onError(Error e) {
                        callback.onDataNotAvailable();
                    }
                });
    }

    // endregion
}
