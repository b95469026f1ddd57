package com.bradanor.velocityweather.Utilities.WMS;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

/**
 * Keeps WMS frames by product instance and map rectangle.
 */
public interface WMSCache {
    byte[] get(ProductInstance instance, MapHelper.WMSMapRect rect);

    void put(ProductInstance instance, MapHelper.WMSMapRect rect, byte[] data);

    void flush();
}
