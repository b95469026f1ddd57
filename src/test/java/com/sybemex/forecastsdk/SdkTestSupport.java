package com.sybemex.forecastsdk;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.calvabex.activity.DeviceHost;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.app.BaronApp;
import com.obdaro.android.mln.MLN_7aaf37e89f509a9096bb55d921846ff2.R;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.StartupManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.servers.AlertsApiServer;
import stubs.servers.BackgroundImages;
import stubs.servers.WeatherApiServer;

/** Starts the replacement servers and the SDK through the app's BaronApp, with fresh SDK singletons as in a new process. */
public final class SdkTestSupport {
    private static final String[] SINGLETONS = {"controllers.StringManager sharedStringManager", "controllers.GPSManager instance",
            "controllers.BSDeviceManager instance", "controllers.ServerApi sharedNotificationManger", "controllers.BSFavLocManager instance",
            "controllers.BSAlertStorageManager sharedAlertStorageManager", "controllers.FontColorManager sharedFontColorManager",
            "controllers.BSActiveLocationManager instance", "controllers.StartupManager instance",
            "controllers.BSAlertSubscriptionManager instance", "ui.forecast.BSScrollManager instance"};

    /** The app's activity that began the start-up (shown until a test moves it). */
    public static ActivityController<MFFragmentActivity> activity;

    private SdkTestSupport() {
    }

    public static BaronApp app() {
        return (BaronApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the weather and alerts servers with the keys of the app's resources (and the background images); returns the alerts server. */
    public static AlertsApiServer startServers(Context context) throws Exception {
        BackgroundImages.start();
        WeatherApiServer.start(new File("stubs/data/weather"), context.getString(R.string.baron_forecast_public_key),
                context.getString(R.string.baron_forecast_private_key));
        return AlertsApiServer.start(new File("stubs/data/alerts"), context.getString(R.string.baron_app_key),
                context.getString(R.string.baron_alert_shared_secret_key));
    }

    /**
     * A new process: fresh SDK singletons and process lifecycle, then BaronApp.onInitialize (which Application.onCreate
     * runs), and what the device does for the process (the program's start's host part).
     */
    public static void initializeLikeApp() throws Exception {
        for (String singleton : SINGLETONS) {
            Field field = Class.forName("com.sybemex.forecastsdk." + singleton.split(" ")[0]).getDeclaredField(singleton.split(" ")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Constructor<BaronForecast> constructor = BaronForecast.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field forecast = BaronForecast.class.getDeclaredField("ourInstance");
        forecast.setAccessible(true);
        forecast.set(null, constructor.newInstance());
        SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Imperial;
        Field registry = ProcessLifecycleOwner.class.getDeclaredField("mRegistry");
        registry.setAccessible(true);
        registry.set(ProcessLifecycleOwner.get(), new LifecycleRegistry(ProcessLifecycleOwner.get()));
        assertTrue(app().onInitialize());
        DeviceHost.start(app());
    }

    /**
     * Starts the servers and the SDK as the app does: BaronApp initialized, then, with location permission granted,
     * baronSdkBeginStartup from an app activity; waits for the start-up to complete and returns the alerts server.
     */
    public static AlertsApiServer startUp() throws Exception {
        AlertsApiServer server = startServers(app());
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        initializeLikeApp();
        activity = Robolectric.buildActivity(MFFragmentActivity.class).setup();
        app().baronSdkBeginStartup(activity.get());
        await("start-up", () -> StartupManager.getInstance().isStartupComplete());
        return server;
    }

    /** Adds a favourite as the app's screens add one (a new model handed to the manager). */
    public static BSLocationModel addFavourite(double latitude, double longitude, String name) {
        BSLocationModel location = new BSFavoriteLocationModel(latitude, longitude, null, name);
        BSFavLocManager.getInstance().addLocation(location);
        return location;
    }

    /** Refreshes the stored alerts from the alerts server, as the inbox does, and waits for its answer. */
    public static void retrieveAlerts() throws InterruptedException {
        final boolean[] answered = {false};
        BSAlertStorageManager.getInstance().retrieveAlerts(new CompletionHandler() {
            public void onSuccess() { answered[0] = true; }
            public void onFailure(Throwable t) { answered[0] = true; }
        });
        await("alerts", () -> answered[0]);
    }

    /** Runs the main looper until the condition holds (the servers answer on other threads). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
