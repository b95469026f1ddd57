package com.bradanor.velocityweather.Utilities.TMS;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

/**
 * Keeps TMS tiles by product instance and tile position.
 */
public interface TMSCache {
    byte[] get(ProductInstance instance, int x, int y, int z);

    void put(ProductInstance instance, int x, int y, int z, byte[] data);

    void flush();
}
