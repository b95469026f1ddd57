package com.bradanor.velocityweather.UI.LegendsBar;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.LruCache;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Model to get the legend data.
 */
public class LegendsBarModel implements LegendsBarContract.Model {
    private LruCache<String, Legend> cache;
    /**
     * A single worker thread, shared by all models, serializes fetches started on cache misses.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Constructor
     */
    public LegendsBarModel() {
        // Holds at most 10 legends; older entries are evicted least-recently-used first.
        cache = new LruCache<>(10);
    }

    @Override
    public void getLegend(final String code, final String config, final LegendsBarContract.LegendLoaderCallback callback) {
        Preconditions.checkNotNull(code, "code cannot be null");
        Preconditions.checkNotNull(config, "config cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        final String key = buildKey(code, config);
        final Legend cachedLegend = getCachedLegend(key);

        // Cache hits are still posted to the main thread, so callers always receive results
        // asynchronously on the main looper.
        if (cachedLegend != null) {
            postLegendLoaded(cachedLegend, callback);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadLegend(code, config, key, callback);
                }
            });
        }
    }

    /**
     * Private method that loads the Legend from the VelocityWeatherAPI and caches it.
     * @param code the product code.
     * @param config the product code config.
     * @param key the key of the cached Legend.
     * @param callback the call back.
     */
    private void loadLegend(final String code, final String config, final String key, final LegendsBarContract.LegendLoaderCallback callback) {
        fetchLegendFromApi(code, config, new APICallback<Legend>() {
            @Override
            public void onResponse(final Legend legend) {
                // Cached before notifying so a follow-up request for the same key hits the cache.
                cacheLegend(key, legend);
                postLegendLoaded(legend, callback);
            }

            @Override
            public void onError(final Error error) {
                postNotAvailable(callback);
            }
        });
    }

    /**
     * A private method to fetch Legend data by using the VelocityWeatherAPI.
     * @param code the product code.
     * @param config the product config.
     * @param callback the call back.
     */
    private void fetchLegendFromApi(final String code, final String config, final APICallback<Legend> callback) {
        VelocityWeatherAPI.miscellaneous().requestLegend(code, config, new APICallback<Legend>() {
            @Override
            public void onResponse(final Legend response) {
                callback.onResponse(response);
            }

            @Override
            public void onError(final Error error) {
                callback.onError(error);
            }
        });
    }

    private void notifyLoaded(final LegendsBarContract.LegendLoaderCallback callback, final Legend legend) {
        callback.onLegendLoaded(legend);
    }

    private void postLegendLoaded(final Legend legend, final LegendsBarContract.LegendLoaderCallback callback) {
        // Callbacks always run on the main looper, as they touch views through the presenter.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyLoaded(callback, legend);
            }
        });
    }

    private void notifyNotAvailable(final LegendsBarContract.LegendLoaderCallback callback) {
        callback.onDataNotAvailable();
    }

    private void postNotAvailable(final LegendsBarContract.LegendLoaderCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyNotAvailable(callback);
            }
        });
    }

    /**
     * Build a key from the Legend code and Config.
     * @param code the product code.
     * @param config the product config.
     * @return the key.
     */
    private String buildKey(final String code, final String config) {
        // The code length prefix keeps distinct code/config pairs from sharing a key.
        return code.length() + ":" + code + config;
    }

    /**
     * Cache the Legend data in memory.
     * @param key the Legend key.
     * @param legend the Legend data.
     */
    private void cacheLegend(final String key, final Legend legend) {
        Preconditions.checkNotNull(key, "key cannot be null");
        Preconditions.checkNotNull(legend, "legend cannot be null");
        cache.put(key, legend);
    }

    /**
     * Returns the cached Legend data.
     * @param key the Legend key.
     * @return the cached Legend, or null if none is cached.
     */
    private Legend getCachedLegend(final String key) {
        return cache.get(key);
    }
}
