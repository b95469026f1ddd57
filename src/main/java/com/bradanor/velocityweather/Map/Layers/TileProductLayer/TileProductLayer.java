/*
 * Shows a time-stamped tile product on the map and can animate it. onCreate copies settings from
 * TileProductLayerOptions and builds three helpers that share the product code and config: an
 * instances loader that finds the newest time, a tile loader that fetches tiles for that time, and
 * a WMS loader used by animation. Tiles are drawn only after the newest instance sets the tile
 * loader's timestamp, and refresh repeats that lookup. During animation the tile manager is hidden
 * and a ground overlay shows the frames that WMSAnimation delivers through the delegate methods
 * here.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import android.graphics.Bitmap;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.WMSAnimation;
import com.bradanor.velocityweather.Map.Animation.WMSAnimationDelegate;
import com.bradanor.velocityweather.Map.AnimationLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager.TileManager;
import com.bradanor.velocityweather.Map.PointQuery.NWSAlertsPointQuery;
import com.bradanor.velocityweather.Map.PointQuery.PointQueryContract;
import com.bradanor.velocityweather.Map.PointQuery.TileProductPointQuery;
import com.bradanor.velocityweather.Utilities.BitmapHelper;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A tile product layer renders tiles on the {@link com.google.android.gms.maps.GoogleMap} based on
 * the provided {@link TileProductLayerOptions layer options}.
 */
