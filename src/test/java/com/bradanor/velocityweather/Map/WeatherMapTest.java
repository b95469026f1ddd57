/*
 * Exercises WeatherMap through a WeatherMapFragment attached to a Robolectric FragmentActivity.
 * Before each test, the weather server is started and the camera is set to zoom 3 over the eastern
 * US. Most tests add layers directly and then poll the main looper with waitUntil until tiles,
 * polygons, polylines or markers appear on the underlying GoogleMap; markers are counted per layer
 * through ownsMarker. Other tests send touch events to the MapView to check that taps go to the
 * layer owning the marker, and check that a storm vector's heading gets a compass name and that
 * layers sort by z-index and are found by class.
 */
package com.bradanor.velocityweather.Map;

import static com.bradanor.velocityweather.Map.MapTestSupport.idle;
import static com.bradanor.velocityweather.Map.MapTestSupport.tap;
import static com.bradanor.velocityweather.Map.MapTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Map.Animation.Animation;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Layers.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayer;
import com.bradanor.velocityweather.Map.Layers.LightningStrikes.LightningStrikesLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons.AlertPolygonsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayer;
import com.bradanor.velocityweather.Map.Layers.NWSWatchesWarnings.WatchesWarningsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Basic.BasicSensorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayer;
import com.bradanor.velocityweather.Map.Layers.SpaghettiPlots.SpaghettiPlotLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.Baron.BaronStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayer;
import com.bradanor.velocityweather.Map.Layers.StormVectors.NWS.NWSStormVectorsLayerOptions;
import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsInfoWindowAdapter;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayer;
import com.bradanor.velocityweather.Map.Layers.TropicalCyclones.TropicalCycloneLayerOptions;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBarView;
import com.bradanor.velocityweather.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The weather map screens' jobs on the map stand-in, fed by the weather API replacement server: a
 * WeatherMapFragment hands out the WeatherMap, and the layers MapProductController adds draw on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherMapTest {
    private FragmentActivity activity;
    private WeatherMapFragment fragment;
    private WeatherMap weatherMap;

    @Before
    public void setUp() throws Exception {
        MapTestSupport.startWeatherServer();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new WeatherMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The map arrives asynchronously; the callback stores it, and waitUntil below pumps the
        // looper until it is set.
        fragment.getWeatherMapAsync(new WeatherMapView.OnWeatherMapReadyCallback() {
            @Override
            public void onWeatherMapLoaded(WeatherMap map) {
                weatherMap = map;
            }

            @Override
            public void onWeatherMapFailedLoading(Error error) {
            }
        });
        waitUntil("the weather map", () -> weatherMap != null);
        // The eastern US, the Gulf and the western Atlantic.
        weatherMap.moveCamera(new LatLng(33, -85), 3);
        idle();
    }

    private GoogleMap map() {
        // The GoogleMap behind the WeatherMap, read directly to inspect what the layers drew.
        return weatherMap.map;
    }

    private MapView mapView() {
        // The fragment's map view, which receives the simulated taps.
        return fragment.getView().findViewById(R.id.mapView);
    }

    private static TileProductLayerOptions radar() {
        // Draws at z-index 0.8 with opacity 0.7; tilesAt(0.8f) uses this z-index to tell these
        // tiles from any others.
        return new TileProductLayerOptions("C39-0x0302-0", "Standard-Mercator", 10).opacity(0.7f).zIndex(0.8f).maxAge(1).instancesLimit(6);
    }

    @Test
    public void productLayersDrawTilesPinsAndShapesOnTheMap() {
        // As MapProductController adds them for the overlay and every severe product.
        TileProductLayer overlay = weatherMap.addLayer(TileProductLayer.class, radar());
        weatherMap.addLayer(AlertPolygonsLayer.class, new AlertPolygonsLayerOptions());
        WatchesWarningsLayer warnings = weatherMap.addLayer(WatchesWarningsLayer.class, new WatchesWarningsLayerOptions());
        LightningStrikesLayer lightning = weatherMap.addLayer(LightningStrikesLayer.class, new LightningStrikesLayerOptions());
        BasicSensorsLayer sensors = weatherMap.addLayer(BasicSensorsLayer.class, new BasicSensorsLayerOptions());
        NWSStormVectorsLayer nwsVectors = weatherMap.addLayer(NWSStormVectorsLayer.class, new NWSStormVectorsLayerOptions());
        BaronStormVectorsLayer baronVectors = weatherMap.addLayer(BaronStormVectorsLayer.class, new BaronStormVectorsLayerOptions());
        TropicalCycloneLayer cyclones = weatherMap.addLayer(TropicalCycloneLayer.class, new TropicalCycloneLayerOptions());
        EarthquakesLayer earthquakes = weatherMap.addLayer(EarthquakesLayer.class, new EarthquakesLayerOptions());
        earthquakes.setMaxAge(36);
        earthquakes.setMinMagnintude(3);
        SpaghettiPlotLayer spaghetti = weatherMap.addLayer(SpaghettiPlotLayer.class, new SpaghettiPlotLayerOptions());

        for (Layer layer : new Layer[]{overlay, warnings, lightning, sensors, nwsVectors, baronVectors, cyclones, earthquakes, spaghetti}) {
            // addLayer returns the created instance, and each one must be non-null.
            assertNotNull(layer);
        }
        // Radar tiles are found at z-index 0.8; the test expects the warnings layer's tiles at
        // 0.5.
        waitUntil("radar and warning tiles", () -> tilesAt(0.8f) > 0 && tilesAt(0.5f) > 0);
        waitUntil("alert polygons", () -> !map().getAll(Polygon.class).isEmpty());
        waitUntil("pins of every point layer", () -> owned(lightning) > 0 && owned(sensors) > 0 && owned(nwsVectors) > 0
                && owned(baronVectors) > 0 && owned(cyclones) > 0 && owned(earthquakes) > 0 && owned(spaghetti) > 0);
        waitUntil("tracks", () -> map().getAll(Polyline.class).size() > 2);
    }

    private int tilesAt(float zIndex) {
        int count = 0;
        for (GroundOverlay overlay : map().getAll(GroundOverlay.class)) {
            // Compares z-index exactly and skips hidden overlays.
            if (overlay.getZIndex() == zIndex && overlay.isVisible()) count++;
        }
        return count;
    }

    private int owned(Layer layer) {
        int count = 0;
        for (Marker marker : map().getAll(Marker.class)) {
            // ownsMarker ties a marker to the layer that added it, so other layers' markers are
            // not counted.
            if (layer.ownsMarker(marker)) count++;
        }
        return count;
    }

    @Test
    public void legendsBarLoadsALegend() {
        LegendsBarView view = new LegendsBarView(activity);
        ((android.view.ViewGroup) fragment.getView().getParent()).addView(view);
        view.getLegendsBar().addLegend("Radar", "C39-0x0361-0", "Standard-Mercator");
        View pager = view.findViewById(R.id.view_legends_bar_pager);
        // The pager becomes visible once the legend has loaded.
        waitUntil("the legend", () -> pager.getVisibility() == View.VISIBLE);
        assertEquals(1, view.getLegendsBar().getCountLegends());
        // The empty-state text is hidden once a legend exists.
        assertEquals(View.GONE, view.findViewById(R.id.textview_empty).getVisibility());
    }

    @Test
    public void markerClickReachesTheLayerThatOwnsIt() {
        BaronStormVectorsLayer vectors = weatherMap.addLayer(BaronStormVectorsLayer.class, new BaronStormVectorsLayerOptions());
        // Info windows must be on for the first tap to open one.
        vectors.setUseInfoWindow(true);
        List<StormVector> opened = new ArrayList<>();
        // Collects every storm vector whose info window is clicked.
        vectors.setOnStormVectorInfowWindowClickListener(opened::add);
        EarthquakesLayer earthquakes = weatherMap.addLayer(EarthquakesLayer.class, new EarthquakesLayerOptions());
        waitUntil("storm vectors and earthquakes", () -> owned(vectors) > 0 && owned(earthquakes) > 0);

        Marker vectorMarker = null;
        for (Marker marker : map().getAll(Marker.class)) {
            // Keeps the last vector marker found; earthquake markers are skipped.
            if (((Layer) vectors).ownsMarker(marker)) vectorMarker = marker;
        }
        // Zooms to 8 on the marker so its screen pixel can be tapped.
        weatherMap.moveCamera(vectorMarker.getPosition(), 8);
        idle();
        Point at = weatherMap.getProjection().toScreenLocation(vectorMarker.getPosition());
        tap(mapView(), at.x, at.y);
        assertTrue(vectorMarker.isInfoWindowShown());

        // A tap just above the marker lands on its info window, which the layer hands on.
        tap(mapView(), at.x, at.y - 40);
        // Exactly one click reached the listener, carrying the vector at the marker's position.
        assertEquals(1, opened.size());
        assertEquals(vectorMarker.getPosition(), opened.get(0).coordinate);

        // The layer's city markers (as it adds them for a selected vector) are no vectors.
        Marker city = vectors.addMarker(new MarkerOptions().position(new LatLng(vectorMarker.getPosition().latitude - 0.3,
                vectorMarker.getPosition().longitude)).icon(vectorIcon()));
        Point cityAt = weatherMap.getProjection().toScreenLocation(city.getPosition());
        // Taps 5 pixels above the city marker's anchor.
        tap(mapView(), cityAt.x, cityAt.y - 5);
        tap(mapView(), at.x, at.y);
        // Tapping the vector again reopens its info window, and the click count stays at one, so
        // the city tap was not handled as a vector.
        assertTrue(vectorMarker.isInfoWindowShown());
        assertEquals(1, opened.size());

        // A tap away from every marker is a map click: the selection ends.
        tap(mapView(), 5, 5);
        assertFalse(vectorMarker.isInfoWindowShown());
    }

    @Test
    public void stormVectorInfoWindowNamesItsHeading() {
        // A heading of 348 is turned around to 168, inside SSE (146.25 to 168.75).
        StormVector vector = StormVector.builder(new LatLng(35.45, -97.45), "KTLXB9", StormVector.STORM)
                .heading(DataValue.build(348, "degrees")).speed(DataValue.build(10, "m/s")).build();
        // getInfoContents works from the vector alone, without a map.
        View contents = new StormVectorsInfoWindowAdapter(activity).getInfoContents(vector);
        String subtitle = ((TextView) contents.findViewById(R.id.wm_infoWindow_TextView_subtitle)).getText().toString();
        // SSE is the sector of 22.5° centred on 157.5°. The subtitle doubles as the failure
        // message, so a wrong heading shows what was written.
        assertTrue(subtitle, subtitle.startsWith("SSE "));
    }

    private static BitmapDescriptor vectorIcon() {
        // A transparent 20×20 bitmap; the icon's content does not matter here.
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void layersAreOrderedByZIndexAndFoundByExactClass() {
        TileProductLayer top = weatherMap.addLayer(TileProductLayer.class, radar());
        TileProductLayer bottom = weatherMap.addLayer(TileProductLayer.class,
                new TileProductLayerOptions("C39-0x0361-0", "Standard-Mercator", 1.0f).animated(false).zIndex(0.1f));
        WatchesWarningsLayer middle = weatherMap.addLayer(WatchesWarningsLayer.class, new WatchesWarningsLayerOptions());
        List<Animation> animations = weatherMap.getAnimations(null);
        // Only the animated overlay has frames of its own.
        assertEquals(1, animations.size());
        // Only the two tile layers match, not the warnings layer.
        List<TileProductLayer> tiles = weatherMap.getLayersByType(TileProductLayer.class);
        assertEquals(2, tiles.size());
        // bottom (z-index 0.1) comes before top (0.8) even though it was added later, so the order
        // follows z-index, not insertion.
        assertSame(bottom, tiles.get(0));
        assertSame(top, tiles.get(1));

        // Removes only the tile product layers; the warnings layer stays.
        weatherMap.removeLayersByType(TileProductLayer.class);
        assertTrue(weatherMap.getLayersByType(TileProductLayer.class).isEmpty());
        assertEquals(1, weatherMap.getLayersByType(WatchesWarningsLayer.class).size());
        assertSame(middle, weatherMap.getLayersByType(WatchesWarningsLayer.class).get(0));
    }
}
