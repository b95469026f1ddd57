package com.sybemex.forecastsdk.ui.maps;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayer;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayer;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayer;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.UI.StormVectors.StormVectorInfoLayout;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.sybemex.forecastsdk.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks which overlay product and which severe products are on the map, and rebuilds the map
 * layers from a product table loaded through MapProductParser.
 */
public class MapProductController {

    public static final String POLYGON_ALERTS = "alert-poly";
    public static final String WATCHES_AND_WARNINGS = "alert-all";
    public static final String LIGHTNING_STRIKES = "lightning_strikes";
    public static final String BASIC_SENSORS = "sensor_basic";
    public static final String ADVANCED_SENSORS = "sensor_advanced";
    public static final String BARON_STORM_VECTORS = "baron_storm_vectors";
    public static final String NWS_STORM_VECTORS = "nws_storm_vectors";
    public static final String NHC_TRACK = "tropical_cyclones";
    public static final String BUOYS = "buoys";
    public static final String HURRICANE_HUNTER = "hurricane_hunter";
    public static final String SPAGHETTI_PLOTS = "spaghetti_plots";
    public static final String EARTHQUAKES = "earthquakes";

    /**
     * Index into displayProductsTable of the current overlay; -1 means none, and
     * updateSelectedProduct then does nothing.
     */
    protected int displayedOverlay = -1; // Never selected
    /**
     * Indexes of the selected severe products; an empty array means none are shown.
     */
    protected int[] displayedSevere = {};
    protected String selectedProductName;
    /**
     * Stored and passed back into selectProduct, but the resolution argument there is never read.
     */
    public int resolutionBias = 50; // Starting at reasonable default
    /**
     * Percent transparency of the overlay, 0 fully opaque to 100 invisible; selectProduct
     * overwrites it with the value it used.
     */
    public int transparencyBias = 50; // Starting at reasonable default

    private Date lastTimeUpdatedProductConfig;
    private Context context;

    // OPTIONS table
    protected ProductEntryTable displayProductsTable;
    public MapProductController(Context context) {

        this.context = context;
        this.displayedOverlay = -1; // Never selected
        this.displayedSevere = new int[]{};

        MapProductParser productParser = new MapProductParser();

        // Starts the 10 second throttle window, so an updateProductConfig call right after
        // construction returns false.
        this.lastTimeUpdatedProductConfig = new Date();
        this.displayProductsTable = productParser.getProductConfig(context);
    }

    /**
     * The keys below are what the map layers activity reads; renaming one here breaks that link.
     */
    public Bundle buildBundleForMapLayersActivity(){

        // Create a bundle to send across to another activity
        Bundle bundle = new Bundle();

        //overlay options are parcelable so they can be sent
        bundle.putParcelableArray("overlays", displayProductsTable.getOverlayOptions());

        //index of the selected overlay
        bundle.putInt("selectedOverlay", displayedOverlay);

        //array of the actual severe options
        bundle.putParcelableArray("severe", displayProductsTable.getSevereOptions());

        //indexes into the severe array
        bundle.putIntArray("selectedSevereArray", displayedSevere);

        return bundle;
    }

    public String getProductNameForID(int overlayID){
        return displayProductsTable.getProductName(overlayID);
    }

    public int getPrimaryProductIDForName(String productName){
        return displayProductsTable.findOverlay(productName);
    }

    public int getSecondaryProductIDForName(String productName){
        return displayProductsTable.findSevere(productName);
    }

    /**
     * Returns whatever the table gives for -1 when nothing has been selected yet.
     */
    MapProductEntry getDisplayedProduct(){
        return displayProductsTable.get(displayedOverlay);
    }

    /**
     * updateProductConfig: check to see if the product table needs to be updated -- has it already
     * updated in the last 10 seconds?
     * @return boolean if the table needed to be updated.
     */
    boolean updateProductConfig(){

        // Will only update if it's been more than 10 seconds since last update

        int interval_sec = 10; // 10 seconds
        // Whole seconds since the last reload, truncated; 10.9 s counts as 10.
        int timeSinceLastCheck_sec = (int) ((new Date().getTime() - lastTimeUpdatedProductConfig.getTime()) / 1000.0);

        // Strictly greater, so a reload needs at least 11 whole seconds, for example 11.0 s after
        // the last one.
        if (timeSinceLastCheck_sec > interval_sec) {

            // Do the work to update

            lastTimeUpdatedProductConfig = new Date();
            MapProductParser productParser = new MapProductParser();
            // Swaps the whole table, so the saved indexes now point into the new table and may
            // name different products if the config order changed.
            displayProductsTable = productParser.getProductConfig(this.context);
            return true;
        }
        return false;
    }

