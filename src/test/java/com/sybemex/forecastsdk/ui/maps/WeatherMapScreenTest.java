/*
 * Drives the weather map screen, launched through the app with one refreshed favourite. It waits
 * for the map and a tile product layer and checks that the default product is radar. It plays the
 * animation bar until three different progress values are seen, then stops it with "now". It finds
 * Chicago's pin, taps it to open the info window and checks the alert triangle's colour. Tapping
 * the window opens the conditions dialog, where the text must contrast with its background. A fed
 * GPS fix must add the device pin. The layer selection screen, after a tab switch and a recreate,
 * must return a choice that switches the map to the satellite product.
 */
package com.sybemex.forecastsdk.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.MapTestSupport;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.google.android.gms.maps.model.Marker;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.ui.maps.pins.PlacePin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The weather map as BaronApp.onLaunchMapActivity opens it: default product, animation bar, location pin, conditions dialog, layer selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherMapScreenTest {

    /**
     * Reads the code of the first tile product layer; callers first wait until such a layer
     * exists, because get(0) needs a non-empty list.
     */
    private static String productOf(BSMapFragment map) {
        return map.getMap().getLayersByType(TileProductLayer.class).get(0).getProductCode();
    }

    private static void tap(View view, int x, int y) {
        MapTestSupport.tap(view, x, y);
        // past the double-tap time, so that the next tap is one of its own
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void mapShowsDefaultProductAndPinsAndChangesProductFromLayerSelection() throws Exception {
        SdkTestSupport.startUp();
        SdkTestSupport.addFavourite(41.88, -87.63, "Chicago").refreshWeatherData();
        Application app = SdkTestSupport.app();
        SdkTestSupport.app().baronSdkLaunchMapActivity(app, "ca-app-pub-3940256099942544/6300978111");
        assertEquals("banner", BaronForecast.mapAdKey.getAdSizeAsString());
        ActivityController<BSMapActivity> screen = Robolectric.buildActivity(BSMapActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        BSMapActivity activity = screen.get();
        BSMapFragment map = (BSMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer);
        // Waits for both the loaded map and an added product layer, since productOf reads that
        // layer.
        SdkTestSupport.await("map and product", () -> map.isMapLoaded() && !map.getMap().getLayersByType(TileProductLayer.class).isEmpty());
        assertEquals("north-american-radar", productOf(map));

        // the animation bar plays the product's frames through the map controller, and "now" stops them
        AnimationBarView bar = activity.findViewById(R.id.mapAnimationBar);
        SeekBar progress = bar.findViewById(R.id.vw_animationbar_progress_seekbar);
        // The state button starts playback of the product's frames.
        bar.findViewById(R.id.vw_animationbar_state_button).performClick();
        Set<Integer> frames = new HashSet<>();
        // Each poll advances the main looper by 100 ms so the animation clock moves. Three
        // distinct progress positions show that frames are changing, not a single jump.
        SdkTestSupport.await("frames", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the animation's clock runs
            frames.add(progress.getProgress());
            return frames.size() > 2;
        });
        assertEquals(AnimationBar.AnimationBarState.PLAYING, bar.getAnimationBar().getAnimationBarState());
        bar.findViewById(R.id.vw_animationbar_now_button).performClick();
        SdkTestSupport.await("stopped", () -> bar.getAnimationBar().getAnimationBarState() == AnimationBar.AnimationBarState.STOPPED);

        // Pins are added asynchronously; once a pin for Chicago exists, its marker is taken from
        // the same map.
        SdkTestSupport.await("pin", () -> map.pinController.markerToPinMap.values().stream().anyMatch(p -> "Chicago".equals(p.loc.getNickName())));
        Marker chicago = null;
        for (Map.Entry<Marker, PlacePin> pin : map.pinController.markerToPinMap.entrySet()) {
            if ("Chicago".equals(pin.getValue().loc.getNickName())) chicago = pin.getKey();
        }
        // A tap on the pin opens its info window (the map centres on the pin), a tap on that the conditions dialog.
        View mapView = activity.findViewById(R.id.weather_map_fragment);
        // The marker's map position is projected to screen pixels; the tap at the icon's vertical
        // centre falls on the marker itself.
        Point at = map.getMap().getProjection().toScreenLocation(chicago.getPosition());
        tap(mapView, at.x, chicago.iconBounds(at.x, at.y).centerY());
        assertTrue(chicago.isInfoWindowShown());
        // its alert triangle shows in the warning colour on the balloon's white
        ImageView triangle = map.getMap().getLayersByType(MetarPinsLayer.class).get(0).getInfoWindow(activity, chicago).findViewById(R.id.triangleIconForAlerts);
        // The pixel at (12, 16) of the triangle's bitmap must be exactly that colour, with alpha
        // FF, so it is fully opaque.
        assertEquals(0xFFF57C00, ((BitmapDrawable) triangle.getDrawable()).getBitmap().getPixel(12, 16));
        // Projected again, because opening the info window centred the map on the pin and moved
        // its screen position.
        at = map.getMap().getProjection().toScreenLocation(chicago.getPosition());
        // Five pixels above the icon's top is taken as a point on the info window, and that tap
        // must open the conditions dialog.
        tap(mapView, at.x, chicago.iconBounds(at.x, at.y).top - 5);
        // The dialog is found among the activity's fragments by its type.
        LocationConditionsDialog conditions = (LocationConditionsDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationConditionsDialog).findFirst().get();
        // its first line, the current weather, reads against the dialog's background
        TextView message = conditions.getDialog().findViewById(R.id.message);
        assertTrue(message.getText().toString().startsWith("Current weather"));
        // The decor background is drawn into a 200x200 bitmap, and its centre pixel is compared
        // with the text colour. Luminance runs from 0 to 1, so a gap above 0.5 needs, for example,
        // near-black text on a light background.
        Bitmap window = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Drawable background = conditions.getDialog().getWindow().getDecorView().getBackground();
        background.setBounds(0, 0, 200, 200);
        background.draw(new Canvas(window));
        assertTrue(Math.abs(Color.luminance(message.getCurrentTextColor()) - Color.luminance(window.getPixel(100, 100))) > 0.5f);

        // The first fix (from the fused location provider, a device service) puts the device's pin on the open map.
        Location fix = new Location("fused");
        fix.setLatitude(34.73);
        fix.setLongitude(-86.59);
        GPSManager.getInstance().onLocationChanged(fix);
        // The current-location pin appears once the fix has passed from the manager to the pin
        // controller.
        SdkTestSupport.await("device pin", () -> map.pinController.hasCurrentLocationPin());

        shadowOf(activity).clickMenuItem(R.id.mapOverlay);
        // Opened for a result; the intent is kept so the result can be delivered back to the map
        // activity below.
        Intent layersIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The map activity is paused and stopped while the layer screen is in front, as it would
        // be on a device.
        screen.pause().stop();
        // The user looks at the settings tab, goes back to the data tab and turns the phone.
        ActivityController<MapLayerSelectionV2> layersScreen = Robolectric.buildActivity(MapLayerSelectionV2.class, layersIntent).setup();
        // Tab 2 is the settings tab and tab 0 the data tab. Recreating then rebuilds the screen as
        // a rotation does, and the product list must still be found afterwards.
        layersScreen.get().getSupportActionBar().setSelectedNavigationItem(2);
        ShadowLooper.idleMainLooper();
        layersScreen.get().getSupportActionBar().setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        MapLayerSelectionV2 layers = layersScreen.recreate().get();
        RadioGroup products = layers.findViewById(R.id.radioButtonList);
        assertNotNull(products);
        // Selects the radio button with id 2, which the final wait expects to be the satellite
        // product.
        products.check(2);
        layers.onBackPressed();
        // The result is handed to the map activity by the test. The activity is then restarted and
        // must replace its tile layer's product with satellite-ir.
        shadowOf(activity).receiveResult(layersIntent, Activity.RESULT_OK, shadowOf(layers).getResultIntent());
        screen.restart().start().resume();
        SdkTestSupport.await("satellite product", () -> !map.getMap().getLayersByType(TileProductLayer.class).isEmpty()
                && "satellite-ir".equals(productOf(map)));
    }
}
