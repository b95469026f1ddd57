/*
 * Holds one process-wide instance that a host app configures before using the forecast and alert
 * features. Credentials and API hosts are passed on to ServerApi and SDKConfiguration, while
 * colors, map defaults and display flags stay in fields that other code reads. initialize has to
 * run first: it stores the application context, restores the saved unit system from shared
 * preferences and mirrors it into SDKConfiguration, and setForecastUnits later relies on that
 * context to persist changes before notifying listeners. Enabling and toggling alerts are
 * asynchronous ServerApi chains that report through a CompletionHandler, and ping packs the
 * delivery token, alert status and locations with their subscriptions into one map for ServerApi.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton controller class to configure forecast keys, alerts and other values.
 */
public class BaronForecast {
    /**
     * Standard selects the Imperial measurement system and Fahrenheit, mph, miles and inches of
     * mercury; Metric selects Celsius, m/s, kilometers and hectopascals.
     */
    public enum BSForecastUnits { Standard, Metric }

    /**
     * Static display options are plain public flags that the host app sets directly; nothing in
     * this class validates or persists them.
     */
    public static boolean showMapButtonInAlertDetails = false;
    /**
     * Callback supplied by the host app; it stays null until the app assigns one.
     */
    public static MapButtonHandler mapButtonHander = null;
    public static AlertsViewHandler alertsViewHandler = null;
    public static BSAdInfo mapAdKey;
    /**
     * Has no initializer, so it is null until the host app assigns a list.
     */
    public static ArrayList<BSAdInfo> forecastAdKeys;
    public static BSAdInfo alertInboxAdKey;
    public static boolean defaultLocationsLayout = false;
    public static boolean addRegisterToggleToPreferences = false;
    public static boolean customPreferenceArrows = false;
    public static boolean switchesOnPreferencesCell = false;
    public static boolean backButtonAlertsContainer = false;
    public static boolean centerToolbarTitleText = false;
    public static boolean darkBlueTabSelector = false;
    public static boolean disableAccessKeyRegenerate = false;
    public static boolean hideMasterAlertToggle = false;
    /**
     * Holds a Class reference rather than an instance; null until the host app sets it.
     */
    public static Class loggedOutBackClass = null;
    /**
     * Defaults to true, unlike most of the flags above, which default to false.
     */
    public static boolean autoEnableAlerts = true;
    public static boolean showSettingsWhenLoggedOut = true;

    public static boolean showAppSettingsForPermissionsDialogue = false;

    /**
     * Default texts for the location services warning; the host app may overwrite them before the
     * warning is built.
     */
    public static String locationServicesWarningTitle = "Location Services is Disabled";
    public static String locationServicesWarningMessage = "In order to determine your current location, please turn on" +
        " Location Services in your device settings.";

    /**
     * Callback supplied by the host app; null until assigned.
     */
    public static PurgedKeyHandler purgedKeyHandler = null;

    /**
     * Color values are kept as "#RRGGBB" strings, as the defaults show; the setters below store
     * whatever string they are given without checking its format.
     */
    public String colorScheme = "#A82D30";
    public String alertInboxHeaderColorScheme = "#407EC9";
    public String alertPreferencesHeaderColorScheme = "#407EC9";
    public String locationHeaderColorScheme = "#407EC9";
    public String locationAddLocationHeaderColorScheme = "#407EC9";
    public String locationNameTextColorScheme = "#000000";
    public String alertTypeTextColorScheme = "#000000";
    public String favoriteLocationImageColorScheme = "#407EC9";

    /**
     * Plain configuration strings with defaults that the host app is expected to replace through
     * the setters below.
     */
    public String bucketID = "iOS";
    public String googlePlacesKey = "12345";

    /**
     * Read and written through setDefaultMapType and getDefaultMapType, but also public, so both
     * paths reach the same value.
     */
    public String defaultMapType = "normal";
    public String defaultForecastRadarProductCode = "north-american-radar";

