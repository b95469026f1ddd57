package com.calvabex.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvabex.activity.NativeWeatherActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.servers.ContentServer;

/** J24: the home-screen weather widget, placed by the launcher, fills from the weather feed and opens the weather page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetTest.Launcher.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherWidgetTest {

    /** The launcher as widget host: an update of a provider's views reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void placedWidgetShowsTheWeatherAndATapOpensTheWeatherPage() throws Exception {
        ContentServer.start();
        // the weather feed of the publication config that the app's start saved
        AppConfig.readFromJson(new JSONObject("{\"weather_url\":\"https://content.publisher.example/api/weather\","
                + "\"zipcode\":\"82520\"}"));
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        // the launcher places the widget (onUpdate enqueues the job), then the job scheduler runs the job
        int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        Intent work = new Intent(app, WeatherWidgetProvider.WeatherService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        Robolectric.buildService(WeatherWidgetProvider.WeatherService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();

        View widget = widgets.getViewFor(widgetId);
        assertEquals("41°", ((TextView) widget.findViewById(R.id.temperature_textview)).getText().toString());
        assertEquals("Lander, WY", ((TextView) widget.findViewById(R.id.location_textview)).getText().toString());

        widget.findViewById(R.id.weather_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(NativeWeatherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
