/*
 * Map layer that draws a forecast product as map tiles and, when animated, swaps them for a single
 * ground overlay whose frames come from a WMS animation. onCreate fixes the product code and
 * config and builds a two-product instance loader, a tile loader and a WMS loader. It then asks
 * for the newest instance, which sets the tile loader's timestamp and issued time. As animation
 * delegate, the layer creates the overlay in prepareAnimation, shows it instead of the tiles in
 * startAnimation, sets each frame in updateFrame and removes it in stopAnimation. Point queries
 * reuse the tile loader's current timestamp and issued time.
 */
package com.bradanor.velocityweather.Map.Layers.NationalFutureProduct;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Animation.WMSAnimation;
import com.bradanor.velocityweather.Map.Animation.WMSAnimationDelegate;
import com.bradanor.velocityweather.Map.AnimationLayer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager.TileManager;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductInstancesLoader;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLoader;
import com.bradanor.velocityweather.Map.PointQuery.PointQueryContract;
import com.bradanor.velocityweather.Map.PointQuery.TileProductPointQuery;
import com.bradanor.velocityweather.Utilities.BitmapHelper;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class NationalFutureProductLayer extends AnimationLayer implements WMSAnimationDelegate {

    private NationalFutureProductInstancesLoader instancesLoader;
    private NationalFutureProductWMSLoader wmsLoader;

    private TileManager tileManager;
    private TileProductLoader tileLoader;
    /**
     * Created in prepareAnimation. startAnimation, stopAnimation and updateFrame all need it to
     * exist.
     */
    private GroundOverlay overlay;
    protected String productConfig;
    protected String productCode;
    protected String productName;

    /**
     * Passed by value to both instance loaders in onCreate, so later changes do not reach them.
     */
    public int maxAge;
    public int instancesLimit;

    @Override
    public Animation getAnimation() {
        if (!animated) {
            return null;
        }

        // A new animation is built on each call from the current timestep and aligned map rect,
        // with this layer as its delegate.
        return new WMSAnimation(timestep, getAlignedWMSMapRect(), this, wmsLoader, instancesLoader);
    }

    private PointQueryContract.Loader createPointQueryLoader() {
        // Copies the tile loader's timestamp and issued time so the query targets the frame the
        // tiles currently show. Both values are set by refreshNewestInstance.
        final TileProductPointQuery loader = new TileProductPointQuery(productCode, productConfig);
        loader.forecastIssuedTime = tileLoader.getForecastIssuedTime();
        loader.timestamp = tileLoader.getTimestamp();
        return loader;
    }

    @Override
    public void getPointQuery(LatLng coordinate, PointQueryContract.Callback callback) {
        Preconditions.checkNotNull(coordinate, "coordiante cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        final PointQueryContract.Loader loader = createPointQueryLoader();
        loader.getPointQuery(coordinate, callback);
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductConfig() {
        return productConfig;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    protected void onCameraChange(CameraPosition cameraPosition, Projection projection) {
        super.onCameraChange(cameraPosition, projection);
        // Refreshes the tiles for the new camera after the base class has handled the change.
        tileManager.updateTiles(getCameraPosition(), getProjection());
    }

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        NationalFutureProductLayerOptions options = Preconditions.checkInstanceOf(layerOptions, NationalFutureProductLayerOptions.class);

        animated = options.animated;
        productName = options.productName;
        // Product code and config are fixed here rather than taken from the options. The tile and
        // point-query loaders use only the first product code, while the instance and WMS loaders
        // combine both codes.
        productCode = "C39-0x0302-0";
        productConfig = "Mask1-Mercator";
        timestep = options.productTimestep;
        maxAge = options.getMaxAge();
        instancesLimit = options.instancesLimit;
        TileProductInstancesLoader firstLoader = new TileProductInstancesLoader("C39-0x0302-0", productConfig, instancesLimit, maxAge);
        TileProductInstancesLoader secondLoader = new TileProductInstancesLoader("C39-0x0309-0", productConfig, instancesLimit, maxAge);
        instancesLoader = new NationalFutureProductInstancesLoader(firstLoader, secondLoader);
        tileLoader = new TileProductLoader("C39-0x0302-0", productConfig);
        wmsLoader = new NationalFutureProductWMSLoader("C39-0x0302-0", "C39-0x0309-0", productConfig);

        tileManager = new TileManager(getContext(), this, tileLoader);
        // Effective opacity is the map layers' opacity times this layer's opacity.
        tileManager.setProduct(productCode, getMapLayersOpacity() *getOpacity(), getZIndex());
        // Tiles get a time only when this request answers with an instance.
        refreshNewestInstance(instancesLoader);
    }

    @Override
    protected void onDestroy() {
        tileManager.close();
    }

    @Override
    public void onRefresh() {
        refreshNewestInstance(instancesLoader);
    }

    @Override
    protected void onUpdateOpacity() {
        tileManager.setOpacity(getMapLayersOpacity() *getOpacity());
        if (overlay != null) {
            // Ground overlays take transparency, the inverse of opacity. Example: map opacity 0.8
            // times layer opacity 0.5 gives 0.4, so the transparency is 0.6.
            overlay.setTransparency(1.0F - getMapLayersOpacity() * getOpacity());
        }
    }

    @Override
    public void prepareAnimation(MapHelper.WMSMapRect rect) {
        LatLngBounds alignedBounds = getAlignedVisibleRegion();

        // A fully transparent placeholder sized to the animation image. Frames replace it in
        // updateFrame, and it stays hidden until startAnimation.
        Bitmap bitmap = BitmapHelper.createBitmap(rect.imageWidth, rect.imageHeight, Color.TRANSPARENT);
        GroundOverlayOptions options = new GroundOverlayOptions()
                .positionFromBounds(alignedBounds)
                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                .zIndex(getZIndex())
                .visible(false)
                .transparency(1.0F - getMapLayersOpacity() * getOpacity());

        overlay = addGroundOverlay(options);
    }

    @Override
    public void startAnimation() {
        // Tiles and overlay are swapped so that only one of them is visible at a time.
        tileManager.setVisible(false);
        overlay.setVisible(true);
    }

    @Override
    public void stopAnimation() {
        tileManager.setVisible(true);
        overlay.setVisible(false);
        // The overlay is removed from the map, so prepareAnimation must run again before the next
        // startAnimation.
        overlay.remove();
    }

    @Override
    public void updateFrame(Animation animation, Bitmap bitmap) {
        // A null frame hides the overlay instead of showing a stale image.
        if (bitmap != null) {
            overlay.setVisible(true);
            overlay.setImage(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            overlay.setVisible(false);
        }
    }

    private void refreshNewestInstance(NationalFutureProductInstancesLoader loader) {
        loader.requestNewestProductInstance(new TileProductInstancesLoader.ProductInstanceCallback() {
            @Override
            public void onInstanceLoaded(ProductInstance instance, String issuedTime) {
                // A null instance leaves the previous timestamp and tiles untouched.
                if (instance == null) return;
                tileLoader.setTimestamp(instance.time);
                tileLoader.setForecastIssuedTime(issuedTime);
                tileManager.updateTiles(getCameraPosition(), getProjection());
            }

            @Override
            public void onDataNotAvailable() {

            }
        });
    }
}
