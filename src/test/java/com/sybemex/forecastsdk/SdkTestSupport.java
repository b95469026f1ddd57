package com.sybemex.forecastsdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.obdaro.android.mln.MLN_7aaf37e89f509a9096bb55d921846ff2.R;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.StartupManager;
import com.sybemex.forecastsdk.controllers.StartupManagerDelegate;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubs.servers.AlertsApiServer;
import stubs.servers.WeatherApiServer;

/** Starts the replacement servers and the SDK as the app does (BaronApp.initializeSdk), with fresh singletons. */
public final class SdkTestSupport {
    private static final String[] SINGLETONS = {"controllers.StringManager sharedStringManager", "controllers.GPSManager instance",
            "controllers.BSDeviceManager instance", "controllers.ServerApi sharedNotificationManger", "controllers.BSFavLocManager instance",
            "controllers.BSAlertStorageManager sharedAlertStorageManager", "controllers.FontColorManager sharedFontColorManager",
            "controllers.BSActiveLocationManager instance", "controllers.StartupManager instance",
            "controllers.BSAlertSubscriptionManager instance", "ui.forecast.BSScrollManager instance"};

    private SdkTestSupport() {
    }

    /** Starts the weather and alerts servers with the keys of the app's resources; returns the alerts server. */
    public static AlertsApiServer startServers(Context context) throws Exception {
        WeatherApiServer.start(new File("stubs/data/weather"), context.getString(R.string.baron_forecast_public_key),
                context.getString(R.string.baron_forecast_private_key));
        return AlertsApiServer.start(new File("stubs/data/alerts"), context.getString(R.string.baron_app_key),
                context.getString(R.string.baron_alert_shared_secret_key));
    }

    /** Fresh SDK singletons, then the set-up that BaronApp.initializeSdk makes from the app's strings. */
    public static void initializeLikeApp(Context context) throws Exception {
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
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }

        // Every device has an ANDROID_ID; Robolectric's has none until it is set.
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        ApplicationContextManager.getInstance().setContext(context);
        BaronForecast baronForecast = BaronForecast.getInstance();
        baronForecast.initialize(context);
        baronForecast.setForecastKeys(context.getString(R.string.baron_forecast_public_key), context.getString(R.string.baron_forecast_private_key));
        baronForecast.setAlertSharedSecret(context.getString(R.string.baron_alert_shared_secret_key));
        baronForecast.setVelocitySDKUrls();
        baronForecast.setGooglePlacesAPIKey(context.getString(R.string.baron_google_places_api_key));
        baronForecast.setAppKey(context.getString(R.string.baron_app_key));
        // The push token that BaronApp.setFCMToken hands over (the push service is the device's).
        baronForecast.setDeviceToken("device-push-token");
    }

    /**
     * Starts the servers, the SDK as BaronApp.onInitialize does and its start-up as BaronApp.onBeginStartup does
     * (with location permission granted), and waits for the start-up to complete; returns the alerts server.
     */
    public static AlertsApiServer startUp() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AlertsApiServer server = startServers(app);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        initializeLikeApp(app);
        final boolean[] complete = {false};
        StartupManager.getInstance().delegate = (StartupManagerDelegate) java.lang.reflect.Proxy.newProxyInstance(
                StartupManagerDelegate.class.getClassLoader(), new Class<?>[]{StartupManagerDelegate.class}, (proxy, method, args) -> {
                    complete[0] |= method.getName().equals("startupComplete");
                    return null;
                });
        StartupManager.getInstance().beginStartup(org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get());
        GPSManager.getInstance().startRequestedLocationUpdates(true);
        await("start-up", () -> complete[0]);
        return server;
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
