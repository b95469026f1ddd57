/*
 * Application subclass that acts as its own SDK event listener: it sets up the forecast SDK at
 * startup, manages location access, and opens the SDK's forecast, alerts and map screens.
 * onInitialize reads six key strings from resources, checks them and configures the BaronForecast
 * singleton, then fetches a messaging token off the main thread. onBeginStartup installs a startup
 * delegate, begins SDK startup and registers gpsManagerListener. Location updates start through
 * startGPS once access is granted: at once, after a permission result, or from the listener's
 * authorized callback. The listener is detached when updates start, access is denied, services
 * stop or the app pauses.
 */
package com.calvabex.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.GPSManagerListener;
import com.sybemex.forecastsdk.controllers.StartupManager;
import com.sybemex.forecastsdk.controllers.StartupManagerDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.forecast.BSForecastActivity;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;
import com.obdaro.android.mln.MLN_7aaf37e89f509a9096bb55d921846ff2.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.utils.SybeMexSdkEventListener;
import com.calvabex.utils.MFApp;

import java.util.ArrayList;

public class BaronApp extends MFApp implements SybeMexSdkEventListener {

    /**
     * Registered by queryGPS and removed as soon as it is no longer needed, so it mainly catches
     * location access being granted after startup began; the start and location callbacks are left
     * empty.
     */
    private final GPSManagerListener gpsManagerListener = new GPSManagerListener() {
        @Override
        public void servicesStarted() {

        }

        @Override
        public void servicesStopped() {
            GPSManager.getInstance().removeGPSListener(gpsManagerListener);
        }

        @Override
        public void servicesAuthorized() {
            // Detaching before startGPS keeps a repeated authorization callback from starting
            // updates again; startGPS still re-checks access on its own.
            GPSManager.getInstance().removeGPSListener(gpsManagerListener);
            startGPS();
        }

        @Override
        public void servicesDenied() {
            // On denial any running updates are stopped and the listener is dropped, so nothing
            // retries until queryGPS registers it again.
            GPSManager.getInstance().stopLocationUpdates();
            GPSManager.getInstance().removeGPSListener(gpsManagerListener);
        }

        @Override
        public void locationUpdatedWith(Location mostAccurateLocation) {

        }
    };

    @Override
    public void onCreate() {
        // Set before super.onCreate(), so the listener is already registered when the superclass's
        // own onCreate runs.
        super.setSybeMexSdkEventListener(this);
        super.onCreate();
    }

