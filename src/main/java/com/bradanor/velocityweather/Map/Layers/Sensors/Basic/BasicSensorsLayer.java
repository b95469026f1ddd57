package com.bradanor.velocityweather.Map.Layers.Sensors.Basic;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorModel;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorsLayer;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Layer for displaying sensors markers.
 */

public class BasicSensorsLayer extends SensorsLayer {

    /**
     * Icon depends on the sensor's condition and the layer scale; the marker sits at the sensor's
     * coordinate and shares the layer's z-index.
     */
    private MarkerOptions createMarkerOptions(Sensor sensor, Condition condition) {
        BitmapDescriptor marker = SensorIcons.getConditionIcon(getContext(), condition, getScale());
        return new MarkerOptions()
                .position(sensor.coordinate)
                .icon(marker)
                .zIndex(getZIndex());
    }

    @Override
    protected void addSensorMarker(Sensor sensor, Condition condition) {
        // Map the marker to its model right after adding it, so a later lookup by marker finds
        // this sensor and condition.
        Marker marker = addMarker(createMarkerOptions(sensor, condition));
        SensorModel sensorModel = new SensorModel(sensor, condition);
        addMarkerModel(marker, sensorModel);
    }

    /**
     * Create this layer. Set initial preferences, and set starting parameters.
     * This is called when the layer is added and only once during the layer cycle.
     * <p/>
     *
     * @param layerOptions this layer's options
     */
    @Override
    protected void onCreate(LayerOptions layerOptions) {
        // Fails fast unless the options are BasicSensorsLayerOptions; check before the superclass
        // setup runs.
        Preconditions.checkInstanceOf(layerOptions, BasicSensorsLayerOptions.class);
        super.onCreate(layerOptions);
    }

}
