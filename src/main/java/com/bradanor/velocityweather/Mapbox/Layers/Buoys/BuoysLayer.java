/*
 * Shows buoy observations on a Mapbox map as a clustered GeoJSON source drawn by three symbol
 * layers, and builds info-window images when a buoy is selected. onCreate starts the loader with
 * this layer as its callback, then waits for the map style to register the buoy icon, find or
 * create the source, and add the layers. When the loader calls onBuoysLoaded, each buoy becomes a
 * Feature stored in buoysByFeature, and that map's keys are pushed to the source. Selection,
 * deselection and removal read or rebuild the source from the same map, and onDestroy removes the
 * layers, the source and the last callout image.
 */
package com.bradanor.velocityweather.Mapbox.Layers.Buoys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Observation.Buoy;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.Layers.Buoys.BuoysLayerContract;
import com.bradanor.velocityweather.Map.Layers.Buoys.BuoysLoader;
import com.bradanor.velocityweather.Mapbox.MapboxLayer;
import com.bradanor.velocityweather.Mapbox.MapboxLayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.*;

/**
 * The map layer which shows the buoys for the current weather map
 */
public final class BuoysLayer extends MapboxLayer implements BuoysLayerContract.LoadBuoysCallback {
    /**
     * Feature to buoy lookup; its keys are exactly the features sent to the source, and its values
     * are searched when a marker is selected.
     */
    private final Map<Feature, Buoy> buoysByFeature = new ConcurrentHashMap<>();
    private BuoysLoader loader;
    /**
     * Latest list delivered by the loader; null until onBuoysLoaded runs.
     */
    private List<Buoy> buoys;
    /**
     * Set inside the style callback in onCreate and nulled by clearLayers, so it can be null both
     * before the style is ready and after teardown.
     */
    private GeoJsonSource source;
    private Style style;
    /**
     * Identifier of the buoy whose callout image was built by the last selection that built one;
     * onDestroy uses it to remove that image.
     */
    private String selectedBuoyId;

    /**
     * Helper method to clear the layers from the map
     */
    private void clearLayers() {
        // The three layers are removed before the source they draw from.
        weatherMap.removeLayerWithId("buoy_unclustered_layer");
        weatherMap.removeLayerWithId("buoy_clustered_layer");
        weatherMap.removeLayerWithId("buoy_count_layer");
        weatherMap.removeSourceWithId("buoy_source");
        // Nulling the source turns later refreshSource calls into no-ops.
        source = null;
        buoysByFeature.clear();
    }

    private void refreshSource() {
        // Skips the push while no source exists, before the style callback has run or after
        // clearLayers.
        if (source != null) {
            // Rebuilds the whole collection from the current keys, so removed features disappear
            // and remaining ones keep their properties.
            source.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(buoysByFeature.keySet())));
        }
    }

    /**
     * Provides access to the buoy list supplied by the loader
     *
     * @return - returns the current list of buoys, or empty if null.
     */
    public List<Buoy> getBuoys() {
        // Callers get a read-only view, or an empty list while the loader has not delivered
        // anything.
        return this.buoys != null ? Collections.unmodifiableList(this.buoys) : Collections.<Buoy>emptyList();
    }

    /**
     * Creates the view for the info window and fills it with the supplied buoy data.
     * The info window is a two row format displaying a title plus multiple lines of data about the marker.
     *
     * @param buoy The buoy information to be displayed
     * @return The view to show in the info window.
     */
    protected View getInfoContents(Context context, Buoy buoy) {
        // Setting up the layout of the info window for maps
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wm_mapbox_info_window_layout, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_title);
        TextView tvSubTitle = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle);
        ImageView image = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
        ImageView arrow = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