    /**
     *  SybeMexSdkEventListener interface implementation.
     */
    @Override
    public boolean onInitialize() {
        // Any failure in initializeSdk, such as an empty key or a null SDK instance, is printed
        // and reported as false rather than thrown to the caller.
        try {
            return initializeSdk(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBeginStartup(MFFragmentActivity activity) {
        // Every callback is empty; assigning this delegate replaces whatever delegate the
        // singleton held, and it is in place before beginStartup is called.
        StartupManager.getInstance().delegate = new StartupManagerDelegate() {
            @Override
            public void initComplete() {

            }

            @Override
            public void registerComplete() {

            }

            @Override
            public void gpsStartComplete() {

            }

            @Override
            public void weatherFetchComplete() {

            }

            @Override
            public void gpsQueryComplete() {

            }

            @Override
            public void checkInternetComplete() {

            }

            @Override
            public void startupComplete() {

            }

            @Override
            public void noInternetFound() {

            }

            @Override
            public void loadComplete() {

            }

            @Override
            public void fetchSubscriptionsComplete() {

            }

            @Override
            public void updateSubscriptionsComplete() {

            }

            @Override
            public void enableAlertsComplete() {

            }

            @Override
            public void fmComplete() {

            }

            @Override
            public void mergeLocationsComplete() {

            }
        };
        StartupManager.getInstance().beginStartup(activity);
        // GPS querying begins right after startup is requested, using the same activity.
        queryGPS(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes to GPSManager first so it has handled the grant or denial before
        // startGPS checks location access; if access is still missing, startGPS does nothing.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        startGPS();
    }

    @Override
    public void onPause() {
        // Only the listener is removed here; this method does not stop location updates that were
        // already started.
        GPSManager.getInstance().removeGPSListener(gpsManagerListener);
    }

    @Override
    public void onLaunchForecastActivity(Context packageContext, String adKey) {
        // The SDK takes "none" for a slot without an ad unit (a section with no banner code).
        if (TextUtils.isEmpty(adKey)) adKey = "none";
        // Four identical banner entries are built from one key; for an empty adKey each one
        // becomes ("none", "banner").
        ArrayList<BSAdInfo> adInfoList = new ArrayList<>();
        adInfoList.add(new BSAdInfo(adKey, "banner"));
        adInfoList.add(new BSAdInfo(adKey, "banner"));
        adInfoList.add(new BSAdInfo(adKey, "banner"));
        adInfoList.add(new BSAdInfo(adKey, "banner"));

        // The ad list is handed over through a static field on BaronForecast, not through the
        // intent.
        BaronForecast.forecastAdKeys = adInfoList;

        Intent intent = new Intent(packageContext, BSForecastActivity.class);
        intent.putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH);
        // NEW_TASK is required because packageContext may be a non-Activity context; CLEAR_TOP
        // closes any activities above an existing forecast screen in that task instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        packageContext.startActivity(intent);
    }

    @Override
    public void onLaunchAlertsActivity(Context packageContext) {
        Intent intent = new Intent(packageContext, BSAlertsInboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        packageContext.startActivity(intent);
    }

    @Override
    public void onLaunchMapActivity(Context packageContext, String adKey) {
        if (TextUtils.isEmpty(adKey)) adKey = "none";
        // Unlike the forecast screen, the map takes a single ad entry, also passed through a
        // static field.
        BaronForecast.mapAdKey = new BSAdInfo(adKey, "banner");

        Intent intent = new Intent(packageContext, BSMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        packageContext.startActivity(intent);
    }

    /**
     * Helper methods.
     */
    private boolean initializeSdk(Context context) throws Exception {
        // Get instance of BaronForecast
        BaronForecast baronForecast = BaronForecast.getInstance();

        // Ensure instance was retrieved.
        if (baronForecast == null) {
            // A null singleton is turned into an exception, which onInitialize reports as a false
            // result.
            throw new Exception("Baron::Unknown error occurred. Cannot initialize SDK. " +
                    "BaronForecast.getInstance() returned null.");
        }

        // Read the SDK keys from resources
        String publicKey = context.getString(R.string.baron_forecast_public_key);
        String secretKey = context.getString(R.string.baron_forecast_private_key);
        String alertSecretKey = context.getString(R.string.baron_alert_shared_secret_key);
        String placesAPIKey = context.getString(R.string.baron_google_places_api_key);
        String fcmSenderKey = context.getString(R.string.baron_fcm_sender_id);
        String appKey = context.getString(R.string.baron_app_key);

        // Keys are checked in the order they were read; the first empty one aborts with a message
        // naming its resource, before any SDK state is changed.
        if (TextUtils.isEmpty(publicKey))
            throw new Exception("Baron::'baron_forecast_public_key' is null. Cannot initialize SDK.");

        if (TextUtils.isEmpty(secretKey))
            throw new Exception("Baron::'baron_forecast_private_key' is null. Cannot initialize SDK.");

        if (TextUtils.isEmpty(alertSecretKey))
            throw new Exception("Baron::'baron_alert_shared_secret_key' is null. Cannot initialize SDK.");

        if (TextUtils.isEmpty(placesAPIKey))
            throw new Exception("Baron::'baron_google_places_api_key' is null. Cannot initialize SDK.");

        if (TextUtils.isEmpty(fcmSenderKey))
            throw new Exception("Baron::'baron_fcm_sender_id' is null. Cannot initialize SDK.");

        if (TextUtils.isEmpty(appKey))
            throw new Exception("Baron::'baron_app_key' is null. Cannot initialize SDK.");


        // The context manager receives the context before initialize(context) and the key setters
        // run.
        ApplicationContextManager.getInstance().setContext(context);
        baronForecast.initialize(context);
        baronForecast.setForecastKeys(publicKey, secretKey);
        baronForecast.setAlertSharedSecret(alertSecretKey);
        baronForecast.setVelocitySDKUrls();
        baronForecast.setGooglePlacesAPIKey(placesAPIKey);
        baronForecast.setAppKey(appKey);

        // The token is fetched asynchronously, so true is returned before any device token has
        // been set.
        setFCMToken(fcmSenderKey);

        return true;
    }

    private void setFCMToken(String senderId) {
        // On the main thread the method re-runs itself on a new named thread; that second call has
        // no main looper and takes the else branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread("setFCMToken") {
                @Override
                public void run() {
                    setFCMToken(senderId);
                }
            }.start();
        } else {
            try {
                // The instance-id task result is mapped to its token and only a successful result
                // reaches setDeviceToken; the catch covers exceptions thrown while setting the
                // request up, not failures the task reports later.
                FirebaseInstanceId.getInstance().getInstanceId().continueWith(task -> task.getResult().getToken()).addOnSuccessListener(token -> {
                    BaronForecast.getInstance().setDeviceToken(token);
                    Log.d("Baron", "setFCMToken() successfully executed.");
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void queryGPS(FragmentActivity context) {
        // The listener is added before the access check so that, if access is not yet granted, a
        // later authorization callback can still start GPS; if access is already there, startGPS
        // removes it again at once.
        GPSManager.getInstance().addGPSListener(gpsManagerListener);
        if (GPSManager.getInstance().checkLocationAccess()) {
            startGPS();
        }
    }

    private void startGPS() {
        // Without location access this is a no-op and the listener stays registered.
        if (GPSManager.getInstance().checkLocationAccess()) {
            GPSManager.getInstance().removeGPSListener(gpsManagerListener);
            // Updates are requested only after the listener has been detached.
            GPSManager.getInstance().startRequestedLocationUpdates(true);
        }
    }
}
