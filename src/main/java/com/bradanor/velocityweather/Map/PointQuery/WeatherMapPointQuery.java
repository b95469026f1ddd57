package com.bradanor.velocityweather.Map.PointQuery;

import android.os.AsyncTask;

import com.bradanor.velocityweather.Core.Models.PointQuery.PointQuery;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * PointQuery request for the WeatherMap.
 */
public class WeatherMapPointQuery {
    private PointQueryTask task;

    /**
     * Constructor.
     */
    public WeatherMapPointQuery() {
        // nothing.
    }

    /**
     * A call back for the point query.
     */
    public interface WeatherMapPointQueryCallback {
        /**
         * A callback to notify that all the point queries are loaded.
         * @param queries all the point queries.
         */
        void onPointQueriesLoaded(List<PointQuery> queries);

        /**
         * A callback to notify that there is no any point query to be loaded.
         */
        void onDataNotAvailable();
    }

    /**
     * Get point query from given coordinate and layers.
     * It will load all the layers PointQuery data and fill them in callback.
     * @param coordinate query coordinate.
     * @param layers layers.
     * @param callback call back.
     */
    public void getPointQueries(final LatLng coordinate, final List<Layer> layers, final WeatherMapPointQueryCallback callback) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(layers, "layers cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        // Only one query runs at a time: a new request cancels the previous task so its results
        // are never delivered.
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        task  = new PointQueryTask(coordinate, layers, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An AsyncTask for loading all the query data.
     */
    class PointQueryTask extends AsyncTask<Void, Void, List<PointQuery>> {
        private final WeatherMapPointQueryCallback callback;
        private final List<Layer> layers;
        private final LatLng coordinate;

        /**
         * Constructor.
         * @param coordinate query coordinate
         * @param layers layers
         * @param callback call back
         */
        public PointQueryTask(final LatLng coordinate, final List<Layer> layers, final WeatherMapPointQueryCallback callback) {
            super();
            this.layers = layers;
            this.coordinate = coordinate;
            this.callback = callback;
        }

        /**
         * Call back when background step is done. Notify the main thread to popup point queries.
         */
        @Override
        protected void onPostExecute(final List<PointQuery> pointQueries) {
            super.onPostExecute(pointQueries);

            // A superseded task must not report, otherwise stale results could overwrite the newer
            // query's callback output.
            if (isCancelled()) {
                return;
            }

            // An empty aggregate, including an empty layer list, is reported as onDataNotAvailable
            // rather than an empty load.
            if (!pointQueries.isEmpty()) {
                callback.onPointQueriesLoaded(pointQueries);
            } else {
                callback.onDataNotAvailable();
            }
        }

        /**
         * Background task that loads all the point queries asynchronously
         */
        @Override
        protected List<PointQuery> doInBackground(final Void... params) {
            final List<PointQuery> result = new ArrayList<>();

            // One count per layer; every layer callback must fire exactly once, on either path, or
            // await() blocks this worker thread forever.
            final CountDownLatch latch = new CountDownLatch(layers.size());

            for (final Layer layer : layers) {
                layer.getPointQuery(coordinate, new PointQueryContract.Callback() {
                    @Override
                    public void onPointQueriesLoaded(final List<PointQuery> queries) {
                        // Layer callbacks may arrive on other threads, and result is a plain
                        // ArrayList, so appends are guarded by its monitor.
                        synchronized (result) {
                            result.addAll(queries);
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onDataNotAvailable() {
                        latch.countDown();
                    }
                });
            }

            try {
                // Blocks the background thread until every layer has answered; an interrupt (for
                // example from cancel(true)) returns whatever was collected so far.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