// Setup the buoy info display
        tvTitle.setText("Buoy");

        // This default stays when buoy is null, which happens when a selected marker matches no
        // stored buoy.
        tvSubTitle.setText("No data");

        image.setVisibility(View.GONE);

        arrow.setVisibility(View.GONE);

        if (buoy != null) {

            // Locale.US keeps the dot as decimal separator; for example latitude 41.1234 and
            // longitude -70.5 give "Coordinate [41.12, -70.50]".
            String value = "Coordinate " + String.format(Locale.US, "[%.2f" + ", " + "%.2f]", buoy.coordinate.latitude, buoy.coordinate.longitude);

            // Each optional reading is appended on its own line only when present, in this fixed
            // order.
            if (buoy.temperature != null) {
                value = value + "\nTemperature " + buoy.temperature.getDescription(Units.Celsius, Units.Fahrenheit);
            }

            if (buoy.windSpeed != null) {
                value = value + "\nWind " + buoy.windSpeed.getDescription(Units.MeterPerSecond, Units.MilePerHour);
            }

            if (buoy.waveHeight != null) {
                value = value + "\nWaves height " + buoy.waveHeight.getDescription(Units.Meter, Units.Foot);
            }
            if (buoy.waveDomPeriod != null) {
                value = value + "\nWawe Dom Period " + buoy.waveDomPeriod.getDescription();
            }

            if (buoy.waterTemperature != null) {
                value = value + "\nWater Temperature " + buoy.waterTemperature.getDescription(Units.Celsius, Units.Fahrenheit);
            }

            if (buoy.pressure != null) {
                value = value + "\nPressure " + buoy.pressure.getDescription();
            }

            tvSubTitle.setText(value);
        }

        return view;
    }

    @Override
    public void onBuoysLoaded(List<Buoy> buoys) {
        // The list is kept for getBuoys before its features are added to the map.
        this.buoys = buoys;
        addBuoyFeatures(this.buoys);
    }

    @Override
    public void onDataNotAvailable() {

    }

    @Override
    protected void onCreate(MapboxLayerOptions options) {
        // Fails fast unless the options are BuoysLayerOptions.
        Preconditions.checkInstanceOf(options, BuoysLayerOptions.class);

        loader = new BuoysLoader();
        // Loading starts before the style is requested, so the result may arrive before or after
        // the style callback runs.
        loader.getBuoys(this);

        getMapboxMap().getStyle(style -> {
            Context context = getContext();

            // A single-buoy bitmap (count 1, so no count overlay) is registered under BUOY_ICON_ID
            // and used by both icon layers.
            style.addImage("BUOY_ICON_ID", BuoyIconFactory.createBuoyBitmap(context, 1));
            this.style = style;

            // An existing source from the style is reused instead of being added a second time.
            source = (GeoJsonSource) style.getSourceAs("buoy_source");
            if (source == null) {
                // Points within a 50 pixel radius are grouped into clusters up to zoom 14.
                style.addSource(source = new GeoJsonSource("buoy_source", new GeoJsonOptions()
                        .withCluster(true)
                        .withClusterMaxZoom(14)
                        .withClusterRadius(50)));
            }


            SymbolLayer unclusteredLayer = new SymbolLayer("buoy_unclustered_layer", "buoy_source");
            // The {BUOY_ICON_ID_PROPERTY} token is replaced per feature by that property, which
            // addBuoyFeatures sets to BUOY_ICON_ID.
            unclusteredLayer.setProperties(
                    iconImage("{BUOY_ICON_ID_PROPERTY}"),
                    iconSize(1.1f),
                    iconAnchor(Property.ICON_ANCHOR_CENTER),
                    iconIgnorePlacement(true),
                    iconAllowOverlap(true)
            );
            SymbolLayer clusteredLayer = new SymbolLayer("buoy_clustered_layer", "buoy_source");
            clusteredLayer.setProperties(
                    iconImage("BUOY_ICON_ID"),
                    iconAllowOverlap(true),
                    iconIgnorePlacement(true),
                    iconSize(1.1f)
            );
            // Only cluster points carry point_count, so this layer draws only clusters.
            clusteredLayer.setFilter(Expression.has("point_count"));

            SymbolLayer countLayer = new SymbolLayer("buoy_count_layer", "buoy_source");
            // The label is each cluster's point_count turned into a string and offset from the
            // icon centre.
            countLayer.setProperties(
                    textField(Expression.toString(Expression.get("point_count"))),
                    textSize(16f),
                    textOffset(new Float[]{0.5f, 0.9f}),
                    textColor(Color.BLACK),
                    textIgnorePlacement(true),
                    textAllowOverlap(true)
            );
            // The three layers get rising zIndex offsets (+0, +0.1, +0.11) so the count is placed
            // last.
            weatherMap.addLayer(unclusteredLayer, layerType, zIndex);
            weatherMap.addLayer(clusteredLayer, layerType, zIndex + .1f);
            weatherMap.addLayer(countLayer, layerType, zIndex + .11f);
        });
    }

    @Override
    protected void onDeselectMarker(Feature marker) {
        // Deselection only pushes the stored features again; the info-window feature is not among
        // them.
        refreshSource();
    }

    @Override
    protected void onDestroy() {
        // Drop the loader, we are going away.
        loader = null;
        // Remove the layers and the source from the map
        clearLayers();
        //Remove info window images from memory
        String id = String.format("%s%s", "buoy_callout_image_", selectedBuoyId);
        // style stays null if no style callback ever ran, so the lookup is guarded.
        if (style != null && style.getImage(id) != null) {
            style.removeImage(id);
        }
    }

    @Override
    public String getLayerId() {
        // This id is also written into every feature's LAYER_ID_PROPERTY.
        return "buoy_unclustered_layer";
    }

    @Override
    protected boolean onSelectMarker(Feature marker) {
        // Without info windows the selection is still reported as handled, but nothing is shown.
        if (isUseInfoWindow()) {
            // Reset on every selection, so it stays null when the callout image already exists.
            selectedBuoyId = null;
            String id = String.format("%s%s", "buoy_callout_image_", marker.id());
            // Callout images are cached per marker id and built only on the first selection of
            // that marker.
            if (style.getImage(id) == null) {
                Buoy selectedBuoy = null;
                // Linear search matching the marker id against buoy identifiers, the same value
                // addBuoyFeatures used as feature id.
                for (Buoy buoy : buoysByFeature.values()) {
                    if (marker.id().equals(buoy.identifier)) {
                        selectedBuoy = buoy;
                        selectedBuoyId = selectedBuoy.identifier;
                        break;
                    }
                }

                // The inflated info view is turned into a bitmap by SymbolGenerator and then
                // registered in the style under the callout id.
                Bitmap bitmap = SymbolGenerator.generate(getInfoContents(getContext(), selectedBuoy));

                style.addImage(id, bitmap);
            }

            // A fresh feature with the marker's geometry and id carries only the selected flag and
            // the callout image id to the info window.
            Feature infoWindowFeature = Feature.fromGeometry(marker.geometry(), null, marker.id());
            infoWindowFeature.addBooleanProperty("selected", true); // notice this one becomes a part of feature' properties
            infoWindowFeature.addStringProperty("id", id); // notice this one becomes a part of feature' properties


            weatherMap.showInfoWindow(infoWindowFeature);
        }
        return true;
    }

    @Override
    protected void removeMarkerFromLayer(Feature marker) {
        // The source is refreshed only when the feature was actually stored.
        if (buoysByFeature.containsKey(marker)) {
            buoysByFeature.remove(marker);
            refreshSource();
        }
    }

    private void addBuoyFeatures(List<Buoy> buoys) {
        getMapboxMap().getStyle(style -> {
            this.style = style;
            // Point.fromLngLat takes longitude first, so the coordinate order is swapped from
            // LatLng.
            for (Buoy buoy : buoys) {
                LatLng coordinate = buoy.coordinate;
                Feature feature = Feature.fromGeometry(
                        Point.fromLngLat(coordinate.longitude, coordinate.latitude), null, buoy.identifier);

                feature.addStringProperty("BUOY_ICON_ID_PROPERTY", "BUOY_ICON_ID");
                feature.addStringProperty("LAYER_ID_PROPERTY", getLayerId());
                // New features start unselected; only the info-window feature built in
                // onSelectMarker sets selected to true.
                feature.addBooleanProperty("selected", false);

                buoysByFeature.put(feature, buoy);

            }
            // Pushes every stored feature, including those added by earlier calls.
            source.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(buoysByFeature.keySet())));
        });
    }

    public void setOnBuoyClickListener(OnBuoyClickListener onBuoyClickListener) {
    }

    public interface OnBuoyClickListener {
        /**
         * Handle the click event on a buoy
         *
         * @param buoy    the buoy clicked.
         * @param cluster flag indicating if the buoy is a cluster.
         */
        void onClick(Buoy buoy, boolean cluster);
    }
}
