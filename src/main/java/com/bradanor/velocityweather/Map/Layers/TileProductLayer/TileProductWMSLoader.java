package com.bradanor.velocityweather.Map.Layers.TileProductLayer;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Requests.WMSProductRequest;
import com.bradanor.velocityweather.Map.Animation.WMSDataSource;
import com.bradanor.velocityweather.Utilities.MapHelper;

/**
 * The {@link WMSDataSource} of a {@link TileProductLayer}: one WMS image of the product for a frame's
 * rectangle and instance.
 */
public class TileProductWMSLoader implements WMSDataSource {
    private final String productCode;
    private final String productConfig;

    public TileProductWMSLoader(String productCode, String productConfig) {
        this.productCode = productCode;
        this.productConfig = productConfig;
    }

    /**
     * @param token the forecast issue time of the instances, for forecast products.
     */
    @Override
    public byte[] requestWMSFrame(MapHelper.WMSMapRect mapRect, ProductInstance instance, String token) {
        return new WMSProductRequest(productCode, productConfig, mapRect.upperRight, mapRect.lowerLeft,
                mapRect.imageWidth, mapRect.imageHeight, instance.time, token).executeSync();
    }
}
