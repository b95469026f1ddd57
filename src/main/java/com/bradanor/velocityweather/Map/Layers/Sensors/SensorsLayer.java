package com.bradanor.velocityweather.Map.Layers.Sensors;

import android.os.AsyncTask;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.SensorArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.HashMapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@linkplain SensorsLayer} adds the ability to apply sensor stations data and weather observation to a map.
 * <p><b>Note</b> This class is generic and is not intended for use without implementation.</p>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class SensorsLayer extends Layer {

    /**
     * An interface to handle response from a click on a station marker.
     */
    public interface OnSensorClickListener {
        void onClick(SensorModel model);
    }

    // Captures bounds and zoom on the UI thread so the background task never reads the map itself.
    private class CameraViewport {
        private LatLngBounds bounds;
        private float zoom;

        public CameraViewport(LatLngBounds bounds, float zoom) {
            this.bounds = bounds;
            this.zoom = zoom;
        }

        public LatLngBounds getBounds() {
            return bounds;
        }

        public float getZoom() {
            return zoom;
        }
    }

    /**
     * An {@linkplain AsyncTask} for loading and adding markers in the background.
     */
    class SensorLoadTask extends AsyncTask<CameraViewport, Float, Void> {

        Collection<SensorModel> models = new ArrayList<>();
        List<Sensor> stationsToLoad = new ArrayList<>();

        /**
         * Runs on the single-thread executor and only reads the models and sensors. Markers are
         * changed later, in onPostExecute, on the UI thread.
         */
        @Override
        protected Void doInBackground(CameraViewport... argPositions) {
            LatLngBounds bounds = argPositions[0].getBounds();

            float zoomLevel = argPositions[0].getZoom();

            for (SensorModel model : modelsByMarker.values()) {
                Sensor station = model.station;

                // A station is shown only when its priority is below the zoom level, for example
                // priority 5 at zoom 7. Models that are out of view or above that zoom are queued
                // for removal.
                if (!bounds.contains(station.coordinate) || station.priority - zoomLevel >= 0) {
                    models.add(model);
                }
            }

            for (Sensor station : sensors) {
                if (bounds.contains(station.coordinate)) {
                    if (station.priority - zoomLevel < 0) {
                        boolean exists = false;
                        // Matching is by identity, so a station that already has a model is not
                        // fetched again.
                        for (SensorModel model : modelsByMarker.values()) {
                            if (model.station == station) exists = true;
                        }
                        if (!exists) stationsToLoad.add(station);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            models.clear();
            stationsToLoad.clear();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Stale markers are removed before the cancellation check, so models collected before
            // a cancel still get cleaned up. onCancelled clears both lists, which makes this a
            // no-op in that case.
            removeModels(models);

            if (isCancelled()) return;

            for (final Sensor sensor : stationsToLoad) {
                VelocityWeatherAPI.observation().getMETAR(sensor.identifier)
                        .executeAsync(new UIThreadAPICallback<Condition>() {
                            @Override
                            public void onResponse(Condition response) {
                                // The cancel check runs again because a response can arrive after
                                // a newer refresh has replaced this task. A METAR without
                                // temperature adds no marker, and errors are ignored.
                                if (response.temperature != null && !SensorLoadTask.this.isCancelled())
                                    addSensorMarker(sensor, response);
                            }

                            @Override
                            public void onError(Error error) {
                            }
                        });
            }
        }
    }

    private List<Sensor> sensors;

    // One model can be keyed by several markers. Subclasses may add, for example, a wind marker
    // and a station marker for the same sensor.
    private Map<Marker, SensorModel> modelsByMarker = new HashMap<>();

    private SensorLoadTask loadTask = null;
    private OnSensorClickListener clickListener = null;
    // A single thread runs the load tasks one after another, so two scans never overlap.
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Adds a {@link SensorModel} to this layer.
     *
     * @param marker The {@link Marker} that was added via the {@link #addSensorMarker} method in response to
     *               fetching station data.
     * @param model  The {@link SensorModel} that data will be pulled from when a marker is clicked.
     */
    protected void addMarkerModel(Marker marker, SensorModel model) {
        modelsByMarker.put(marker, model);
    }

    // Implementations add their markers and must register each one through addMarkerModel.
    // Otherwise it cannot be clicked or removed.
    protected abstract void addSensorMarker(Sensor sensor, Condition condition);

    public SensorArray getSensors() {
        return VelocityWeatherAPI.miscellaneous().getSensors();
    }

    @Override
    protected void onCameraChange(CameraPosition position, Projection projection) {
        // Every camera move starts a new refresh, which cancels the refresh in progress.
        refreshSensors(new CameraViewport(projection.getVisibleRegion().latLngBounds, position.zoom));
    }

    @Override
    protected void onCreate(LayerOptions options) {
        Preconditions.checkInstanceOf(options, SensorsLayerOptions.class);
        // Sensors must be loaded before the first refresh, because the background task iterates
        // over them.
        sensors = getSensors();
        Projection projection = getProjection();
        CameraPosition position = getCameraPosition();
        refreshSensors(new CameraViewport(projection.getVisibleRegion().latLngBounds, position.zoom));
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        for (Marker marker : modelsByMarker.keySet()) {
            removeMarker(marker);
        }

        modelsByMarker.clear();
        clickListener = null;
        executor.shutdown();
    }

    /**
     * (Internal) When a sensor marker is selected; shows the info window and calls the optional click listener.
     */
    @Override
    protected boolean onSelectMarker(Marker marker) {
        // The model is null if the marker was never registered, and the listener still receives
        // that null.
        SensorModel model = modelsByMarker.get(marker);

        if (isUseInfoWindow()) {
            marker.showInfoWindow();
        }

        if (clickListener != null) {
            clickListener.onClick(model);
        }

        return true;
    }

    /**
     * (Internal) Kicks off a sensor refresh request. This will remove sensors outside CameraViewport and request data
     * and draw sensors inside CameraViewport.
     *
     * @param viewport New viewport position and zoom level.
     */
    public void refreshSensors(CameraViewport viewport) {
        // Cancelling marks the old task so that its late METAR responses add no markers.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new SensorLoadTask();
        loadTask.executeOnExecutor(executor, viewport);
    }

    public void setOnSensorClickListener(OnSensorClickListener listener) {
        clickListener = listener;
    }

    private void removeModels(Collection<SensorModel> models) {
        for (SensorModel model : models) {
            removeModel(model);
        }
    }

    private void removeModel(SensorModel model) {
        // Every marker that maps to this model is removed, both from the map and from the lookup
        // map.
        Collection<Marker> markers = HashMapHelper.getKeysByValue(modelsByMarker, model);
        for (Marker m : markers) {
            removeMarker(m);
            modelsByMarker.remove(m);
        }
    }
}
