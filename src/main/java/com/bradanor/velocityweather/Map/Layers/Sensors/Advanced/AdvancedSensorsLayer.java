/*
 * Draws two markers for each sensor observation at the sensor's coordinate: a wind marker rotated
 * by wind direction and a centred station marker. Both markers map to one shared SensorModel, so
 * selecting either resolves to the same sensor and condition. onCreate requires
 * AdvancedSensorsLayerOptions before running the base sensor setup.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import com.bradanor.velocityweather.Core.DataValue;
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
 * Provides and AWOS like observation data mapping to a weather map.
 */
public class AdvancedSensorsLayer extends SensorsLayer {

    /**
     * The rotation is the wind direction minus 90, raised by 360 until it is not negative; for
     * example 45 becomes -45, then 315, and 200 becomes 110. A missing direction gives 0.
     */
    private MarkerOptions createWindMarkerOptions(Sensor station, Condition metar) {
        DataValue windDirection = metar.windDirection;
        float angle = windDirection != null
                ? (float) (windDirection.getSourceValue() - 90.0)
                : 0f;

        while (angle < 0) angle += 360;

        BitmapDescriptor icon = AdvancedSensorIcons.getWindIcon(metar, getScale());

        // Google Maps rotates a marker about its anchor, so the wind icon turns around the point
        // 15% across and 33% down.
        return new MarkerOptions()
                .position(station.coordinate)
                .anchor(0.15f, 0.33f)
                .icon(icon)
                .rotation(angle)
                .zIndex(getZIndex());
    }

    private MarkerOptions createStationMarkerOptions(Sensor station, Condition metar) {
        BitmapDescriptor icon = AdvancedSensorIcons.getStationIcon(station, metar, getScale());

        return new MarkerOptions()
                .position(station.coordinate)
                .anchor(0.5f, 0.5f)
                .icon(icon)
                .zIndex(getZIndex());
    }

    @Override
    protected void addSensorMarker(Sensor station, Condition metar) {
        Marker windMarker = addMarker(createWindMarkerOptions(station, metar));
        Marker stationMarker = addMarker(createStationMarkerOptions(station, metar));

        SensorModel model = new SensorModel(station, metar);

        // Registering both markers with the same model lets removing that model take both markers
        // off the map.
        addMarkerModel(windMarker, model);
        addMarkerModel(stationMarker, model);
    }

    @Override
    protected void onCreate(LayerOptions options) {
        // Rejects other option types before the base onCreate loads sensors and starts the first
        // refresh.
        Preconditions.checkInstanceOf(options, AdvancedSensorsLayerOptions.class);

        super.onCreate(options);
    }
}
