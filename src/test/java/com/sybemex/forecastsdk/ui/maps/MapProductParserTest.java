/*
 * Checks how MapProductParser builds a ProductEntryTable from the bundled product config and from
 * a productConfig.json written to the app's files. byName finds an entry by the label shown in the
 * overlay or severe option lists and looks it up by that option's id. The first test reads the
 * bundled defaults. The second writes a file that must take precedence. That file drops an entry
 * without a code and fills in defaults for the entry that is left.
 */
package com.sybemex.forecastsdk.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under a plain Application instead of the manifest's application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapProductParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Searches the overlay options first, then the severe ones, and passes the first matching
     * option's id to table.get. It returns null when no option carries that label, which the
     * second test uses to show that an entry was dropped.
     */
    private static MapProductEntry byName(ProductEntryTable table, String name) {
        for (MapLayerSelectionDialog.MapOverlayOption option : table.getOverlayOptions()) {
            if (option.text.equals(name)) return table.get(option.id);
        }
        for (MapLayerSelectionDialog.MapOverlayOption option : table.getSevereOptions()) {
            if (option.text.equals(name)) return table.get(option.id);
        }
        return null;
    }

    @Test
    public void bundledConfigGivesPastFramesOfObservedAndFutureFramesOfForecastProducts() {
        ProductEntryTable table = new MapProductParser().getProductConfig(context);

        // The default product is the radar, an observed product, so it has 6 past frames and no
        // future ones; "Future Radar" has future frames instead.
        MapProductEntry radar = table.get(table.getDefaultProduct());
        assertEquals("north-american-radar", radar.code);
        assertEquals(6, radar.pastFrames);
        assertEquals(0, radar.futureFrames);
        assertEquals(30, radar.transparency);
        assertEquals(6, byName(table, "Future Radar").futureFrames);
        MapProductEntry temperature = byName(table, "Temperature");
        assertEquals(39.5, temperature.panLat, 1e-9);
        assertEquals(-98.35, temperature.panLon, 1e-9);
        assertEquals(MapProductEntry.ProductType.SEVERE, byName(table, "Alerts").productType);
        assertTrue(byName(table, "Alerts").showPolygons);
    }

    @Test
    public void updatedConfigWinsAndBadProductsAreDroppedOrDefaulted() throws Exception {
        // The entry labelled "No code" has no code and must be dropped. "Sat" has frames [0,0] and
        // UTC offsets [-3,0], and no config, pan position or default flag.
        String json = "{\"primary\":[{\"label\":\"No code\"},"
                + "{\"label\":\"Sat\",\"code\":\"sat\",\"frames\":[0,0],\"config_utc_offset\":[-3,0]}]}";
        try (FileOutputStream out = context.openFileOutput("productConfig.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }

        ProductEntryTable table = new MapProductParser().getProductConfig(context);

        assertEquals(1, table.getOverlayOptions().length);
        assertNull(byName(table, "No code"));
        MapProductEntry sat = byName(table, "Sat");
        // The missing config becomes "Standard-Mercator", frames of 0 give 5 future frames, and
        // the missing pan latitude is -1000. The -3 offset gives a variant whose name prefixes the
        // config with "ZMinus3-".
        assertEquals("Standard-Mercator", sat.config);
        assertEquals(5, sat.futureFrames);
        assertEquals(-1000, sat.panLat, 0);
        assertFalse(sat.defaultProduct);
        assertEquals("ZMinus3-Standard-Mercator", sat.variants.get(-3).name);
        // The written file has only a "primary" list and replaces the bundled config, so no severe
        // options remain.
        assertEquals(0, table.getSevereOptions().length);
    }
}
