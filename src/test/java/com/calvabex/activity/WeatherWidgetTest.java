package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvabex.appwidget.WeatherWidgetProvider;
import com.calvabex.mflib_common.R;

import org.junit.After;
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

import java.io.File;
import java.lang.reflect.Method;

/** The home-screen weather widget, placed by the launcher, fills from the weather feed and opens the weather page. */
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

    private StartDriver driver;

    @After
    public void endActivities() {
        if (driver != null) {
            driver.finishAll();
        }
    }

    @Test
    public void placedWidgetShowsTheWeatherAndATapOpensTheWeatherPage() throws Exception {
        // the user starts the app (its start saves the publication config with the weather feed), leaves it
        driver = new StartDriver(new File("target/widget-tests"), "stubs/data/content/remote-config-alerts.json");
        assertNotNull(driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000));
        driver.finishAll();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        // and places the widget on the home screen (onUpdate enqueues the job), then the job scheduler runs the job
        // (its protected onHandleWork, as JobIntentService's own job engine calls it)
        int widgetId = widgets.createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        Intent work = new Intent(app, WeatherWidgetProvider.WeatherService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        Method onHandleWork = WeatherWidgetProvider.WeatherService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.buildService(WeatherWidgetProvider.WeatherService.class).create().get(), work);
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
