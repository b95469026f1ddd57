/*
 * Keeps the map tiles of one tile product for the current view and turns them into ground overlays
 * on a layer. setRange and retry call refreshTiles, which creates entries for the visible tiles,
 * queues unfetched ones in pending and starts up to maxConcurrent fetch tasks on the executor; the
 * tasks pull work through takeNextRequest and report back through onBitmapReady or onTileFailed.
 * Bitmaps are handled on the handler's thread: each is added as an invisible overlay, then shown
 * and marked loaded 200 ms later in finishPreload. While a tile is missing, a loaded tile one or
 * two zoom levels up is kept as a placeholder by reference count, and pruneTiles drops what is no
 * longer needed. An entry moves INIT, FETCHING, PRELOADED, READY, and retry turns ERROR back into
 * INIT.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.bradanor.velocityweather.Map.Layer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

class TileDisplayCache {
    /**
     * Entries for the current zoom plus kept tiles from up to two levels below and one level above
     * it, a bound that pruneTiles enforces.
     */
    private final TreeMap<TileKey, TileEntry> tiles = new TreeMap<>();
    /**
     * Keys waiting to be fetched, rebuilt by each refreshTiles and consumed from the front by
     * takeNextRequest; a key stays in INIT until it is taken.
     */
    private final LinkedList<TileKey> pending = new LinkedList<>();
    /**
     * Reuses fetch task objects; each one is set up with the tile manager and this cache before it
     * is run.
     */
    private final Cache<TileFetchTask> taskCache = new Cache<>(6, new TileFetchTaskFactory());
    private float opacity;
    private float alpha;
    private boolean destroyed = false;
    private boolean refreshScheduled = false;
    private boolean paused = false;
    /**
     * Posted with a delay by scheduleRefresh; retry clears refreshScheduled so that a later
     * failure can post it again.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            retry();
        }
    };
    private TileRange range = null;
    private TileManager tileManager = null;
    /**
     * Number of wanted tiles not yet loaded, recounted by refreshTiles and decremented as each
     * tile finishes loading.
     */
    private int missingCount = 0;
    private Layer layer;
    private TileProduct product = null;
    private float zIndex;
    /**
     * Running fetch tasks: incremented when refreshTiles starts one, decremented in
     * takeNextRequest when a task finds no more work, and kept no higher than maxConcurrent.
     */
    private int inFlight = 0;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this cache; bitmap handling, the preload followup and retries all run there.
     */
    private final Handler handler = new Handler();
    private int maxConcurrent = 6;
    /**
     * Set to null by shutdown, which also stops refreshTiles from starting new tasks.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(maxConcurrent+1);

    public TileDisplayCache(TileManager tileManager, Layer layer, float zIndex) {
        this.layer = layer;
        this.tileManager = tileManager;
        this.zIndex = zIndex;
    }

    /**
     * Hands the next still-wanted queued tile to a fetch task and marks it FETCHING, so later
     * refreshes do not queue it again and a second bitmap for it is refused. Keys that left the
     * range, or whose entry was pruned, are dropped. Returns null once the queue is empty or the
     * cache is paused or destroyed.
     */
    public synchronized TileRequest takeNextRequest() {
        while(!destroyed && !paused && (!pending.isEmpty())) {
            TileKey tileKey = pending.removeFirst();
            if (isWanted(tileKey)) {
                TileEntry tileEntry = tiles.get(tileKey);
                if (tileEntry != null) {
                    tileEntry.state = TileState.FETCHING;
                    return new TileRequest(product, tileKey);
                }
            }
        }
        // Reaching this point ends a task's work, so its slot is released and refreshTiles may
        // start another task.
        inFlight--;
        return null;
    }

    /**
     * Called from fetch threads; moves the work onto the handler's thread so that overlays are
     * added there.
     */
    public void onBitmapReady(final TileRequest request, final Bitmap bitmap, final LatLngBounds bounds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleBitmap(request, bitmap, bounds);
            }
        });
    }

    private void logRequest(TileRequest request, String msg) {
        log(request.product.logTag, request.key, msg);
    }
    private void log(String logTag, TileKey key, String message) {
    }
    private void logTile(TileKey tileKey, String msg) {
        if (product != null) {
            final String logTag = product.logTag;
            log(logTag, tileKey, msg);
        }
    }

    /**
     * Accepts a fetched bitmap only if it is for the current product and its entry still exists,
     * is FETCHING and is still in range. A tile that left the range goes back to INIT so a later
     * refresh can fetch it again. The overlay is added fully transparent, and finishPreload
     * reveals it after 200 ms.
     */
    private synchronized void handleBitmap(TileRequest request, Bitmap bitmap, LatLngBounds bounds) {
        // A null bitmap leaves the entry in FETCHING, and nothing is recycled.
        if (bitmap == null) {
            logRequest(request, "null bitmap");
        } else try {
            logRequest(request, "adding");
            final TileKey key = request.key;
            if (request.product != product) {
                logRequest(request, "wrong product");
                return;
            }
            final TileEntry entry = tiles.get(key);
            if (entry == null) {
                logRequest(request, "no entry");
                return;
            }
            // Refuses a second result, and a result for an entry that was reset or failed in the
            // meantime.
            if (entry.state != TileState.FETCHING) {
                logRequest(request, "wrong state");
                return;
            }
            if (range == null || !isWanted(key)) {
                logRequest(request, "ignored");
                entry.state = TileState.INIT;
                return;
            }
            entry.state = TileState.PRELOADED;
            final GroundOverlay overlay = layer.addGroundOverlay(new GroundOverlayOptions()
                    .positionFromBounds(bounds)
                    .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .zIndex(zIndex)
                    .transparency(1));
            // An entry that already has an overlay keeps it, and the overlay just added is removed
            // again.
            if (entry.overlay != null) {
                logRequest(request, "spurious");
                overlay.remove();
                return;
            }
            entry.overlay = overlay;
            final Runnable completeLoadRun = new Runnable() {
                @Override
                public void run() {
                    finishPreload(key);
                }
            };
            handler.postDelayed(completeLoadRun, 200);
            logRequest(request, "posting followup");
        } finally {
            // Runs on every path with a non-null bitmap, early returns included, so the bitmap is
            // recycled once the descriptor has been built or the request has been refused.
            bitmap.recycle();
        }
    }

    /**
     * Second step of loading, run 200 ms after handleBitmap. A tile that is still wanted becomes
     * READY and loaded and takes the current opacity. It stays hidden while a loaded ancestor
     * covers it, and it replaces its finer child tiles. It then gives up its reference on the
     * placeholder parent, which may remove that parent and show its children.
     */
    private synchronized void finishPreload(TileKey key) {
        final TileEntry entry = tiles.get(key);
        logTile(key, "followup");
        if (entry == null) {
            logTile(key, "followup: no entry");
            return;
        }
        if (entry.state != TileState.PRELOADED || entry.overlay == null) {
            logTile(key, "followup: wrong state");
            return;
        }
        // The range changed during the delay, so the preload is undone and the tile can be fetched
        // afresh.
        if (range == null || !isWanted(key)) {
            logTile(key, "followup: ignored");
            entry.state = TileState.INIT;
            entry.overlay.remove();
            entry.overlay = null;
            return;
        }
        entry.state = TileState.READY;
        boolean hasAnc = hasVisibleAncestor(key);
        entry.overlay.setVisible(!hasAnc);
        entry.overlay.setTransparency(1-opacity);
        entry.loaded = true;
        removeChildTiles(key);
        missingCount--;
        if (entry.parentKey != null) {
            releaseParent(entry.parentKey);
            entry.parentKey = null;
        }
    }

    /**
     * Tile one zoom level out that contains child; e.g. (zoom 5, x 13, y 7) gives (4, 6, 3).
     */
    private static TileKey parentKey(TileKey child) {
        return new TileKey(child.zoom - 1, child.x / 2, child.y / 2);
    }

    /**
     * Top-left of the four tiles one zoom level in; e.g. (4, 6, 3) gives (5, 12, 6), and the whole
     * block is x 12..13, y 6..7.
     */
    private static TileKey childKey(TileKey parent) {
        return new TileKey(parent.zoom + 1, parent.x * 2, parent.y * 2);
    }

    /**
     * Releases and removes the up to four direct children at zoom+1 once the parent is loaded;
     * grandchildren are left for pruneTiles.
     */
    private void removeChildTiles(TileKey parentKey) {
        final TileKey key0 = childKey(parentKey);
        for (int dy = 0, y = key0.y; dy < 2; dy++, y++) {
            for (int dx = 0, x = key0.x; dx < 2; dx++, x++) {
                final TileKey childKey = new TileKey(key0.zoom, x, y);
                final TileEntry entry = tiles.get(childKey);
                if (entry != null) {
                    entry.release();
                    tiles.remove(childKey);
                }
            }
        }
    }

    /**
     * Drops one of the references that refreshTiles gave to missing tiles. When the last one is
     * gone, the placeholder is released and the loaded tiles beneath it are shown.
     */
    private void releaseParent(TileKey parentKey) {
        final TileEntry entry = tiles.get(parentKey);
        if (entry == null)
            return;
        entry.refCount--;
        if (entry.refCount == 0) {
            entry.release();
            tiles.remove(parentKey);
            showChildTiles(parentKey);
        }
    }

    /**
     * Walks every entry and releases those not worth keeping; with no range, every entry goes.
     * Otherwise only zooms z-2..z+1 survive: lower tiles while some missing tile still references
     * them, current-zoom tiles within the margin of isPlaceholderNeeded, and loaded tiles one
     * level finer inside that margin with no loaded ancestor. Survivors are hidden when a loaded
     * ancestor covers them. Removal goes through the iterator so the map can change during the
     * walk.
     */
    private synchronized void pruneTiles() {
        Iterator<Map.Entry<TileKey, TileEntry>> it = tiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TileKey, TileEntry> e = it.next();
            final TileKey key = e.getKey();
            final TileEntry value = e.getValue();
            boolean delete = true;
            if (range != null) {
                // Keep only tiles from two zoom levels below
                // to one level above the current zoom.
                if (key.zoom >= range.zoom - 2 && key.zoom <= range.zoom+1) {
                    final int kz = key.zoom;
                    final int z = range.zoom;
                    if (kz < z) {
                        // Keep lower-zoom tiles only while they
                        // serve as placeholders.
                        if (value.loaded && value.refCount != 0) {
                            delete = false;
                            boolean hasAnc = hasVisibleAncestor(key);
                            value.overlay.setVisible(!hasAnc);
                        }
                    } else if (kz == z) {
                        if (isPlaceholderNeeded(key)) {
                            delete = false;
                            if (value.loaded) {
                                boolean hasAnc = hasVisibleAncestor(key);
                                value.overlay.setVisible(!hasAnc);
                            }
                        }
                    } else {
                        // A finer tile is kept only if it is loaded and inside the margin. The
                        // ancestor check below also looks above its direct parent, and any loaded
                        // ancestor there drops it.
                        delete = !value.loaded || !isPlaceholderNeeded(key);
                        if (!delete) {
                            boolean hasAnc = hasVisibleAncestor(key);
                            if (hasAnc) {
                                delete = true;
                            } else {
                                value.overlay.setVisible(true);
                            }
                        }
                    }
                }
            }
            if (delete) {
                value.release();
                it.remove();
            }
        }
    }

    /**
     * Recursively shows the loaded descendants of a released placeholder. Each of the four
     * children is made visible if it is loaded; otherwise its own children are tried, going no
     * deeper than the current zoom.
     */
    private void showChildTiles(TileKey parentKey) {
        final TileKey key0 = childKey(parentKey);
        int dy0 = 0, dx0 = 0;
        for (int dy = dy0, y = key0.y; dy <= dy0+1; dy++, y++) {
            for (int dx = dx0, x = key0.x; dx <= dx0+1; dx++, x++) {
                final TileKey childKey = new TileKey(key0.zoom, x, y);
                final TileEntry entry = tiles.get(childKey);
                if (entry != null && entry.loaded) {
                    entry.overlay.setVisible(true);
                } else if (childKey.zoom < range.zoom) {
                    showChildTiles(childKey);
                }
            }
        }
    }

    /**
     * True if a loaded tile exists at any zoom from key.zoom-1 down to range.zoom-2 (not below 0),
     * walking up one parent at a time. With range zoom 6 and a key at zoom 7, zooms 6, 5 and 4 are
     * checked.
     */
    private boolean hasVisibleAncestor(TileKey key) {
        TileKey parent = key;
        int maxZoom = range.zoom - 2;
        if (maxZoom < 0)
            maxZoom = 0;
        for (int zoom = key.zoom-1; zoom >= maxZoom; zoom--) {
            parent = parentKey(parent);
            TileEntry entry = tiles.get(parent);
            if (entry != null && entry.loaded) {
                return true;
            }
        }
        return false;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Failures left over from an earlier product are ignored; a current FETCHING tile becomes
     * ERROR and a retry is scheduled.
     */
    public synchronized void onTileFailed(TileRequest request) {
        logRequest(request, "failed");
        if (request.product != product) {
            return;
        }
        TileEntry entry = tiles.get(request.key);
        if (entry != null && entry.state == TileState.FETCHING) {
            entry.state = TileState.ERROR;
            scheduleRefresh();
        }
    }

    /**
     * At most one retry waits at a time, so a burst of failures leads to a single refresh 200 ms
     * later.
     */
    private void scheduleRefresh() {
        if (!refreshScheduled) {
            refreshScheduled = true;
            handler.postDelayed(refreshRunnable, 200);
        }
    }

    /**
     * Resets every ERROR tile to INIT so that refreshTiles queues it again.
     */
    public synchronized void retry() {
        refreshScheduled = false;
        // Mark failed tiles as pending
        for (TileKey key : tiles.keySet()) {
            final TileEntry entry = tiles.get(key);
            if (entry.state == TileState.ERROR)
                entry.state = TileState.INIT;
        }
        if (!paused && !destroyed)
            refreshTiles();
    }

    /**
     * Ignored until a product is set, and an equal range does nothing. A null range is stored, but
     * refreshTiles then returns at once, so existing tiles stay until the next refresh or clear.
     */
    public synchronized void setRange(TileRange range) {
        if (product == null)
            return;
        if (range == null || !range.equals(this.range)) {
            this.range = range;
            refreshTiles();
        }
    }

    /**
     * Get a tile we need and delete anything we don't
     * or replace with placeholders.
     */
    private void refreshTiles() {
        if (range == null)
            return;
        // refCount and parentKey are rebuilt from scratch below, so references from the previous
        // range are cleared first.
        pending.clear();
        missingCount = 0;
        for (TileEntry tileEntry : tiles.values()) {
            tileEntry.parentKey = null;
            tileEntry.refCount = 0;
        }
        // Tiles per row at this zoom; a negative x wraps around, e.g. at zoom 3 x = -1 becomes 7.
        final int xRange = 1 << range.zoom;
        for (int y = range.minY; y <= range.maxY; y++)
            for (int x = range.minX; x <= range.maxX; x++) {
                int tileX = x < 0 ? x + xRange : x;
                TileKey key = new TileKey(range.zoom, tileX, y);
                TileEntry entry = tiles.get(key);
                if (entry == null) {
                    entry = new TileEntry();
                    tiles.put(key, entry);
                    logTile(key, "new");
                }
                // Only INIT tiles are queued: FETCHING, PRELOADED and READY ones are left alone,
                // and ERROR ones wait for retry.
                if (entry.state == TileState.INIT) {
                    pending.add(key);
                    if (executor != null) {
                        // Starts at most one task per queued key until maxConcurrent are running;
                        // running tasks keep draining pending through takeNextRequest.
                        if (inFlight < maxConcurrent) {
                            inFlight++;
                            final TileFetchTask fetchTask = taskCache.get();
                            fetchTask.setup(tileManager, this);

                            try {
                                executor.execute(fetchTask);
                            } catch (Exception | Error e) {
                                Log.e("TileDisplayCache", e.getMessage(), e);
                            }
                        }
                    }
                }
                // A tile counts as missing even while its fetch is under way, until finishPreload
                // marks it loaded.
                if (!entry.loaded) {
                    logTile(key, "missing");
                    missingCount++;
                    // Look for a parent to show instead.
                    TileKey parentKey = key;
                    // The nearest loaded ancestor one or two levels up gets a reference and is
                    // the one kept in parentKey.
                    for (int i = 0; i < 2; i++) {
                        parentKey = parentKey(parentKey);
                        TileEntry parentEntry = tiles.get(parentKey);
                        if (parentEntry != null && parentEntry.loaded) {
                            parentEntry.refCount++;
                            entry.parentKey = parentKey;
                            break;
                        }
                    }
                }
            }
        // Wakes any thread waiting on this object's monitor, since new work is queued.
        if (!pending.isEmpty()) {
            notifyAll();
        }
        // Pruning runs after the references above are set, so placeholders that were just
        // referenced are kept.
        pruneTiles();
    }

    /**
     * Decides whether a tile at the current zoom or finer lies near the range. The range is scaled
     * to the key's zoom and widened by two tiles on each side, and x also matches after wrapping
     * by 2^zoom; e.g. minX 3 and maxX 5 at one level finer become 6..11, which accepts x 4..13. A
     * loaded ancestor between the key and the range zoom also makes the tile unneeded, and keys
     * more than two levels finer always return false.
     */
    boolean isPlaceholderNeeded(TileKey key) {
        int level = key.zoom - range.zoom;
        if (level > 2)
            return false;
        int dim = 1 << level;
        int minX = range.minX * dim;
        int maxX = ((range.maxX + 1) * dim) - 1;
        int minY = range.minY * dim;
        int maxY = ((range.maxY + 1) * dim) - 1;
        int x = key.x;
        int xx = key.x - (1 << key.zoom);
        if ((x < minX-2 || x > maxX+2) && (xx < minX-2 || xx > maxX+2))
            return false;
        if (key.y < minY-2 || key.y > maxY+2)
            return false;
        TileKey parent = key;
        for (int i = 0; i < level; i++) {
            parent = parentKey(parent);
            final TileEntry entry = tiles.get(parent);
            if (entry != null && entry.loaded)
                return false;
        }
        return true;
    }

    /**
     * True only for tiles at exactly the range zoom and inside its x and y bounds. x also matches
     * after subtracting 2^zoom, so at zoom 3 with minX -1 the stored x 7 counts as -1.
     */
    private boolean isWanted(TileKey key) {
        if (key.zoom != range.zoom)
            return false;
        if ((key.x < range.minX || key.x > range.maxX) &&
                (key.x - (1 << key.zoom) < range.minX || key.x - (1 << key.zoom) > range.maxX))
            return false;
        if (key.y < range.minY || key.y > range.maxY)
            return false;
        return true;
    }

    /**
     * Forgets product and range, so results still in flight fail the product check. pruneTiles
     * with no range then releases every entry, and any queued retry is cancelled.
     */
    public synchronized void clear() {
        pending.clear();
        product = null;
        range = null;
        pruneTiles();
        if (refreshScheduled) {
            handler.removeCallbacks(refreshRunnable);
            refreshScheduled = false;
        }
    }

    /**
     * Old tiles are discarded before the new product is set; tiles for it appear on the next
     * setRange.
     */
    public synchronized void setProduct(TileProduct product, float opacity, float alpha) {
        clear();
        this.product = product;
        this.opacity = opacity;
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Only READY overlays are updated; PRELOADED ones are still fully transparent and take the
     * value in finishPreload.
     */
    public synchronized void setOpacity(float opacity) {
        this.opacity = opacity;
        for (TileEntry entry : tiles.values()) {
            if (entry.state == TileState.READY) {
                GroundOverlay overlay = entry.overlay;
                if (overlay != null) {
                    overlay.setTransparency(1 - opacity);
                }
            }
        }
    }

    /**
     * destroyed makes takeNextRequest return null, the executor is stopped and dropped so
     * refreshTiles starts no more tasks, and notifyAll wakes any waiters.
     */
    public synchronized void shutdown() {
        destroyed = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        notifyAll();
    }
}
