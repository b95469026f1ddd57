package com.bradanor.velocityweather.Utilities.WMS;

import androidx.collection.LruCache;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;

/**
 * Implementation of the {@link WMSCache} interface that keeps the most recently used frames in
 * memory (at most 60), dropping the least recently used one when full.
 */
public final class InMemoryWMSCache implements WMSCache {
    private final LruCache<String, byte[]> cache = new LruCache<>(60);

    private String cacheKey(ProductInstance instance, MapHelper.WMSMapRect rect) {
        return instance.time + "/" + rect.frame + "/" + rect.imageWidth + "x" + rect.imageHeight;
    }

    @Override
    public synchronized byte[] get(ProductInstance instance, MapHelper.WMSMapRect rect) {
        return cache.get(cacheKey(instance, rect));
    }

    @Override
    public synchronized void put(ProductInstance instance, MapHelper.WMSMapRect rect, byte[] data) {
        cache.put(cacheKey(instance, rect), data);
    }

    @Override
    public synchronized void flush() {
        cache.evictAll();
    }
}
