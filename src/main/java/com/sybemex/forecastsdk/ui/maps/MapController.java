/*
 * Drives a WeatherMap view from persisted map settings and forwards its animation events to a
 * delegate. The constructor builds a MapProductController and, unless told to skip, fills the
 * inner MapSettings from the MapsConfiguration shared preferences. initMap must then be called
 * with the view before the update, pan, animation and save paths run, because they dereference
 * map. Product selection goes through the product controller, while camera position, map type and
 * display flags live in MapSettings, whose save method writes them back to preferences. Delegate
 * callbacks fire only when a delegate is set.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapController implements WeatherMap.AnimationListener {

    /**
     * Holds the same text as the preference and bundle key used for the location-pin flag.
     */
    public static final String LOCATION_PINS = "showLocationPins";

    public MapControllerDelegate delegate;
    public boolean centeredMapOnAlertLocations = false;
    /**
     * Copied from the settings' primary product once, in the constructor; later updates change
     * settings.primaryProduct but not this field.
     */
    public int primaryMapProduct;

    /**
     * Set when toggleLapse starts the animation; onPause and toggleLapse stop the animation only
     * while it is true, and updateMap clears it without stopping anything.
     */
    protected boolean lapseActive = false;
    protected WeatherMap map;
    /**
     * Becomes true part way through initMap and false again in destroy; isMapAvailable needs it
     * together with a non-null map.
     */
    protected boolean weatherMapLoaded;
    private Context context;
    private MapSettings settings = new MapSettings();
    private MapProductController productController;

    /**
     * When skipSettingsLoad is true the field initializers stay in effect, so primaryMapProduct is
     * -1 and the centre is the in-memory default rather than a stored position.
     */
    MapController(Context context, Boolean skipSettingsLoad) {
        this.context = context;
        productController = new MapProductController(context);

        if (!skipSettingsLoad) {
            loadSettings();
        }

        primaryMapProduct = settings.primaryProduct;
    }

    /**
     * Stops only a time lapse started through toggleLapse; an animation started by
     * startMapAnimation leaves lapseActive false and keeps running.
     */
    public void onPause() {
        if (map == null) {
            return;
        }

        if (lapseActive) {
            map.stopAnimation();
            lapseActive = false;
        }
    }

    /**
     * Returns false and does nothing before initMap; otherwise refreshes the product configuration
     * and reapplies the stored settings without forcing a refresh.
     */
    public boolean onResume() {
        if (map == null) {
            return false;
        }

        productController.updateProductConfig();
        updateMapForSettings(false);

        return true;
    }

    /**
     * Clears map and the loaded flag so that isMapAvailable returns false afterwards; a second
     * call does nothing because of the null check.
     */
    public void destroy() {
        if (map != null) {
            map.stopAnimation();
            map.invalidate();
            map = null;
            weatherMapLoaded = false;
        }
    }

    public WeatherMap getMap() {
        return map;
    }

    /**
     * -1 means no map is attached; buildBundleForMapLayersActivity passes this value on, and
     * update(Intent) ignores a mapType of -1.
     */
    public int getMapType() {
        if (map == null) {
            return -1;
        }
        return map.getMapType();
    }

    public int getTransparencyBias() {
        return settings.transparencyBias;
    }

    public boolean shouldShowLegend() {
        return settings.showLegend;
    }

    public boolean shouldShowLocationPins() {
        return settings.showLocationPins;
    }

    public boolean shouldUseLongPressQuery() {
        return settings.useLongPressQuery;
    }

    public boolean shouldUseViewCentering() {
        return settings.useViewCentering;
    }

    public boolean isMapAvailable() {
        return (map != null && weatherMapLoaded);
    }

    /**
     * Returns a new empty list until initMap has finished, so callers need no null check.
     */
    public <T extends Layer> List<T> getMapLayersByType(Class<T> type) {
        if (!isMapAvailable()) {
            return new ArrayList<T>();
        }
        return map.getLayersByType(type);
    }

    MapProductEntry getDisplayedProduct() {
        return productController.getDisplayedProduct();
    }

    /**
     * The display keys written here match the ones MapSettings.update(Intent) reads back from the
     * layers screen result.
     */
    Bundle buildBundleForMapLayersActivity() {
        Bundle bundle = productController.buildBundleForMapLayersActivity();

        bundle.putInt("mapType", getMapType());
        bundle.putInt("transparencyBias", settings.transparencyBias);
        bundle.putBoolean("showLegend", settings.showLegend);
        bundle.putBoolean("showLocationPins", settings.showLocationPins);
        bundle.putBoolean("viewCentering", settings.useViewCentering);
        bundle.putBoolean("longPressQuery", settings.useLongPressQuery);

        return bundle;
    }

    public void initMap(WeatherMap map) {
        this.map = map;

        // Only "hybrid", in any letter case, yields type 4; "normal" and every other value keep
        // type 1.
        String defAuxLineLayerType = BaronForecast.getInstance().getDefaultMapType();
        int defAuxLayer = 1;
        if (!defAuxLineLayerType.equalsIgnoreCase("normal")) {
            if (defAuxLineLayerType.equalsIgnoreCase("hybrid")) {
                defAuxLayer = 4;
            }
        }

        // The default replaces settings.mapType only when no type has been stored, so a type read
        // by load stays in settings.
        SharedPreferences preferences = context.getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE);
        int mapType = preferences.getInt("mapType", defAuxLayer);
        if (!preferences.contains("mapType")) {
            settings.mapType = mapType;
        }
        // The stored type is applied first and is later overwritten by settings.mapType, which
        // takes the SDK default type when no type is stored.
        this.map.setMapType(mapType);

        centerMapOnSettings();

        this.map.setAnimationListener(this);

        this.map.setAnimationStep(75);

        // Set before the settings are applied below, so isMapAvailable already returns true during
        // that update and any pans it triggers.
        weatherMapLoaded = true;

        map.setMapType(settings.mapType);
        centerMapOnSettings();

        // update map using loaded settings object without forcing a product refresh
        updateMapForSettings(false);

        if (delegate != null) {
            delegate.mapLoaded();
        }
    }

    /**
     * When the stored position is judged invalid, the delegate is asked to centre on the current
     * location, but the camera is still moved to the settings coordinates afterwards. With nothing
     * stored, load yields 40 and -95, which hasValidCoordinates rejects because the longitude is
     * -95.
     */
    void centerMapOnSettings() {
        if (!settings.hasValidCoordinates()) {
            if (delegate != null) {
                delegate.centerMapOnCurrentLocation();
            }
        }

        map.moveCamera(new LatLng(settings.latitude, settings.longitude), settings.zoom);
    }

    /**
     * Keeps the current zoom and goes through the four-argument overload, which saves the position
     * and animates.
     */
    void panToLocation(final double latitude, final double longitude) {
        panToLocation(latitude, longitude, map.getCameraPosition().zoom, true);
    }

    void panToLocation(final double latitude, final double longitude, final float zoom) {
        final boolean animate = true;
        panToLocation(latitude, longitude, zoom, animate);
    }

    /**
     * useSavedZoom is not read here; the call always passes true for saving and for animating, so
     * every overload except the five-argument one stores the position and animates.
     */
    void panToLocation(final double latitude, final double longitude, final float zoom, boolean useSavedZoom) {
        panToLocation(latitude, longitude, zoom, true, true);
    }

    void panToLocation(final double latitude, final double longitude, final float zoom, boolean useSavedZoom, boolean animate) {
        // Out-of-range coordinates, such as latitude 95, are dropped without notice, as are calls
        // made before initMap completes.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return;
        }

        if (!isMapAvailable()) {
            return;
        }

        // A zoom of -1 keeps the camera's current zoom.
        float z = (zoom == -1)
                ? map.getCameraPosition().zoom
                : zoom;

        // save() stores the live camera target, so the requested coordinates are written over it
        // afterwards.
        if (useSavedZoom) {
            settings.latitude = latitude;
            settings.longitude = longitude;
            settings.zoom = z;
            settings.save();
            // Coordinates are stored as micro-degree ints, truncated toward zero: 45.5 becomes
            // 45500000, and load scales them back by 1e-6.
            context.getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE).edit()
                    .putInt("latitude", (int) (latitude * 1e6))
                    .putInt("longitude", (int) (longitude * 1e6))
                    .putFloat("zoom", z)
                    .apply();
        }

        if (animate) {
            map.animateCamera(new LatLng(latitude, longitude), z);
        } else {
            map.moveCamera(new LatLng(latitude, longitude), z);
        }
    }

    /**
     * Needs a non-null map, since it reads the map type directly. Applies the product through the
     * product controller, switches the map type only when it differs, then records every argument
     * in settings without writing preferences.
     */
    void updateMap(int productId, int[] severeProductIds, int mapType, int transparencyBias, boolean showLegend,
                   boolean showLocationPins, boolean useViewCentering, boolean useLongPressQuery, boolean forceRefresh, boolean restartAnimation) {
        // resolutionBias2 wins unless it is -1, and a result of 50 is raised to 100, so with the
        // defaults (-1 and 50) the product controller receives 100.
        int resolution = (settings.resolutionBias2 != -1)
                ? settings.resolutionBias2
                : settings.resolutionBias;

        if (resolution == 50) {
            resolution = 100;
        }

        // Only the flag is cleared; a running animation keeps going, and the next toggleLapse will
        // start the animation rather than stop it.
        lapseActive = false;

        productController.selectProduct(this, productId, severeProductIds, transparencyBias, resolution, forceRefresh, restartAnimation);

        if (delegate != null) {
            delegate.updateProductIndicators();
        }

        if (mapType != map.getMapType()) {
            map.setMapType(mapType);
        }

        // The save flag is false, so these values stay in memory only. update stores productId as
        // primaryProduct, and sets it to -1 when productId is negative.
        settings.update(productId, severeProductIds, mapType, transparencyBias, showLegend, showLocationPins, useViewCentering,
                useLongPressQuery, false);

        if (delegate != null) {
            delegate.mapUpdated();
        }
    }

    /**
     * Refreshes the currently selected product without touching settings.
     */
    void updateMap(boolean forceRefresh) {
        productController.updateSelectedProduct(this, forceRefresh);
    }

    /**
     * Replays the stored settings through updateMap, asking for an animation restart and no forced
     * refresh.
     */
    void updateMapForSettings(boolean forceRefresh) {
        int resolution = (settings.resolutionBias2 != -1)
                ? settings.resolutionBias2
                : settings.resolutionBias;

        updateMap(settings.primaryProduct, settings.secondaryProducts, settings.mapType, settings.transparencyBias, settings.showLegend,
                settings.showLocationPins, settings.useViewCentering, settings.useLongPressQuery, false, true);
    }

    // show / hide legend

    public void showLegend() {
        // save reads the camera position from map, so these setters need initMap to have run; each
        // one also writes the current camera target to preferences.
        settings.showLegend = true;
        settings.save();
    }

    public void hideLegend() {
        settings.showLegend = false;
        settings.save();
    }

    public void setShowLegend(boolean showLegend) {
        settings.showLegend = showLegend;
        settings.save();
    }

    // show / hide location pins

    public void showLocationPins() {
        settings.showLocationPins = true;
        settings.save();
    }

    public void hideLocationPins() {
        settings.showLocationPins = false;
        settings.save();
    }

    public void setShowLocationPins(boolean showLocationPins) {
        settings.showLocationPins = showLocationPins;
        settings.save();
    }

    // map padding

    public void setMapPadding(int x, int y, int w, int z) {
        if (!isMapAvailable()) {
            return;
        }

        map.setPadding(x, y, w, z);
    }

    // overlays / bundles

    public void updateSettingsWithIntent(Intent result) {
        // Replaces products and display flags from the layers screen result and persists them;
        // missing extras fall back to the fixed defaults in update(Intent), not to the current
        // values.
        settings.update(result, true);
    }

    public void setScrollGestureControlsEnabled(boolean enabled) {
        if (!isMapAvailable()) {
            return;
        }

        map.setScrollGesturesEnabled(enabled);
    }

    // animation

    void startMapAnimation() {
        map.startAnimation();
    }

    void stopMapAnimation() {
        map.stopAnimation();
    }

    void pauseMapAnimation() {
        map.pauseAnimation();
    }

    void setMapAnimationProgress(int progress) {
        map.setAnimationProgress(progress);
    }

    /**
     * Returns the new lapse state, or false when no map is attached.
     */
    boolean toggleLapse() {
        if (map != null) {
            if (lapseActive) {
                map.stopAnimation();
                lapseActive = false;
                return false;
            }

            map.startAnimation();
            lapseActive = true;
            return true;
        }
        return false;
    }

    // animation listener methods

    @Override
    public void onAnimationStop(WeatherMap map) {
        // Each animation callback forwards to the delegate only if one is set, and the log line
        // sits inside the same check.
        if (delegate != null) {
            delegate.setAnimationBarState(AnimationBar.AnimationBarState.STOPPED);
            Log.e("weatherMapExt Animation", "Animation STOPPED");
        }
    }

    @Override
    public void onAnimationStart(WeatherMap map) {
        if (delegate != null) {
            delegate.setAnimationBarState(AnimationBar.AnimationBarState.PLAYING);
            Log.e("weatherMapExt Animation", "Animation STARTED");
        }
    }

    @Override
    public void onAnimationProgressChanged(WeatherMap map, Date date, int progress) {
        if (delegate != null) {
            delegate.setAnimationBarProgress(date, progress);
            Log.e("weatherMapExt Animation", "Animation progress = " + progress);
        }
    }

    @Override
    public void onAnimationLoadingStart(WeatherMap map) {

    }

    @Override
    public void onAnimationLoadingProgressChanged(WeatherMap map, int currentProgress, int total) {

    }

    @Override
    public void onAnimationLoadingFinish(WeatherMap map) {

    }

    // persistence methods

    private void saveSettings() {
        settings.save();
    }

    private void loadSettings() {
        settings.load();
    }

    // interfaces

    public interface MapLoadedCallback {
        void onMapLoaded();
    }

    public interface LegendLoadedCallback {
        void onLegendLoaded();
    }

    // settings class

    private class MapSettings {
        // map view
        public double latitude = 39.8283;
        /**
         * These in-memory defaults apply only when load is skipped; load falls back to 40 and -95
         * instead.
         */
        public double longitude = -98.5795;
        public float zoom = 3;

        // layers
        public int mapType = 1;

        // helpers
        public boolean useLongPressQuery = false;
        public boolean useViewCentering = false;
        public boolean showLegend = true;
        public boolean showLocationPins = true;

        // weather overlays
        public int transparencyBias = 50;
        /**
         * -1 means unset, in which case updateMap uses resolutionBias.
         */
        public int resolutionBias2 = -1;
        public int resolutionBias = 50;

        /**
         * -1 marks no primary product, and save then removes the stored key.
         */
        public int primaryProduct = -1;
        /**
         * May become null through update; save treats null the same as empty.
         */
        public int[] secondaryProducts = new int[0];

        /**
         * Needs map to be set, since it reads the camera position; the position keys are skipped
         * only when the camera or its target is null. Products are stored by name rather than by
         * id.
         */
        public void save() {
            SharedPreferences settings = context.getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            CameraPosition cp = map.getCameraPosition();
            if (cp != null && cp.target != null) {
                editor.putInt("latitude", (int) (cp.target.latitude * 1e6));
                editor.putInt("longitude", (int) (cp.target.longitude * 1e6));
                editor.putFloat("zoom", cp.zoom);
            }

            editor.putInt("mapType", mapType);
            editor.putBoolean("showLegend", showLegend);
            editor.putBoolean("showLocationPins", showLocationPins);
            editor.putBoolean("viewCentering", useViewCentering);
            editor.putBoolean("longPressQuery", useLongPressQuery);

            editor.putInt("transparencyBias", transparencyBias);
            editor.putInt("resolutionBias2", resolutionBias2);
            editor.putInt("resolutionBias", resolutionBias);

            if (primaryProduct < 0) {
                editor.remove("primaryProduct");
            } else {
                editor.putString("primaryProduct", productController.getProductNameForID(primaryProduct));
            }

            if (secondaryProducts == null || secondaryProducts.length == 0) {
                editor.remove("secondaryProducts");
            } else {
                // A set drops duplicate names and their order, so load may rebuild the ids in a
                // different order.
                Set<String> secondaryProductNames = new HashSet<>();
                for (int i = 0; i < secondaryProducts.length; i++) {
                    secondaryProductNames.add(productController.getProductNameForID(secondaryProducts[i]));
                }

                editor.putStringSet("secondaryProducts", secondaryProductNames);
            }

            editor.apply();
        }

        /**
         * Every field gets a default when its key is missing; here viewCentering defaults to true,
         * while the field initializer starts it at false.
         */
        public void load() {
            SharedPreferences settings = context.getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE);

            this.showLegend = settings.getBoolean("showLegend", true);
            this.showLocationPins = settings.getBoolean("showLocationPins", true);

            this.mapType = settings.getInt("mapType", 1);
            // Stored ints are micro-degrees; with no stored key the result is 40 and -95.
            this.latitude = settings.getInt("latitude", 40000000) * 1e-6;
            this.longitude = settings.getInt("longitude", -95000000) * 1e-6;
            this.zoom = settings.getFloat("zoom", 3);

            this.transparencyBias = settings.getInt("transparencyBias", 50);
            this.resolutionBias2 = settings.getInt("resolutionBias2", -1);
            this.resolutionBias = settings.getInt("resolutionBias", 50);

            this.useLongPressQuery = settings.getBoolean("longPressQuery", false);
            this.useViewCentering = settings.getBoolean("viewCentering", true);

            this.primaryProduct = productController.getPrimaryProductIDForName(settings.getString("primaryProduct", ""));

            final Set<String> secondaryProductSet = settings.getStringSet("secondaryProducts", null);
            // With no stored set, a plain string under the same key is read, defaulting to empty,
            // and a one-element array holds whatever id the controller returns for it, so load
            // never leaves secondaryProducts empty or null.
            if (secondaryProductSet == null) {
                final int id = productController.getSecondaryProductIDForName(settings.getString("secondaryProducts", ""));
                this.secondaryProducts = new int[1];
                this.secondaryProducts[0] = id;
            } else {
                this.secondaryProducts = new int[secondaryProductSet.size()];
                int index = 0;
                for (String secondaryProduct : secondaryProductSet) {
                    this.secondaryProducts[index] = productController.getSecondaryProductIDForName(secondaryProduct);
                    index++;
                }
            }
        }

        public void update(int productID, int[] severeProductIds, int mapType, int transparencyBias, boolean showLegend,
                           boolean showLocationPins, boolean viewCentering, boolean longPressQuery, boolean save) {
            this.showLegend = showLegend;
            this.showLocationPins = showLocationPins;
            this.useViewCentering = viewCentering;
            this.useLongPressQuery = longPressQuery;
            this.mapType = mapType;
            this.transparencyBias = transparencyBias;

            // Only a negative id clears the primary product, and only an empty or null array
            // clears the secondary ones. Otherwise both take the given values.
            if (productID < 0) {
                primaryProduct = -1;
            } else {
                primaryProduct = productID;
            }

            if (severeProductIds == null || severeProductIds.length == 0) {
                secondaryProducts = null;
            } else {
                secondaryProducts = severeProductIds;
            }

            if (save) {
                save();
            }
        }

        /**
         * Missing extras take fixed defaults, so a result without them resets the flags, and
         * longPressQuery defaults to true here. Only mapType keeps its current value, when the
         * extra is absent or -1. secondaryProducts becomes null when the array extra is absent.
         */
        public void update(Intent result, boolean save) {
            primaryProduct = result.getIntExtra("selectedOverlay", -1);
            secondaryProducts = result.getIntArrayExtra("selectedSevereArray");
            transparencyBias = result.getIntExtra("transparencyBias", 50);
            showLegend = result.getBooleanExtra("showLegend", true);
            showLocationPins = result.getBooleanExtra("showLocationPins", true);
            useViewCentering = result.getBooleanExtra("viewCentering", true);
            useLongPressQuery = result.getBooleanExtra("longPressQuery", true);

            int scheme = result.getIntExtra("mapType", -1);
            if (scheme != -1) {
                mapType = scheme;
            }

            if (save) {
                save();
            }
        }

        /**
         * A position counts as invalid when the latitude is exactly -40 or the longitude exactly
         * -95, as with the load defaults (40, -95).
         */
        public boolean hasValidCoordinates() {
            return (latitude != -40) && (longitude != -95);
        }
    }
}