    /**
     * updateSelectedProduct: on the simulated radio button, if the displayed overlay is not -1,
     * select the products with the existing parameters.
     *
     * @param mapController controller owning the map
     * @param panToProduct flag passed on to the other products
     */
    void updateSelectedProduct(final MapController mapController, boolean panToProduct){
        //This allows us to effectively deselect a product by setting it to -1

        if (displayedOverlay != -1) {
            // Reuses the saved indexes and transparency; false here means only a product centre
            // set in the config causes a pan.
            selectProduct(mapController, displayedOverlay, displayedSevere, transparencyBias, resolutionBias, false, panToProduct);
        }
    }

    /**
     * selectProduct: select a product from the list of available products.
     *
     * @param mapController controller owning the map
     * @param overlayProductIndex index of the overlay product
     * @param otherIndexArray indexes of the other (severe) products
     * @param transparency transparency in percent, or -1 to use the product's own value
     * @param resolution not used
     * @param panToLocationFromSettingsActivity flag to force panning to the product
     * @param forcePan flag passed on to the other products
     */
    void selectProduct(final MapController mapController, int overlayProductIndex, int[] otherIndexArray, int transparency, int resolution, boolean panToLocationFromSettingsActivity, boolean forcePan){
        // Can we access the map yet?
        if (!mapController.isMapAvailable()) {
            // Nothing changes when the map is unavailable, including the saved selection.
            return;
        }

        // Remove all tile image layer (which are all overlays)
        WeatherMap map = mapController.getMap();
        // Every tile layer goes, including the non-animated tile layers added for unknown severe
        // codes, and these are rebuilt below.
        map.removeLayersByType(TileProductLayer.class);

        MapProductEntry overlayProduct = displayProductsTable.get(overlayProductIndex);
        // A null index array gives an empty product array; indexes the table cannot resolve leave
        // null slots, which setOtherProduct skips.
        MapProductEntry[] otherProducts = new MapProductEntry[otherIndexArray != null ? otherIndexArray.length : 0];
        if(otherIndexArray != null){
            for (int i = 0 ; i < otherIndexArray.length ; i++){
                otherProducts[i] = displayProductsTable.get(otherIndexArray[i]);
            }
        }

        // Qualify the displayed overlay
        if (overlayProduct == null){
            // Can't do anything at this point
            return;
        }

        // Transparency: if passed as -1, then use the value from the existing table; otherwise override.
        if (transparency == -1){
            // -1 is a sentinel only; any other value, even out of 0 to 100, is used as given.
            transparency = overlayProduct.transparency;
        }
        // Opacity is the inverse of transparency, so 30 percent transparency gives 0.7.
        float opacity = 1.0f - transparency / 100.0f; /* This is 0.0 - 1.0 */

        // Set delta time.  If it isn't provided in the config, use a default of 5 minutes.  Config
        // times are in seconds.
        float deltaMinutes = 5.0f;
        if (overlayProduct.deltaSeconds > 0) {
            // Seconds to minutes, for example 300 s gives 5.0 minutes between frames.
            deltaMinutes = (float)(overlayProduct.deltaSeconds / 60.0);
        }

        // Animated: We need to determine if an animated time history or if just animating one single

        //If this product has *future* frames to show, then it is a forecast product.
        if (overlayProduct.futureFrames > 0){

            //Forecast product.  Apply future frames as the max age.
            map.addLayer(TileProductLayer.class, new TileProductLayerOptions(overlayProduct.code, overlayProduct.config, deltaMinutes).opacity(opacity).zIndex(0.8f).maxAge(overlayProduct.futureFrames));

        }else{

            //If there are *past* frames to show then it is animated (an animated time history).
            //If it is unspecified then just put the one (latest one) frame on the map, no animation.
            if (overlayProduct.pastFrames > 0){
                // Total history span converted to hours and rounded, for example 12 frames at 5
                // minutes is 60 minutes, giving 1.
                int numMinutes = Math.round(overlayProduct.pastFrames * deltaMinutes / 60.0f); //delta minutes = minutes between frames

                // Short histories round to 0, for example 6 frames at 5 minutes is 0.5 and rounds
                // up to 1, but 5 frames at 5 minutes is 0.4 and rounds to 0; this keeps maxAge at
                // least 1.
                if (numMinutes < 1) numMinutes = 1;
                map.addLayer(TileProductLayer.class, new TileProductLayerOptions(overlayProduct.code, overlayProduct.config, deltaMinutes).opacity(opacity).zIndex(0.8f).maxAge(numMinutes).instancesLimit(overlayProduct.pastFrames));
            }else{
                //Not animated (not an animated time history), just put the one (latest one) frame on the map.
                map.addLayer(TileProductLayer.class, new TileProductLayerOptions(overlayProduct.code, overlayProduct.config, deltaMinutes).opacity(opacity).zIndex(0.8f).maxAge(1).instancesLimit(100));
            }

        }

        //Displayed / severe

        setOtherProduct(map, otherProducts, forcePan);

        // Pan to the product if requested, or if the center of the product is set.

        if (panToLocationFromSettingsActivity || (overlayProduct.panLat != -1000 && overlayProduct.panLon != -1000)) {
            // A true flag pans even when the config holds the -1000 sentinel coordinates, which
            // are passed through as they are.
            mapController.panToLocation(overlayProduct.panLat, overlayProduct.panLon, overlayProduct.zoomLevel);
        }

        // Update the selected product name
        selectedProductName = overlayProduct.displayName;

        // This map is filled but never used after this line.
        Map<String, String> productInfo = new HashMap<String, String>();
        productInfo.put("displayName", overlayProduct.displayName);

        // Set values
        displayedOverlay = overlayProductIndex;
        // The caller's array itself is kept, not a copy, and it may be null.
        displayedSevere = otherIndexArray;

        // Saves the transparency actually applied, so a -1 input is stored as the product's own
        // value.
        this.transparencyBias = transparency;
    }

