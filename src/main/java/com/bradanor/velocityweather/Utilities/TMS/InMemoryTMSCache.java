package com.bradanor.velocityweather.Utilities.TMS;

import androidx.collection.LruCache;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

/**
 * Implementation of the {@link TMSCache} interface that caches tiles in an LRU cache, i.e.,
 * only a limited number of tiles are held in memory and each time a tile is accessed it
 * moves to the top of the cache. When the cache is full and a new tile comes in,
 * the least recently used tile is removed.
 */
public final class InMemoryTMSCache implements TMSCache {
    private final LruCache<String, byte[]> cache;

    public InMemoryTMSCache() {

        // With LruCache's default entry size of 1, this holds at most 125 tiles, whatever their
        // byte length.
        cache = new LruCache<>(125);
    }

    private String cacheKey(ProductInstance instance, int x, int y, int zoom) {

        // separators keep keys of different tiles apart, e.g. (1, 12) and (11, 2)
        return instance.time + "/" + x + "/" + y + "/" + zoom;
    }
    @Override
    public synchronized void flush() {

        cache.evictAll();
    }

    @Override
    public synchronized byte[] get(ProductInstance instance,int x, int y, int z) {

        return cache.get(cacheKey(instance,x,y,z));
    }

    @Override
    public synchronized void put(ProductInstance instance, int x, int y, int z, byte[] data) {

        // The first data stored for a tile stays; later puts for the same key are ignored until
        // eviction or flush.
        if (cache.get(cacheKey(instance,x,y,z)) == null) {

            cache.put(cacheKey(instance, x, y, z), data);
        }
    }
}
