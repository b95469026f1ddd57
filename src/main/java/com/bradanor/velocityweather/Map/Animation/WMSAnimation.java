/*
 * Loads and plays a WMS map animation as a series of cached image frames. fetchFrames asks the
 * instances data source for the available product instances, keeps them with their token, and
 * reports their dates to the listener. loadFrames maps the requested dates to distinct nearest
 * instances and downloads uncached ones on an eight-thread pool, reporting progress as each frame
 * is cached. updateFrame then decodes the cached frame nearest to a date for the delegate.
 * fetchFrames must run before loadFrames and updateFrame, since they read the stored instances and
 * token; cancelAnimation stops the pool and empties the cache.
 */
package com.bradanor.velocityweather.Map.Animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.bradanor.velocityweather.Utilities.ProductInstanceHelper;
import com.bradanor.velocityweather.Utilities.WMS.InMemoryWMSCache;
import com.bradanor.velocityweather.Utilities.WMS.WMSCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class WMSAnimation extends Animation {
    /**
     * Holds encoded image bytes keyed by product instance and map rectangle, shared by the frame
     * loads on the pool threads and by updateFrame; cancelAnimation empties it.
     */
    private WMSCache cache = new InMemoryWMSCache();
    private float timestep;
    private WMSProductInstancesDataSource productInstancesDataSource;
    private WMSDataSource dataSource;
    private MapHelper.WMSMapRect mapRect;
    private WMSAnimationDelegate delegate;
    /**
     * Set by fetchFrames and passed with every frame request, so frames are fetched for the same
     * instance set that was listed.
     */
    private String instancesToken;
    /**
     * Null until fetchFrames succeeds; it is a copy of the list the data source delivered,
     * replaced by each later fetch.
     */
    private List<ProductInstance> instances;
    /**
     * The pool of the most recent loadFrames call, or null after cancelAnimation.
     */
    private ExecutorService executor;

    public WMSAnimation(float timestep, MapHelper.WMSMapRect mapRect, WMSAnimationDelegate delegate, WMSDataSource dataSource, WMSProductInstancesDataSource productInstancesDataSource) {
        this.timestep = timestep;

        this.mapRect = Preconditions.checkNotNull(mapRect, "mapRect cannot be null");
        this.delegate = Preconditions.checkNotNull(delegate, "delegate cannot be null");
        this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource cannot be null");
        this.productInstancesDataSource = Preconditions.checkNotNull(productInstancesDataSource, "productInstancesDataSource cannot be null");
    }

    private static List<Date> toDates(List<ProductInstance> instances) {
        List<Date> dates = new ArrayList<>();
        for (ProductInstance instance: instances) {
            dates.add(instance.date);
        }
        return dates;
    }

    @Override
    public void cancelAnimation() {
        // Shutting down interrupts running downloads, and the retry loops of its tasks end because
        // they check isShutdown.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        delegate.stopAnimation();
        flushCache();
    }

    @Override
    public float getTimestep() {
        return timestep;
    }

    @Override
    public boolean isFrameExist(Date date) {
        // If no instance is near the date, the frame is reported as existing, so loadFrames counts
        // it as done instead of fetching it.
        ProductInstance instance = ProductInstanceHelper.getNearest(instances, date, timestep);
        if (instance == null)
            return true;

        byte[] image = getCachedFrame(instance);
        return image != null;
    }

    @Override
    public void prepareAnimation() {
        delegate.prepareAnimation(getMapRect());
    }

    @Override
    public void startAnimation() {
        delegate.startAnimation();
    }

    private byte[] getCachedFrame(ProductInstance instance) {
        return cache.get(instance, mapRect);
    }

    private MapHelper.WMSMapRect getMapRect() {
        return mapRect;
    }

    /**
     * Resolves each date to its nearest instance and keeps each instance once, so when two dates
     * resolve to the same instance, total counts one frame and only one task downloads it.
     */
    private List<ProductInstance> getNearestInstances(List<Date> dates) {
        List<ProductInstance> nearestInstances = new ArrayList<>();
        for (Date date:
             dates) {
            ProductInstance instance = ProductInstanceHelper.getNearest(instances, date, timestep);
            if (instance != null && !nearestInstances.contains(instance)) {
                nearestInstances.add(instance);
            }
        }
        return nearestInstances;
    }

    @Override
    void fetchFrames(final FramesLoadedListener listener) {
        Preconditions.checkNotNull(listener, "callback cannot be null");

        productInstancesDataSource.requestProductInstances(new WMSProductInstancesDataSource.InstancesCallback() {
            @Override
            public void onInstancesLoaded(List<ProductInstance> instances, String token) {
                // The token is stored before listeners run, because frame requests started from
                // the listener read it.
                instancesToken = token;
                WMSAnimation.this.instances = new ArrayList<>(instances);

                List<Date> dates = toDates(WMSAnimation.this.instances);
                listener.onFramesLoaded(WMSAnimation.this, dates);
            }

            @Override
            public void onDataNotAvailable() {
                listener.onDataNotAvailable();
            }
        });
    }

    @Override
    int loadFrames(List<Date> dates, final ProgressListener progressListener) {
        Preconditions.checkNotNull(dates, "instances cannot be null");
        Preconditions.checkNotNull(progressListener, "listener cannot be null");

        // A new load ends the previous one, whose tasks stop because they watch their own pool.
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newFixedThreadPool(8);
        // Tasks capture this pool rather than the executor field, which a later loadFrames
        // replaces and cancelAnimation sets to null, so each task stops only when its own pool is
        // shut down.
        final ExecutorService pool = executor;


        final List<ProductInstance> nearestInstances = getNearestInstances(dates);
        final int total = nearestInstances.size();
        final AtomicInteger count = new AtomicInteger(0);
        for (final ProductInstance instance: nearestInstances) {
            if (isFrameExist(instance.date)) {
                progressListener.onProgress(WMSAnimation.this, count.incrementAndGet(), total);
            } else {
                if (!executor.isShutdown()) {
                    try {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                // Retry until the frame is cached or loading is cancelled
                                while (!isFrameExist(instance.date) && !pool.isShutdown()) {
                                    if (fetchFrame(instance)) {
                                        // Progress is counted only when this task stored the
                                        // frame, so each frame adds one to the count.
                                        progressListener.onProgress(WMSAnimation.this, count.incrementAndGet(), total);
                                    }
                                }
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                        Log.e("WeatherAnimationView", e.getMessage());
                    }
                }
            }

        }
        return total;
    }

    @Override
    void updateFrame(Date date) {
        ProductInstance instance = ProductInstanceHelper.getNearest(instances, date, timestep);
        // Without a nearest cached frame the delegate receives a null bitmap.
        byte[] image = getCachedFrame(instance);
        if (image != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            delegate.updateFrame(this, bitmap);
        } else {
            delegate.updateFrame(this, null);
        }
    }

    /**
     * Returns true only when this call downloaded the frame and stored it, and false when it was
     * already cached or the download failed.
     */
    private boolean fetchFrame(ProductInstance instance) {
        if (cache.get(instance, mapRect) == null) {
            byte[] image = requestFrame(instance, mapRect);
            if (image != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image header is read here, without allocating pixels, to check that the
                // bytes are a decodable image before caching them.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(image, 0, image.length, options);
                if (options.outHeight > 0 && options.outWidth > 0) {
                    cache.put(instance, mapRect, image);
                    return true;
                }
            }
        }
        return false;
    }

    private void flushCache() {
        cache.flush();
    }

    private byte[] requestFrame(ProductInstance instance, MapHelper.WMSMapRect mapRect) {
        return dataSource.requestWMSFrame(mapRect, instance, instancesToken);
    }
}
