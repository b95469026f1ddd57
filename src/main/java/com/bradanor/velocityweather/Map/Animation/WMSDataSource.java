package com.bradanor.velocityweather.Map.Animation;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

/**
 * Fetches the image of one WMS frame; called off the main thread.
 */
public interface WMSDataSource {
    byte[] requestWMSFrame(MapHelper.WMSMapRect mapRect, ProductInstance instance, String token);
}