public class TileProductLayer extends AnimationLayer
        implements WMSAnimationDelegate {
    protected String productName;
    protected String productCode;
    protected String productConfig;
    /**
     * Set only between prepareAnimation and stopAnimation and null otherwise, which is why each
     * method that touches it checks first.
     */
    private GroundOverlay groundOverlay;

    private TileProductWMSLoader wmsLoader;
    private TileProductLoader productLoader;
    private TileManager tileManager;
    private TileProductInstancesLoader instancesLoader;

    /**
     * Kept in step with instancesLoader by the setters below; the loader reads these values only
     * when it builds a request.
     */
    private int instancesLimit;
    private int maxAge;

    // region Layer

    @Override
    protected void onCreate(LayerOptions options) {
        // Throws if the options are of another type. Every options constructor rejects a null
        // productCode, which the string switches in getPointQueryLoader rely on.
        TileProductLayerOptions layerOptions = Preconditions.checkInstanceOf(options, TileProductLayerOptions.class);
        Log.v(String.format("%s, %s, timestep - %f, limit - %d, maxAge - %d",
                layerOptions.productCode,
                layerOptions.productConfig,
                layerOptions.productTimestep,
                layerOptions.instancesLimit,
                layerOptions.getMaxAge()));

        animated = layerOptions.animated;
        productName = layerOptions.productName;
        productCode = layerOptions.productCode;
        productConfig = layerOptions.productConfig;
        timestep = layerOptions.productTimestep;
        maxAge = layerOptions.getMaxAge();
        instancesLimit = layerOptions.instancesLimit;

        instancesLoader = new TileProductInstancesLoader(productCode, productConfig, instancesLimit, maxAge);
        productLoader = new TileProductLoader(productCode, productConfig);
        wmsLoader = new TileProductWMSLoader(productCode, productConfig);
        // productLoader is the tile data source, so each tile the manager fetches uses whatever
        // timestamp productLoader holds at fetch time.
        tileManager = new TileManager(getContext(), this, productLoader);
        // Effective opacity is the map-wide opacity times the layer opacity, e.g. 0.5 * 0.8 = 0.4.
        tileManager.setProduct(productCode, getMapLayersOpacity() * getOpacity(), getZIndex());

        // No tiles are requested here; they are first drawn when this lookup returns an instance.
        loadNewestInstance(instancesLoader);
    }

    @Override
    protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
        super.onCameraChange(cameraPosition, projection);

        Log.v("position " + cameraPosition.toString());

        // Before the first instance arrives the timestamp is null, so camera moves request no
        // tiles yet.
        String timestamp = productLoader.getTimestamp();

        if(timestamp != null) {
            tileManager.updateTiles(getCameraPosition(), getProjection());
        }
    }

    @Override
    protected void onUpdateOpacity() {
        Log.v("opacity - " + getOpacity() + "mapOpacity - " + getMapLayersOpacity());

        // Update tiles opacity
        tileManager.setOpacity(getOpacity() * getMapLayersOpacity());

        // Update the ground overlay if one exists.
        if (groundOverlay == null) return;
        // Transparency is the complement of opacity: with an effective opacity of 0.4 the overlay
        // gets 1.0 - 0.4 = 0.6.
        groundOverlay.setTransparency(1.0f - getOpacity() * getMapLayersOpacity());
    }

    @Override
    protected void onRefresh() {
        // On failure the callback does nothing, so the current tiles stay on screen.
        loadNewestInstance(instancesLoader);
    }

    @Override
    protected void onDestroy() {
        Log.v("onDestroy");

        // Pending instance lookups are cancelled before the helpers they update are released.
        instancesLoader.cancel();
        instancesLoader = null;
        productLoader = null;
        tileManager.close();
        tileManager = null;
    }

    // endregion

    // region AnimationLayer

    @Override
    public void getPointQuery(LatLng coordinate, PointQueryContract.Callback callback) {
        Preconditions.checkNotNull(coordinate, "coordiante cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        // A new loader is built for each query, so it carries the timestamp and forecast issued
        // time that are current at call time.
        PointQueryContract.Loader loader = getPointQueryLoader();
        loader.getPointQuery(coordinate, callback);
    }

    @Override
    public Animation getAnimation() {
        // Non-animated layers return null, so callers must handle a missing animation.
        if (!animated) return null;
        // This layer is the delegate that receives frames, and instancesLoader, with its
        // instancesLimit and maxAge, supplies the instance list the animation asks for.
        return new WMSAnimation(timestep, getAlignedWMSMapRect(), this, wmsLoader, instancesLoader);
    }

    // endregion

    // region WMSAnimationDelegate

    @Override
    public void prepareAnimation(MapHelper.WMSMapRect wmsMapRect) {
        Log.v("wmsMapRect " + wmsMapRect.frame.toString());
        LatLngBounds bounds = getAlignedVisibleRegion();
        // The overlay starts hidden, with a bitmap sized to the WMS image, so nothing of it shows
        // until updateFrame supplies a frame.
        Bitmap bitmap = BitmapHelper.createBitmap(wmsMapRect.imageWidth, wmsMapRect.imageHeight, 0);
        groundOverlay = addGroundOverlay(new GroundOverlayOptions()
                .positionFromBounds(bounds)
                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                .zIndex(getZIndex())
                .visible(false)
                .transparency(1.0f - (getOpacity() * getMapLayersOpacity())));
    }

    @Override
    public void updateFrame(Animation animation, Bitmap bitmap) {
        // Frames that arrive before prepareAnimation or after stopAnimation are dropped.
        if (groundOverlay == null)
            return;

        if (bitmap != null) {
            groundOverlay.setVisible(true);
            groundOverlay.setImage(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            // A null frame hides the overlay rather than leaving the previous image up.
            groundOverlay.setVisible(false);
        }
    }

    @Override
    public void startAnimation() {
        // Tiles are hidden even when no overlay exists yet.
        tileManager.setVisible(false);

        if (groundOverlay == null)
            return;

        groundOverlay.setVisible(true);
    }

    @Override
    public void stopAnimation() {
        tileManager.setVisible(true);

        if (groundOverlay == null)
            return;

        groundOverlay.setVisible(false);
        // Removing the overlay and clearing the field means the next animation must go through
        // prepareAnimation again.
        groundOverlay.remove();
        groundOverlay = null;
    }

    // endregion

    // region Public

    public String getProductCode() {
        return productCode;
    }

    public String getProductConfig() {
        return productConfig;
    }

    public String getProductName() {
        return productName;
    }

    public void setInstancesLimit(int instancesLimit) {
        this.instancesLimit = instancesLimit;
        // Before onCreate there is no loader, so the value is kept only in this field; onCreate
        // then replaces it with the value from the options.
        if (instancesLoader == null) return;
        instancesLoader.setInstancesLimit(instancesLimit);
    }
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
        if (instancesLoader == null) return;
        instancesLoader.setMaxAge(maxAge);
    }

    // endregion

    // region Private

    private void loadNewestInstance(final TileProductInstancesLoader loader) {
        Log.v("updateProductInstances");
        loader.requestNewestProductInstance(new TileProductInstancesLoader.ProductInstanceCallback() {
            @Override
            public void onInstanceLoaded(ProductInstance instance, String forecastIssuedTime) {
                // If the response was empty, instance is null and there is nothing to draw.
                if (instance == null) return;
                // Timestamp and forecast time are set before updateTiles, so the tiles fetched for
                // this update use the new instance.
                productLoader.setTimestamp(instance.time);
                productLoader.setForecastIssuedTime(forecastIssuedTime);

                tileManager.updateTiles(getCameraPosition(), getProjection());
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
    }

    // Adds support for NWS alert product codes.
    private PointQueryContract.Loader getPointQueryLoader() {
        // Alert codes go to the NWS alert query with the "alert-" prefix removed, e.g.
        // "alert-all-poly" becomes "all-poly". Every other code queries the tile product at the
        // current timestamp.
        if (isAlertProduct(productCode)) {
            String type = mapAlertProductCode(productCode);
            return new NWSAlertsPointQuery(type);
        } else {
            TileProductPointQuery query = new TileProductPointQuery(productCode, productConfig);
            query.forecastIssuedTime = productLoader.getForecastIssuedTime();
            query.timestamp = productLoader.getTimestamp();
            return query;
        }
    }

    private String mapAlertProductCode(String productCode) {
        switch (productCode) {
            case "alert-all": return "all";
            case "alert-all-poly": return "all-poly";
            case "alert-poly": return "poly";
            case "alert-marine": return "marine";
        }

        // Returns a code unchanged when it is not one of the four alert codes; getPointQueryLoader
        // calls this only after isAlertProduct has matched.
        return productCode;
    }

    private boolean isAlertProduct(String productCode) {
        // Must list the same four codes as mapAlertProductCode, or a code could be treated as an
        // alert without being mapped.
        switch (productCode) {
            case "alert-all":
            case "alert-all-poly":
            case "alert-poly":
            case "alert-marine":
                return true;
            default:
                return false;
        }
    }

    // endregion
}
