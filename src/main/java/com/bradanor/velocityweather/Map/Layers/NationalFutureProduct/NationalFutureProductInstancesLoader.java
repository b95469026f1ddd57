/*
 * Merges the product instances of two tile instance loaders into one list for the animation.
 * requestProductInstances starts a background thread that asks both loaders for instances and
 * waits on a latch until each one has answered. It then posts the merged batch to the main looper,
 * where the caller's callback gets either the list or a not-available signal. cancel stops both
 * loaders and interrupts the waiting thread, so nothing is posted.
 */
package com.bradanor.velocityweather.Map.Layers.NationalFutureProduct;

import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Map.Animation.WMSProductInstancesDataSource;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductInstancesLoader;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class NationalFutureProductInstancesLoader implements WMSProductInstancesDataSource {

    /**
     * Holds only the thread started by the most recent requestProductInstances call, and that is
     * the one cancel interrupts.
     */
    private Thread loaderThread;
    private TileProductInstancesLoader primaryLoader;
    private TileProductInstancesLoader secondaryLoader;

    public NationalFutureProductInstancesLoader(TileProductInstancesLoader primaryLoader, TileProductInstancesLoader secondaryLoader) {
        this.primaryLoader = primaryLoader;
        this.secondaryLoader = secondaryLoader;
    }

    private void loadInstances(final InstancesCallback callback) {
        // wait for both loaders to load their instances
        final CountDownLatch latch = new CountDownLatch(2);
        // Shared by both callbacks. Instances are appended in the order the loaders answer, and
        // the list is not sorted here.
        final InstanceBatch batch = new InstanceBatch(this);

        // Each loader must answer once, through either callback, for the count to reach zero. The
        // wait ends after two calls in total, whichever loaders make them.
        primaryLoader.requestProductInstances(new InstancesCallback() {
            @Override
            public void onInstancesLoaded(List<ProductInstance> list, String issuedTime) {
                batch.instances.addAll(list);
                latch.countDown();
            }

            @Override
            public void onDataNotAvailable() {
                latch.countDown();
            }
        });

        secondaryLoader.requestProductInstances(new InstancesCallback() {
            @Override
            public void onInstancesLoaded(List<ProductInstance> list, String issuedTime) {
                batch.instances.addAll(list);
                // Only the secondary loader's issued time is kept and the primary's is ignored, so
                // it stays null when the secondary has no data.
                batch.forecastIssuedTime = issuedTime;
                latch.countDown();
            }

            @Override
            public void onDataNotAvailable() {
                latch.countDown();
            }
        });

        try {
            // If interrupted (cancel), the wait ends early and nothing is delivered.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }


        // Delivery runs on the main thread, not on the loader thread that waited.
        new Handler(Looper.getMainLooper()).post(() -> deliverInstances(batch, callback));
    }

    @Override
    public void cancel() {
        primaryLoader.cancel();
        secondaryLoader.cancel();

        if (loaderThread != null) {
            // Interrupting ends the latch wait; the batch is then not posted.
            loaderThread.interrupt();
        }
    }

    /**
     * Uses only the primary loader.
     */
    public void requestNewestProductInstance(final TileProductInstancesLoader.ProductInstanceCallback callback) {
        primaryLoader.requestNewestProductInstance(callback);
    }

    @Override
    public void requestProductInstances(final InstancesCallback callback) {
        loaderThread = new Thread(() -> loadInstances(callback));
        loaderThread.start();
    }

    private static void deliverInstances(InstanceBatch batch, InstancesCallback callback) {
        // An empty merged list counts as no data, even when a loader reported success. Example:
        // the primary returns 3 instances and the secondary fails, so the callback gets those 3
        // with a null issued time.
        if (!batch.instances.isEmpty()) {
            callback.onInstancesLoaded(batch.instances, batch.forecastIssuedTime);
        } else {
            callback.onDataNotAvailable();
        }
    }

}