    public String appName = "MobileMet";

    /**
     * Public and uninitialized, so it is null until a caller assigns a location.
     */
    public BSLocationModel centerMapOnLocation;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one object.
     */
    private static BaronForecast ourInstance = new BaronForecast();

    /**
     * Null until initialize runs; initialize also uses that null to detect its first call.
     */
    private Context appContext;

    /**
     * Listeners are called in insertion order by setForecastUnits; add does not check for
     * duplicates, so a listener added twice is notified twice.
     */
    public List<BaronForecastListener> updateListeners = new ArrayList<>();

    /**
     * The three callback interfaces below are implemented by the host app and stored in the static
     * handler fields above.
     */
    public interface MapButtonHandler {
        void showMapAtLatLon(LatLng[] position);
    }

    public interface AlertsViewHandler {
        void showAlertsView();
    }

    public interface PurgedKeyHandler {
        void purgeAccessKey();
    }

    /**
     * Starts as Standard and is overwritten from shared preferences each time initialize runs.
     */
    private BSForecastUnits units = BSForecastUnits.Standard;

    /**
     * Pan request state: the flag is set together with the coordinates and cleared by
     * isMapAutoPanRequested, while the coordinates stay until the next setMapPanDestination.
     */
    private boolean mapAutoPanRequested = false;
    private double mapAutoPanLat;
    private double mapAutoPanLon;

    /**
     * alertLocationSet is shared by the single-point and multi-point setters, so it says that
     * either kind was set, not which one.
     */
    private boolean alertLocationSet = false;
    private LatLng[] alertLocations = null;
    private double alertLat;
    private double alertLon;

    /**
     * Returns the eagerly built instance without synchronization or lazy creation.
     */
    public static BaronForecast getInstance() {
        return ourInstance;
    }

    /**
     * Private so that the static field above remains the only instance.
     */
    private BaronForecast() {
    }

    /**
     * Initialize BaronForecast
     * @param context Context of application
     */
    public void initialize(Context context) {
        // The lifecycle observer is added on the first call only; the app calls initialize again
        // before each launch of an SDK screen.
        if (appContext == null)
            ProcessLifecycleOwner.get().getLifecycle().addObserver( new AppLifecycleListener() );
        appContext = context.getApplicationContext();

        // The file "UnitsPrefDialog" and key "units" must match what setForecastUnits writes, or
        // the saved choice would not be restored.
        SharedPreferences prefs =
            appContext.getSharedPreferences("UnitsPrefDialog", Context.MODE_PRIVATE);

        // A missing key yields the empty string, which falls through to Standard below.
        String unitSetting = prefs.getString("units", "");

        // Only "metric" in any letter case selects Metric: "Metric" gives Metric, while
        // "standard", "" or any other text gives Standard.
        if (!unitSetting.isEmpty() && unitSetting.equalsIgnoreCase("metric")) {
            units = BSForecastUnits.Metric;
        } else {
            units = BSForecastUnits.Standard;
        }
        // Mirrors the chosen units into the library's global setting so library output matches
        // this class's unit getters.
        SDKConfiguration.measurementSystem = units == BSForecastUnits.Metric
            ? SDKConfiguration.Measurement.Metric : SDKConfiguration.Measurement.Imperial;
    }

    /**
     * Returns null if initialize has not been called yet.
     */
    public Context getApplicationContext() {
        return appContext;
    }

    /***
     * Set Baron Velocity keys
     */
    public void setForecastKeys(String accessKey, String secretKey) {
        // Keys are stored first so that the host list configured next is used with valid
        // credentials.
        ServerApi.getInstance().setVelocityKeys(accessKey, secretKey);
        setVelocitySDKUrls();
    }

    /**
     * Alert keys go to ServerApi's shared-access setters, separate from the forecast keys stored
     * by setForecastKeys.
     */
    public void setAlertKeys(String accessKey, String secretKey) {
        ServerApi.getInstance().setSharedAccessKey(accessKey);
        ServerApi.getInstance().setSharedAccessKeySecret(secretKey);
    }

