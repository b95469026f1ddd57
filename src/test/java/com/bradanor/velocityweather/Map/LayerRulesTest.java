/*
 * Tests layer geometry and opacity on a WeatherMap taken from a WeatherMapFragment in a
 * Robolectric activity, with the weather server started first. setUp adds the fragment under the
 * tag "map", and mapOf waits on the main looper until the fragment's async callback hands over the
 * map. PlainLayer and PlainOptions are empty subclasses, so the base Layer's region maths runs
 * without any product. The opacity test uses a real TileProductLayer and inspects the
 * GroundOverlays it leaves on the map.
 */
package com.bradanor.velocityweather.Map;

import static com.bradanor.velocityweather.Map.MapTestSupport.idle;
import static com.bradanor.velocityweather.Map.MapTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;

import androidx.fragment.app.FragmentActivity;

import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The rules the map layers rest on: the aligned visible region and opacity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayerRulesTest {
    /**
     * Half the Web Mercator world width in metres (π × 6378137); projected x and y run from
     * -ORIGIN_SHIFT to +ORIGIN_SHIFT.
     */
    private static final double ORIGIN_SHIFT = 20037508.342789244;
    private ActivityController<FragmentActivity> controller;
    private WeatherMap weatherMap;

    public static class PlainLayer extends Layer {
        @Override
        protected void onCreate(LayerOptions layerOptions) {
        }

        @Override
        protected void onDestroy() {
        }
    }

    public static class PlainOptions extends LayerOptions<PlainOptions> {
    }

    @Before
    public void setUp() throws Exception {
        MapTestSupport.startWeatherServer();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new WeatherMapFragment(), "map").commitNow();
        weatherMap = mapOf(controller.get());
    }

    private static WeatherMap mapOf(FragmentActivity activity) {
        // A one-element array lets the callback hand the map back out.
        WeatherMap[] map = new WeatherMap[1];
        ((WeatherMapFragment) activity.getSupportFragmentManager().findFragmentByTag("map"))
                .getWeatherMapAsync(new WeatherMapView.OnWeatherMapReadyCallback() {
                    @Override
                    public void onWeatherMapLoaded(WeatherMap weatherMap) {
                        map[0] = weatherMap;
                    }

                    @Override
                    public void onWeatherMapFailedLoading(Error error) {
                    }
                });
        // Fails after 20 s if the map never loads. onWeatherMapFailedLoading does nothing, so a
        // load failure also ends in that timeout.
        waitUntil("the weather map", () -> map[0] != null);
        return map[0];
    }

    @Test
    public void alignedRegionIsTheVisibleRegionGrownToWholeTiles() {
        weatherMap.moveCamera(new LatLng(41.9, -87.7), 6.8f);
        // Runs the queued camera update so the layer added below sees the new visible region.
        idle();
        Layer layer = weatherMap.addLayer(PlainLayer.class, new PlainOptions());
        MapHelper.WMSMapRect rect = layer.getAlignedWMSMapRect();
        // Zoom 6.8 aligns to the tiles of zoom 6.
        double tile = 2 * ORIGIN_SHIFT / 64;
        for (double edge : new double[]{rect.lowerLeft.x, rect.lowerLeft.y, rect.upperRight.x, rect.upperRight.y}) {
            // Shifts each edge to count from the world's western or southern edge and divides by
            // the tile size; a whole number means the edge sits on a tile boundary.
            double tiles = (edge + ORIGIN_SHIFT) / tile;
            assertEquals(Math.round(tiles), tiles, 1e-3);
        }
        // Each tile is 256 pixels wide, so the image width is 256 × the tiles across; five tiles
        // give 1280.
        assertEquals(256 * Math.round((rect.upperRight.x - rect.lowerLeft.x) / tile), rect.imageWidth);
        assertEquals(256 * Math.round((rect.upperRight.y - rect.lowerLeft.y) / tile), rect.imageHeight);
        LatLngBounds aligned = layer.getAlignedVisibleRegion();
        LatLngBounds visible = layer.getVisibleRegionBounds();
        // Both corners are checked, so the aligned region must cover the whole visible one.
        assertTrue(aligned.contains(visible.southwest) && aligned.contains(visible.northeast));

        // A small move of the camera keeps the same frame, so cached frames still serve.
        Point centre = weatherMap.getProjection().toScreenLocation(weatherMap.getCameraPosition().target);
        // Moves the camera target 3 pixels right and 2 down, far less than one tile at this zoom.
        centre.offset(3, 2);
        weatherMap.moveCamera(weatherMap.getProjection().fromScreenLocation(centre), 6.8f);
        idle();
        assertEquals(rect, layer.getAlignedWMSMapRect());
    }

    @Test
    public void layerOpacityReachesItsTiles() {
        weatherMap.moveCamera(new LatLng(33, -85), 3);
        idle();
        weatherMap.addLayer(TileProductLayer.class,
                new TileProductLayerOptions("C39-0x0361-0", "Standard-Mercator", 1.0f).animated(false).opacity(0.8f));
        waitUntil("shown tiles", () -> !shownTiles().isEmpty());
        // GroundOverlay transparency is 1 − opacity, so an opacity of 0.8 reads back as 0.2.
        for (GroundOverlay tile : shownTiles()) assertEquals(0.2f, tile.getTransparency(), 1e-4);
    }

    private java.util.List<GroundOverlay> shownTiles() {
        java.util.List<GroundOverlay> shown = new java.util.ArrayList<>();
        for (GroundOverlay overlay : weatherMap.map.getAll(GroundOverlay.class)) {
            // Counts only overlays that are visible and not fully transparent, which are the tiles
            // actually drawn.
            if (overlay.isVisible() && overlay.getTransparency() < 1) shown.add(overlay);
        }
        return shown;
    }
}