    /**
     * setOtherProduct: this is the workhorse method that will actually add the different layers to the map.
     *
     * @param map map to add the layers to
     * @param otherProductCodeArray products to add
     * @param panToLocationFromSettingsActivity not used
     */
    private void setOtherProduct(WeatherMap map, MapProductEntry[] otherProductCodeArray, boolean panToLocationFromSettingsActivity){
        // Clears all known severe layer types first so layers from an earlier selection do not
        // pile up.
        removeOtherProducts(map);

        if(otherProductCodeArray == null){
            return;
        }

        for (int i = 0 ; i < otherProductCodeArray.length ; i++){
            final MapProductEntry otherProduct = otherProductCodeArray[i];

            if(otherProduct == null) {
                // Skip missing entries
                continue;
            }

            // A null code throws a NullPointerException in this string switch.
            switch (otherProduct.code) {
                case WATCHES_AND_WARNINGS:
                    // This one code adds both alert polygons and watches/warnings, and
                    // removeOtherProducts clears both types.
                    addLayer(map, AlertPolygonsLayer.class, new AlertPolygonsLayerOptions());
                    addLayer(map, WatchesWarningsLayer.class, new WatchesWarningsLayerOptions());
                    break;
                case LIGHTNING_STRIKES:
                    addLayer(map, LightningStrikesLayer.class, new LightningStrikesLayerOptions());
                    break;
                case BASIC_SENSORS:
                    addLayer(map, BasicSensorsLayer.class, new BasicSensorsLayerOptions()).setUseInfoWindow(true);
                    break;
                case NWS_STORM_VECTORS:
                    addNWSStormVectors(map);
                    break;
                case BARON_STORM_VECTORS:
                    addBaronStormVectors(map);
                    break;
                case NHC_TRACK:
                    addLayer(map, TropicalCycloneLayer.class, new TropicalCycloneLayerOptions()).setUseInfoWindow(true);
                    break;
                case EARTHQUAKES:

                    // An empty resource falls back to magnitude 3; any other text must parse as a
                    // float or Float.parseFloat throws.
                    String filter = context.getString(R.string.EarthquakeFilter);

                    float minimumMagnitude = filter.isEmpty() ? 3f : Float.parseFloat(filter);
                    EarthquakesLayer layer = addLayer(map, EarthquakesLayer.class, new EarthquakesLayerOptions());
                    // Uses 36 as the maximum age for earthquakes.
                    layer.setMaxAge(36);
                    layer.setMinMagnintude(minimumMagnitude);
                    layer.setUseInfoWindow(true);
                    break;
                case SPAGHETTI_PLOTS:
                    addLayer(map, SpaghettiPlotLayer.class, new SpaghettiPlotLayerOptions());
                    break;
                default:
                    // Unknown codes are treated as tile products, drawn with zIndex 0.1 so they
                    // sit under the 0.8 overlay.
                    addLayer(map, TileProductLayer.class, new TileProductLayerOptions(otherProduct.code, otherProduct.config, 1.0f).animated(false).zIndex(0.1f));
                    break;
            }
        }
    }

