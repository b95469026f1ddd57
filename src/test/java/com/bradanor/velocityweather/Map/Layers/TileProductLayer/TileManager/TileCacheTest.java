/*
 * Drives a TileManager with a fake fetcher that counts its calls and returns the bytes x, y, zoom.
 * Each test can therefore tell whether data came from the fetcher or from the on-device database.
 * The anonymous, empty Layer serves only as the manager's owner. The tests cover one fetch per
 * tile and product, a refetch once a stored row is older than TileDatabase.MAX_AGE_MILLIS, and a
 * closed manager returning null without fetching.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The on-device tile cache behind the tile manager: a tile is fetched once while it is fresh, per
 * product, and a closed cache fetches nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TileCacheTest {
    private int fetches;
    private TileManager manager;
    /**
     * Its id is the hash of its name, like the satellite product built the same way below.
     */
    private final TileProduct radar = new TileProduct("radar".hashCode(), "radar");

    @Before
    public void setUp() {
        Layer layer = new Layer() {
            @Override
            protected void onCreate(LayerOptions layerOptions) {
            }

            @Override
            protected void onDestroy() {
            }
        };
        // The lambda receives (x, y, zoom) and returns the bytes in that order.
        manager = new TileManager(RuntimeEnvironment.getApplication(), layer, (x, y, zoom) -> {
            fetches++;
            return new byte[]{(byte) x, (byte) y, (byte) zoom};
        });
    }

    @Test
    public void freshTileIsFetchedOncePerProduct() {
        TileRequest request = new TileRequest(radar, new TileKey(5, 8, 20));
        // TileKey(5, 8, 20) reaches the fetcher as zoom 5, x 8, y 20, which is why the expected
        // bytes are {x, y, zoom} = {8, 20, 5}.
        assertArrayEquals(new byte[]{8, 20, 5}, manager.loadTileData(request));
        assertArrayEquals(new byte[]{8, 20, 5}, manager.loadTileData(request));
        // The second load is served from the cache, so the fetch count stays at one.
        assertEquals(1, fetches);

        // The same key under another product id is a separate entry, so it is fetched.
        manager.loadTileData(new TileRequest(new TileProduct("satellite".hashCode(), "satellite"), new TileKey(5, 8, 20)));
        assertEquals(2, fetches);
    }

    @Test
    public void tilePastItsAgeIsFetchedAgain() {
        TileDatabase database = new TileDatabase(RuntimeEnvironment.getApplication());
        database.putTile(radar.id, 5, 8, 20, new byte[]{1});
        // Backdates every stored row to one millisecond past the maximum age.
        database.getWritableDatabase().execSQL("UPDATE tiles SET time = ?",
                new Object[]{System.currentTimeMillis() - TileDatabase.MAX_AGE_MILLIS - 1});
        // A row past its age reads back as null.
        assertNull(database.getTile(radar.id, 5, 8, 20));

        manager.loadTileData(new TileRequest(radar, new TileKey(5, 8, 20)));
        // The stale row is not served, so the manager fetches.
        assertEquals(1, fetches);
    }

    @Test
    public void closedManagerFetchesNothing() {
        manager.close();
        assertNull(manager.loadTileData(new TileRequest(radar, new TileKey(5, 8, 20))));
        assertEquals(0, fetches);
    }
}