    public void setAlertSharedSecret(String sharedSecret) {
        ServerApi.getInstance().setSharedSecret(sharedSecret);
    }

    public void setAppKey(String appKey) {
        ServerApi.getInstance().setAppKey(appKey);
    }

    /**
     * The token stored here is what ping sends as "delivery_token" and what enableAlerts and
     * toggleAlerts check with hasDeviceToken.
     */
    public void setDeviceToken(String token) {
        ServerApi.getInstance().setDeviceToken(token);
    }

    /**
     * Delegates the whole update to ServerApi; onComplete is invoked there, not in this class.
     */
    public void updateAccessKeys(String accessKeyId, String secretKey,
                                 final CompletionHandler onComplete) {
        ServerApi.getInstance().updateAccessKeys(accessKeyId, secretKey, onComplete);
    }

    public void setVelocitySDKUrls() {
        String baseURLString = "https://adn.velocityweather.com/v1/";
        String baseURLString1 = "https://adn1.velocityweather.com/v1/";
        String baseURLString2 = "https://adn2.velocityweather.com/v1/";
        String baseURLString3 = "https://adn3.velocityweather.com/v1/";
        String baseURLString4 = "https://adn4.velocityweather.com/v1/";
        String baseURLString5 = "https://adn5.velocityweather.com/v1/";

        // Replaces the library's host list with these six entries in this order.
        SDKConfiguration.setAPIHosts(Arrays.asList(new String[]{baseURLString, baseURLString1, baseURLString2,
            baseURLString3, baseURLString4, baseURLString5}));
    }

    public String getDeviceToken() {
        return ServerApi.getInstance().getDeviceToken();
    }

    public String getSubscriptionID() {
        return ServerApi.getInstance().getSubscriptionId();
    }

    /**
     * These getters pass ServerApi state straight through, boxed as Boolean.
     */
    public Boolean isBaronAlertsActive() {
        return ServerApi.getInstance().isAlertsActive();
    }

    public Boolean isUsingAlerts() {
        return ServerApi.getInstance().usingAlerts();
    }

    public Boolean isUsingVelocity() {
        return ServerApi.getInstance().usingVelocity();
    }

    public Boolean isBaronAlertsRegistered() {
        return ServerApi.getInstance().isRegistered();
    }