    private void removeOtherProduct(WeatherMap map, String otherProduct) {

        // The string switch below would throw on null, so this check fails first with a clear
        // message.
        Preconditions.checkNotNull(otherProduct, "product cannot be null");

        // Codes that are not listed, such as BUOYS, remove nothing.
        switch (otherProduct) {
            case POLYGON_ALERTS:
                removeLayersByType(map, AlertPolygonsLayer.class);
                break;
            case WATCHES_AND_WARNINGS:
                removeLayersByType(map, WatchesWarningsLayer.class);
                break;
            case LIGHTNING_STRIKES:
                removeLayersByType(map, LightningStrikesLayer.class);
                break;
            case BASIC_SENSORS:
                removeLayersByType(map, BasicSensorsLayer.class);
                break;
            case NWS_STORM_VECTORS:
                removeLayersByType(map, NWSStormVectorsLayer.class);
                break;
            case BARON_STORM_VECTORS:
                removeLayersByType(map, BaronStormVectorsLayer.class);
                break;
            case NHC_TRACK:
                removeLayersByType(map, TropicalCycloneLayer.class);
                break;
            case SPAGHETTI_PLOTS:
                removeLayersByType(map, SpaghettiPlotLayer.class);
                break;
            case EARTHQUAKES:
                removeLayersByType(map, EarthquakesLayer.class);
                break;
        }
    }

    /**
     * Each type is cleared once per call; the order does not matter because each removal is
     * independent.
     */
    private void removeOtherProducts(WeatherMap map) {
        removeOtherProduct(map, LIGHTNING_STRIKES);
        removeOtherProduct(map, POLYGON_ALERTS);
        removeOtherProduct(map, WATCHES_AND_WARNINGS);
        removeOtherProduct(map, BARON_STORM_VECTORS);
        removeOtherProduct(map, BASIC_SENSORS);
        removeOtherProduct(map, NHC_TRACK);
        removeOtherProduct(map, SPAGHETTI_PLOTS);
        removeOtherProduct(map, NWS_STORM_VECTORS);
        removeOtherProduct(map, EARTHQUAKES);
    }

    /**
     * addNWSStormVectors: create the layer in the map for the NWS Storm Vectors.
     *
     * @param map map to add the layer to
     */
    private void addNWSStormVectors(WeatherMap map) {
        final NWSStormVectorsLayer layer = addLayer(map, NWSStormVectorsLayer.class,
                new NWSStormVectorsLayerOptions());
        layer.setUseInfoWindow(true);
        // Tapping an info window opens the full-screen detail dialog.
        layer.setOnStormVectorInfowWindowClickListener(this::showStandardInfo);
    }

    /**
     * addBaronStormVectors: create the layer in the map for the Baron Storm Vectors.
     *
     * @param map map to add the layer to
     */
    private void addBaronStormVectors(WeatherMap map) {
        final BaronStormVectorsLayer layer = addLayer(map, BaronStormVectorsLayer.class,
                new BaronStormVectorsLayerOptions());
        layer.setUseInfoWindow(true);
        layer.setOnStormVectorInfowWindowClickListener(this::showStandardInfo);
    }

    /**
     * showStandardInfo: display the storm vector information window.
     *
     * @param vector storm vector to show
     */
    private void showStandardInfo(StormVector vector) {

        // Build the storm vector info layout
        final StormVectorInfoLayout infoLayout = new StormVectorInfoLayout(context);
        infoLayout.setStormVector(vector);
        infoLayout.setTitle(vector.getTitle());

        // A full-screen light theme with the title bar removed below; requestWindowFeature must
        // come before setContentView.
        Dialog modal = new Dialog(context, android.R.style.Theme_Light);

        modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modal.setContentView(infoLayout);
        modal.setOnDismissListener((dialog -> {
            dialog.dismiss();
        }));
        modal.show();
    }

    /**
     * Returns the layer typed as the requested class so callers can set options on it right away.
     */
    private <T extends Layer> T addLayer(WeatherMap map, Class<T> layerClass, LayerOptions options) {
        return map.addLayer(layerClass, options);
    }

    private <T extends Layer> void removeLayersByType(WeatherMap map, Class<T> layerClass) {
        map.removeLayersByType(layerClass);
    }
}
