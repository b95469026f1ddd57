package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import java.util.LinkedList;

/**
 * Thread safe resource cache
 */
public class Cache<U> {

    // Most recently filed items are at the front; the oldest are evicted
    // from the back when the capacity is exceeded.
    final LinkedList<U> items = new LinkedList<>();

    final int capacity;

    final Recycler<U> recycler;

    boolean flushed = false;

    public Cache(int cacheSize, Recycler<U> recycler) {
        this.capacity = cacheSize;
        this.recycler = recycler;
    }

    synchronized U takeFirst() {
        if (items.isEmpty()) {
            return null;
        }
        return items.removeFirst();
    }

    /**
     * Sets the flag before draining, so anything put afterwards is disposed instead of filed. The
     * loop stops at the first null from takeFirst, and no lock is held while dispose runs.
     */
    public void flush() {
        flushed = true;
        U item;
        do {
            item = takeFirst();
            if (null != item) {
                recycler.dispose(item);
            }
        } while (null != item);
    }

    /**
     * get a previously used resource or create a new one.
     */
    public U get() {
        U v = takeFirst();
        if (null == v) {
            v = recycler.create();
        }
        return v;
    }

    /**
     * File this resource in the cache.
     */
    public void put(U v) {
        // insert runs under the lock and dispose runs outside it. After a flush the item itself
        // comes back and is disposed.
        U rejected = insert(v);
        if (null != rejected) {
            recycler.dispose(rejected);
        }
    }

    synchronized U insert(U v) {
        if (flushed) {
            return v;
        }
        items.addFirst(v);
        if (items.size() > capacity) {
            // Capacity 2 holding [b, a]: putting c gives [c, b, a], so a is evicted and returned
            // for disposal.
            return items.removeLast();
        }
        return null;
    }
}