    /**
     * onComplete must not be null: every path, including the early failure, calls it exactly once,
     * either directly or from a ServerApi or BSFavLocManager callback.
     */
    public void enableAlerts(final CompletionHandler onComplete) {
        // Fails without any server call when alerts are inactive and no device token is stored,
        // since activation needs a token to deliver to.
        if (!isBaronAlertsActive() && !ServerApi.getInstance().hasDeviceToken()) {
            onComplete.onFailure(new Error("Notifications for this app has been deactivated. Please activate it again in the Notification Center of your phone."));
            return;
        }

        // Without a subscription id the device is first registered and activated, then its
        // favorite locations are registered; a failure at either step goes to onFailure, and
        // success is reported only after both finish.
        if (!ServerApi.getInstance().hasSubscriptionId() && !isBaronAlertsActive()) {
            ServerApi.getInstance().registerAndActivate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    BSFavLocManager.getInstance().registerLocationsOnServer(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            onComplete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            onComplete.onFailure(error);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    onComplete.onFailure(error);
                }
            });
        } else if (!isBaronAlertsActive()) {
            // A subscription id exists but alerts are inactive, so only activation is needed.
            ServerApi.getInstance().activate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    onComplete.onSuccess();
                }

                @Override
                public void onFailure(Throwable error) {
                    onComplete.onFailure(error);
                }
            });
        } else {
            // Alerts are already active, so success is reported at once, without a server call.
            onComplete.onSuccess();
        }
    }

    /**
     * FirebaseInstanceId.deleteInstanceId is a blocking call, so it runs on a new thread and this
     * method returns before the deletion finishes.
     */
    public void deleteInstanceID() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    // An IOException is only printed; callers are not told that the deletion
                    // failed.
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Deletes the instance ID only when the boolean "firebase_token" in the
     * "com.sybemex.forecastsdk.forecast" preferences is true; a missing value reads as false and
     * nothing happens.
     */
    public void generateNewFirebaseInstanceID() {
        // Uses the context from ApplicationContextManager, not the appContext stored by
        // initialize.
        Context context = ApplicationContextManager.getInstance().getAppContext();
        String prefName = "com.sybemex.forecastsdk.forecast";
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String firebasePatchKey = "firebase_token";
        Boolean firebasePatchValue = sharedPreferences.getBoolean(firebasePatchKey, false);

        if ( firebasePatchValue ) {
            // Delete the current token so that a new one gets generated.
            deleteInstanceID();
        }
    }

    /**
     * Same guard and first-registration path as enableAlerts, but an already registered device is
     * flipped to the opposite state instead of only being turned on.
     */
    public void toggleAlerts(final CompletionHandler onComplete) {
        if (!isBaronAlertsActive() && !ServerApi.getInstance().hasDeviceToken()) {
            onComplete.onFailure(new Error("Notifications for this app has been deactivated. Please activate it again in the Notification Center of your phone."));
            return;
        }

        // Not yet registered and inactive: register, activate, then register favorite locations,
        // as in enableAlerts.
        if (!ServerApi.getInstance().hasSubscriptionId() && !isBaronAlertsActive()) {
            ServerApi.getInstance().registerAndActivate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    BSFavLocManager.getInstance().registerLocationsOnServer(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            onComplete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            onComplete.onFailure(error);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error) {
                    onComplete.onFailure(error);
                }
            });
        } else if (isBaronAlertsActive()) {
            // Alerts are active, so this call turns them off.
            ServerApi.getInstance().deactivate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    onComplete.onSuccess();
                }

                @Override
                public void onFailure(Throwable error) {
                    onComplete.onFailure(error);
                }
            });
        } else {
            // Registered but inactive, so this call turns them on.
            ServerApi.getInstance().activate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    onComplete.onSuccess();
                }

                @Override
                public void onFailure(Throwable error) {
                    onComplete.onFailure(error);
                }
            });
        }
    }

    /**
     * Both conditions must hold: alerts active on ServerApi and device location active in
     * BSActiveLocationManager.
     */
    public Boolean shouldTrackMobileLocation() {
        return
            ServerApi.getInstance().isAlertsActive() &&
            BSActiveLocationManager.getInstance().isDeviceLocationActive();
    }

    /**
     * Stops GPS updates when the device location model is missing or disabled by the user;
     * otherwise it does nothing and leaves updates running.
     */
    public void stopLocationTrackingIfNoDeviceLocation() {
        BSDeviceLocationModel deviceLocationModel =
            BSDeviceManager.getInstance().getDeviceLocation(false, false, false);

        if (deviceLocationModel == null || !deviceLocationModel.getUserEnabled()) {
            // The user has turned off tracking location
            GPSManager.getInstance().stopLocationUpdates();
        }
    }

    /**
     * Stops GPS updates when the device location is missing or not registered on the server.
     */
    public void stopLocationTrackingIfNoAlertsForDevice() {
        BSDeviceLocationModel deviceLocationModel =
            BSDeviceManager.getInstance().getDeviceLocation(false, false, false);

        if (deviceLocationModel == null || !deviceLocationModel.isRegisteredOnServer()) {
            GPSManager.getInstance().stopLocationUpdates();
        }
    }

    /**
     * Starts updates only if the device location exists, is user-enabled and location access is
     * granted; in any other case it returns silently.
     */
    public void startLocationTracking() {
        BSDeviceLocationModel deviceLocationModel =
            BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
        if (deviceLocationModel != null && deviceLocationModel.getUserEnabled()) {
            if (GPSManager.getInstance().checkLocationAccess()) {
                GPSManager.getInstance().startRequestedLocationUpdates(false);
            }
        }
    }

    /**
     * Listeners added here are notified of unit changes by setForecastUnits.
     */
    public void addUpdateListener(BaronForecastListener listener) {
        updateListeners.add(listener);
    }

    /**
     * List.remove removes only the first matching entry, so a listener added twice needs two
     * removals.
     */
    public void removeUpdateListener(BaronForecastListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Sends nothing unless both a subscription id and a device token exist; otherwise it returns
     * without telling the caller.
     */
    public void ping() {
        String subscriptionId = ServerApi.getInstance().getSubscriptionId();
        if (subscriptionId == null) {
            return;
        }

        if (!ServerApi.getInstance().hasDeviceToken()) {
            return;
        }

        HashMap<String, Object> updates = new HashMap<>();

        // Payload keys: "delivery_token", "delivery_type", "status" ("active" or "inactive"),
        // "application_appkey", and "language_code" when one is set.
        updates.put("delivery_token", ServerApi.getInstance().getDeviceToken());
        updates.put("delivery_type", "GCM");
        updates.put("status", isBaronAlertsActive() ? "active" : "inactive");
        updates.put("application_appkey", ServerApi.getInstance().getAppKey());

        if (ServerApi.getInstance().getLanguageCode() != null) {
            updates.put("language_code", ServerApi.getInstance().getLanguageCode());
        }

        // Favorite locations come first; the device location, when present, is appended after them
        // and so ends up last in "locations".
        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();

        ArrayList<HashMap<String, Object>> locationList = new ArrayList<>();

        BSDeviceLocationModel deviceLocationModel =
            BSDeviceManager.getInstance().getDeviceLocation(true, true, true);
        if (deviceLocationModel != null) {
            locations.add(deviceLocationModel);
        }

        // Each entry is ServerApi's location map without its "active" key, plus "location_id" from
        // the uuid and a "subscriptions" array; with two favorites and a device location the list
        // holds three maps.
        for (BSLocationModel location : locations) {
            HashMap<String, Object> map = ServerApi.getInstance().locationHashMap(location);
            map.remove("active");
            map.put("location_id", location.getUuid());

            ArrayList<HashMap<String, Object>> subscriptions = makeSubscriptionArray(location);
            map.put("subscriptions", subscriptions);

            locationList.add(map);
        }

        updates.put("locations", locationList);

        ServerApi.getInstance().ping(updates);
    }

    /**
     * Returns an empty list, never null, when the location or its subscriptions are null, so
     * "subscriptions" is always present in ping's payload.
     */
    private ArrayList<HashMap<String, Object>> makeSubscriptionArray(BSLocationModel location) {
        ArrayList<HashMap<String, Object>> subscriptions = new ArrayList<>();
        // One map per subscription, in list order: two subscriptions give two maps, each holding
        // "alert_type_id" and "is_subscribed".
        if (location != null && location.getSubscriptions() != null) {
            List<BSSubscription> locationSubscriptions = location.getSubscriptions();
            for (BSSubscription subscription : locationSubscriptions) {
                HashMap<String, Object> subscriptionJSON = new HashMap<>();
                subscriptionJSON.put("alert_type_id", subscription.getUuid());
                subscriptionJSON.put("is_subscribed", subscription.isSubscribed());
                subscriptions.add(subscriptionJSON);
            }
        }
        return subscriptions;
    }

    /**
     * Stores a pending pan target; the flag stays set until isMapAutoPanRequested consumes it.
     */
    public void setMapPanDestination(double lat, double lon) {
        mapAutoPanRequested = true;
        mapAutoPanLat = lat;
        mapAutoPanLon = lon;
    }

    /**
     * Reads the flag without clearing it, unlike isMapAutoPanRequested.
     */
    public boolean getIsMapAutoPanRequested() {
        return mapAutoPanRequested;
    }

    /**
     * Read-once check: after setMapPanDestination the first call returns true and clears the flag,
     * and the next call returns false; the coordinates stay readable.
     */
    public boolean isMapAutoPanRequested() {
        boolean mapAutoPanRequested = this.mapAutoPanRequested;
        this.mapAutoPanRequested = false;
        return mapAutoPanRequested;
    }

    /**
     * Same value as the public defaultMapType field, which defaults to "normal".
     */
    public void setDefaultMapType(String type) {
        defaultMapType = type;
    }

    public String getDefaultMapType() {
        return defaultMapType;
    }

    public void setDefaultForecastRadarProductCode(String code) {
        defaultForecastRadarProductCode = code;
    }

    public String getDefaultForecastRadarProductCode() {
        return defaultForecastRadarProductCode;
    }

    public double getMapAutoPanLat() {
        return mapAutoPanLat;
    }

    public double getMapAutoPanLon() {
        return mapAutoPanLon;
    }

    public LatLng[] getAlertLocations() {
        return alertLocations;
    }

    public double getAlertLat() {
        return alertLat;
    }

    public double getAlertLon() {
        return alertLon;
    }

    /**
     * Sets the shared flag as well; clearAlertLocations below nulls the array but leaves the flag
     * as it was.
     */
    public void setAlertLocations(LatLng[] alertLocations) {
        alertLocationSet = true;
        this.alertLocations = alertLocations;
    }

    /**
     * Sets the shared flag as well as the single point.
     */
    public void setAlertLocation(double lat, double lon) {
        alertLocationSet = true;
        alertLat = lat;
        alertLon = lon;
    }

    /**
     * Only resets the flag: alertLat and alertLon keep their last values, but isAlertLocationSet
     * now returns false.
     */
    public void clearAlertLocation() {
        alertLocationSet = false;
    }

    /**
     * Nulls the array only; isAlertLocationSet is unaffected and clearAlertLocation must be called
     * to reset it.
     */
    public void clearAlertLocations() {
        alertLocations = null;
    }

    public boolean isAlertLocationSet() {
        return alertLocationSet;
    }

    /**
     * The color setters and getters below just store and return the public fields, so setting a
     * field directly has the same effect.
     */
    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setFavoriteLocationImageColorScheme(String colorScheme) {
        this.favoriteLocationImageColorScheme = colorScheme;
    }

    public String getFavoriteLocationImageColorScheme() {
        return this.favoriteLocationImageColorScheme;
    }

    public void setAlertInboxHeaderColorScheme(String colorScheme) {
        this.alertInboxHeaderColorScheme = colorScheme;
    }

    public String getAlertInboxHeaderColorScheme() {
        return this.alertInboxHeaderColorScheme;
    }

    public void setAlertPreferencesHeaderColorScheme(String colorScheme) {
        this.alertPreferencesHeaderColorScheme = colorScheme;
    }

    public String getAlertPreferencesHeaderColorScheme() {
        return this.alertPreferencesHeaderColorScheme;
    }

    public void setLocationHeaderColorScheme(String colorScheme) {
        this.locationHeaderColorScheme = colorScheme;
    }

    public String getLocationHeaderColorScheme() {
        return this.locationHeaderColorScheme;
    }

    public void setLocationAddLocationHeaderColorScheme(String colorScheme) {
        this.locationAddLocationHeaderColorScheme = colorScheme;
    }

    public String getLocationAddLocationHeaderColorScheme() {
        return this.locationAddLocationHeaderColorScheme;
    }

    public void setLocationNameTextColorScheme(String colorScheme) {
        this.locationNameTextColorScheme = colorScheme;
    }

    public String getLocationNameTextColorScheme() {
        return this.locationNameTextColorScheme;
    }

    public void setAlertTypeTextColorScheme(String colorScheme) {
        this.alertTypeTextColorScheme = colorScheme;
    }

    public String getAlertTypeTextColorScheme() {
        return this.alertTypeTextColorScheme;
    }


    /**
     * The bucketID and Places key accessors likewise store and return the public fields unchanged.
     */
    public void setBucketID(String bucketID) {
        this.bucketID = bucketID;
    }

    public String getBucketID() {
        return bucketID;
    }

    public void setGooglePlacesAPIKey(String googlePlacesKey) {
        this.googlePlacesKey = googlePlacesKey;
    }

    public String getGooglePlacesAPIKey() {
        return googlePlacesKey;
    }

    /**
     * Requires initialize to have run first, because appContext is used to open the preferences.
     */
    public void setForecastUnits(BSForecastUnits u) {
        units = u;

        // Writes "metric" or "standard", the values initialize reads back on the next start; apply
        // saves asynchronously.
        if (units == BSForecastUnits.Metric) {
            SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Metric;

            SharedPreferences preferences = appContext.getSharedPreferences("UnitsPrefDialog",
                Context.MODE_PRIVATE);

            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString("units", "metric");
            prefEdit.apply();
        } else {
            SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Imperial;

            SharedPreferences preferences = appContext.getSharedPreferences("UnitsPrefDialog",
                Context.MODE_PRIVATE);

            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putString("units", "standard");
            prefEdit.apply();
        }

        // Listeners run on the caller's thread after the new units are saved and pushed to
        // SDKConfiguration.
        for (BaronForecastListener listener : updateListeners) {
            listener.unitsUpdated();
        }
    }

    /**
     * The four unit getters below pick their value from this single setting, so they always agree
     * with one another.
     */
    public BSForecastUnits getUnits() {
        return units;
    }

    public Units getTemperatureUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.Fahrenheit;
        } else { // metric
            return Units.Celsius;
        }
    }

    public Units getWindUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.MilePerHour;
        } else { // metric
            return Units.MeterPerSecond;
        }
    }

    public Units getDistanceUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.Mile;
        } else { // metric
            return Units.Kilometer;
        }
    }

    public Units getPressureUnits() {
        if (units == BSForecastUnits.Standard) {
            return Units.InchMercury;
        } else { // metric
            return Units.Hectopascal;
        }
    }

    /**
     * Returns pressure label value based on the pressure units and pressure magnitude.<br>
     *     eg. If measurement units are metric, then pressure label value will be "hPa".<br>
     *     If units are standard and pressure is exactly one then pressure label
     *     value will be "inch", otherwise pressure label value will be "inches".
     * @param pressure Pressure magnitude as double.
     * @return label value of pressure
     */
    public String getPressureLabel(double pressure) {
        // Exact comparison: 1.0 gives "inch", while 29.92 or 0.999 give "inches"; in Metric, "hPa"
        // is returned whatever the value.
        if (units == BSForecastUnits.Standard) {
            if (pressure == 1) {
                return "inch";
            } else {
                return "inches";
            }
        } else {
            return "hPa";
        }
    }

    /**
     * Returns distance label value based on the distance units and distance magnitude.<br>
     *     eg. If measurement units are metric, then distance label value will be "km".<br>
     *     If units are standard and distance is exactly one then distance label
     *     value will be "mile", otherwise distance label value will be "miles".
     * @param distance Distance magnitude as double.
     * @return label value of distance
     */
    public String getDistanceLabel(double distance) {
        // Exact comparison: 1.0 gives "mile" and 0.5 gives "miles"; in Metric, "km" is returned
        // whatever the value.
        if (units == BSForecastUnits.Standard) {
            if (distance == 1) {
                return "mile";
            } else {
                return "miles";
            }
        } else {
            return "km";
        }
    }

    /**
     * Matches getWindUnits: "mph" for MilePerHour in Standard, "m/s" for MeterPerSecond in Metric.
     */
    public String getWindLabel() {
        if (units == BSForecastUnits.Standard) {
            return "mph";
        } else {
            return "m/s";
        }
    }
}
