package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a singleton instance that manages everything related to the device
 * location.  It allows other objects and activities to subscribe to updates and load
 * and retrieve the current device state.
 */
public class BSDeviceManager implements GPSManagerListener {

    private static final String TAG = "BaronForecast:DeviceMgr";
    private static volatile BSDeviceManager instance = null;

    private class DeviceSaveDataObject implements Serializable {
        public String deviceLocation;
    }

    
    private Boolean loading, saving;
    private Boolean loaded;

    // This list is a list of registered listeners to callback whenever the location updates
    private final ArrayList<BSDeviceManagerListener> locationListeners;

    private BSDeviceLocationModel deviceLocation;

    // Where the last name refresh and the last server update were made; travel is measured from them.
    private LatLng refreshedAt, serverUpdatedAt;

    /**
     * This property allows applications to access information about the user's device location
     * including last location and whether the device is enabled.  It allows the app to register
     * for a location enabled callback.
     */
    public static BSDeviceManager getInstance()
    {
        if (BSDeviceManager.instance == null) {
            synchronized (BSDeviceManager.class) {
                if (BSDeviceManager.instance == null)
                    BSDeviceManager.instance = new BSDeviceManager();
            }
        }
        return BSDeviceManager.instance;
    }

    /**
     * Private constructor to keep the manager a singleton
     */
    private BSDeviceManager()
    {
        this.loading = false;
        this.saving = false;
        this.loaded = false;
        this.locationListeners = new ArrayList<>();

        // If we reach this point it is the first run.  Therefore, I expect there to be no object
        // stored for the deviceLocation.
        if (this.deviceLocation == null) {
            this.deviceLocation = new BSDeviceLocationModel(0,0);
            this.deviceLocation.setNickName("Current Location");
            this.deviceLocation.setUserEnabled(true);
        }

        // Registering with GPSManager inside the constructor can deliver callbacks to this
        // instance before getInstance has published it.
        GPSManager.getInstance().addGPSListener(this);
    }

    /**
     * Register a listener to be notified when the device location is updated or changes at all.
     * @param listener A listener object to register for updates
     */
    public void addDeviceChangeListener(BSDeviceManagerListener listener)
    {
        if (locationListeners.contains(listener) == false)
        {
            locationListeners.add(listener);
        }
    }

    /**
     * This method should be called by any object that was at one point registered to see
     * device location updates and is now being destroyed.  It allows the object to unsubscribe
     * from further device location updates
     * @param listener A listener object to remove from updates
     */
    public void removeDeviceChangeListener(BSDeviceManagerListener listener)
    {
        locationListeners.remove(listener);
    }

    /**
     * This method is called by the GPSManager which this class is subscribed to when it has
     * received a new location update
     * @param location A location object containing a gps update
     */
    @Override
    public void locationUpdatedWith(final android.location.Location location) {

        final Context context = ApplicationContextManager.getInstance().getAppContext();

        boolean isFirstRun = false;

        if (this.deviceLocation == null) {

            isFirstRun = true;

            this.deviceLocation = new BSDeviceLocationModel(0,0);
            this.deviceLocation.setNickName("Current Location");
            this.deviceLocation.setUserEnabled(true);
        }

        // Check to see if the location was never set
        if (this.deviceLocation.getLatitude() == 0 && this.deviceLocation.getLongitude() == 0) {
            isFirstRun = true;
        }

        // Check to see that the device location has valid coordinates and update it
        // appropriately.
        if (this.deviceLocation.hasValidCoordinates() == false) {

            this.deviceLocation.set(location);
            this.deviceLocation.setNickName("Current Location");

            // The pending flag is cleared before notifying, so the check further down does not
            // announce enabled a second time for the same fix.
            if (this.deviceLocation.getUserEnabled() == true) {
                this.deviceLocation.shouldNotifyDeviceLocationEnabled = false;
                this.notifyDeviceEnabledListeners();
            }

            Logger.iLog("BSCombo!", "onLocationChanged device lat: " + this.deviceLocation.getLatitude()+ " lon: " + this.deviceLocation.getLongitude(), context);

            this.deviceLocation.geocodeData(context);

            this.deviceLocation.refreshWeatherData();

            // This will cause the new device location to be selected if the active location model
            // is currently invalid
            BSActiveLocationManager.getInstance().updateActiveLocationIfNeeded();
        }

        // If the device location is still waiting to announce that it is enabled,
        // we should let the other controllers know
        if (this.deviceLocation.shouldNotifyDeviceLocationEnabled) {
            this.deviceLocation.shouldNotifyDeviceLocationEnabled = false;
            this.notifyDeviceEnabledListeners();
        }

        if (refreshedAt == null) {
            refreshedAt = serverUpdatedAt = new LatLng(this.deviceLocation.getLatitude(), this.deviceLocation.getLongitude());
        }
        // Distance in meters between the new fix and the stored coordinates. It must be measured
        // before set(location) overwrites them, or it would always be zero.
        double change = Util.distanceBetweenLatLon(location.getLatitude(), location.getLongitude(),
                this.deviceLocation.getLatitude(), this.deviceLocation.getLongitude());

        // Every fix replaces the stored coordinates; fixes come every few seconds, so the 15,000 and
        // 500 meter checks below measure from the last refresh and server update instead.
        this.deviceLocation.set(location);
        LatLng fix = new LatLng(location.getLatitude(), location.getLongitude());

        // This is a check to keep things updated when the user travels.  If the location moves more than
        // 15,000 meters the device location should force a refresh
        if (Util.distanceBetweenLatLon(fix.latitude, fix.longitude, refreshedAt.latitude, refreshedAt.longitude) > 15000) {
            refreshedAt = fix;
            this.deviceLocation.forceRefreshData(context);
        }
        Logger.iLog("BSCombo!", "gps location update - location lat: " + this.deviceLocation.getLatitude() + " uninit location long: " + this.deviceLocation.getLongitude(), context);
        Logger.iLog("BSCombo!", "changeDistance: " + change, context);
        // On the initial location and app startup.  This device will need to be registered if the
        // alerts system is active.
        if (this.deviceLocation.isRegisteredOnServer() == false &&
                ServerApi.getInstance().isAlertsActive() == true && isFirstRun == true && this.deviceLocation.shouldInitializeOnServer) {

            this.deviceLocation.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // The save happens only after the server accepts the registration. save() does
                    // nothing until load() has set loaded, so a registration that finishes before
                    // loading is not stored by this call.
                    BSDeviceManager.this.save();

                    if (LocationUpdateTimer.isAlarmSet(context) == false) {
                        LocationUpdateTimer.setAlarm(context);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.eLog("BSCombo! BSDeviceMgr", "An exception occurred while initializing the device's location.", context);
                    error.printStackTrace();
                }
            });
        }

        // If the device WAS registered and is newly initialized, or if the location changed more than
        // 500 meters, the server should get the new information
        if (this.deviceLocation.isRegisteredOnServer() == true && (isFirstRun == true
                || Util.distanceBetweenLatLon(fix.latitude, fix.longitude, serverUpdatedAt.latitude, serverUpdatedAt.longitude) >= 500)) {
            serverUpdatedAt = fix;
            this.deviceLocation.updateOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    if (LocationUpdateTimer.isAlarmSet(context) == false) {
                        LocationUpdateTimer.setAlarm(context);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Logger.eLog("BSCombo! BSDeviceMgr", "An exception occurred while updating the device's location.", context);
                    error.printStackTrace();
                }
            });
        }

        // Notify all listeners who want to know the device location has been updated
        notifyDeviceLocationListeners(change);
    }

    @Override
    public void servicesAuthorized() {
        //do nothing on authorization, just wait for services to be started
    }

    @Override
    public void servicesStarted() {
        notifyDeviceEnabledListeners();
    }

    @Override
    public void servicesStopped() {
        //this marks that we were authorized and it has been stopped
        if (this.deviceLocation != null) {
            this.deviceLocation.setUserEnabled(false);
        }
        notifyDeviceDisabledListeners();
    }

    @Override
    public void servicesDenied() {
        //this marks that we are actually de-authorized and will need to re-authorize
        notifyDeviceDisabledListeners();
    }

    private void notifyDeviceLocationListeners(double change) {
        if (deviceLocation != null) {
            // Create a temporary list for the loop and copy our listener list to it
            List<BSDeviceManagerListener> myListeners = new ArrayList<>(locationListeners);
            //Loop through all registered listeners
            for (int i = 0, j = myListeners.size(); i < j; i++) {
                if (i < myListeners.size())
                {
                    //notify those listeners that the location has changed
                    myListeners.get(i).currentLocationGeocoded(deviceLocation, change);
                }
            }
        }
    }

    public void notifyDeviceEnabledListeners() {

        if (this.deviceLocation != null) {

            // Create a temporary list for the loop and copy our listener list to it
            List<BSDeviceManagerListener> myListeners = new ArrayList<>(locationListeners);
            //Loop through all registered listeners
            for (int i = 0, j = myListeners.size(); i < j; i++) {
                if (i < myListeners.size()) {
                    //notify those listeners that the location has been enabled
                    myListeners.get(i).currentLocationEnabled(deviceLocation);
                }
            }
        }
    }

    public void notifyDeviceDisabledListeners() {
        if (deviceLocation != null) {
            // Create a temporary list for the loop and copy our listener list to it
            List<BSDeviceManagerListener> myListeners = new ArrayList<>(locationListeners);
            //Loop through all registered listeners
            for (int i = 0, j = myListeners.size(); i < j; i++) {
                if (i < myListeners.size())
                {
                    //notify those listeners that the location has been disabled
                    myListeners.get(i).currentLocationDisabled(deviceLocation);
                }
            }
        }
    }

    /**
     * Save the current device location to the shared preferences.  Nothing is saved until the
     * stored location has been loaded.
     */
    public void save() {
        // The saving flag stops a save() that re-enters during serialization from running again.
        // It is not a lock, and the Boolean fields are not synchronized.
        if (!this.saving && this.loaded == true) {
            this.saving = true;
            try {
                Logger.dLog("DeviceMgr SAVING", "Starting Save", ApplicationContextManager.getInstance().getAppContext());

                // Get a string version of the device location object
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.serializeNulls();
                Type collectionType = new TypeToken<BSDeviceLocationModel>(){}.getType();
                gsonBuilder.registerTypeAdapter(BSDeviceLocationModel.class, new BSDeviceLocationModel.BSDeviceModelSerializer());
                Gson gson = gsonBuilder.create();
                // The model is serialized twice: first to a JSON string with its own serializer,
                // then embedded as a string field of DeviceSaveDataObject. load() must unwrap it
                // in the same two steps.
                String deviceLocation = gson.toJson(this.deviceLocation, collectionType);

                // Place the device location string in a data object
                DeviceSaveDataObject data = new DeviceSaveDataObject();
                data.deviceLocation = deviceLocation;

                // Convert that data object into a string representation
                Type dataType = new TypeToken<DeviceSaveDataObject>(){}.getType();
                deviceLocation = gson.toJson(data, dataType);

                // Save that value to the device
                SharedPreferences sharedPref = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("BaronDeviceLocation", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("location", deviceLocation);
                editor.apply();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            this.saving = false;
        }
    }

    /**
     * Load the stored device location from the shared preferences.  If nothing is stored yet,
     * the current device location is saved instead.
     */
    public void load() {

        // The loading flag stops load() from re-entering itself through the save() call in the
        // else branch.
        if (loading) {
            return;
        }

        Context context = ApplicationContextManager.getInstance().getAppContext();
        // Without an application context, loaded stays false and save() keeps doing nothing.
        if (context == null) {
            return;
        }

        loading = true;

        try {
            Logger.dLog("LOADING", "Begin Loading", context);
            SharedPreferences sharedPref = context.getSharedPreferences("BaronDeviceLocation", Context.MODE_PRIVATE);
            String json = sharedPref.getString("location", null);

            // If we are able to load object from storage, parse it
            if (json != null) {
                //create a custom deserializer that will create the object using the non-json constructor
                JsonDeserializer deserializer = new JsonDeserializer<BSDeviceLocationModel>() {
                    @Override
                    public BSDeviceLocationModel deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
                        JsonObject jsonObject = json.getAsJsonObject();
                        BSDeviceLocationModel deviceLocation = new BSDeviceLocationModel(jsonObject, context);
                        return deviceLocation;
                    }
                };

                //Init Gson with our custom converter so it will use our custom converter above
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(BSDeviceLocationModel.class, deserializer);
                Gson gson = builder.create();

                // Get the data object we mapped from disk
                DeviceSaveDataObject data = gson.fromJson(json, DeviceSaveDataObject.class);

                // self get the device object using the built-in deserializer
                Type collectionType = new TypeToken<BSDeviceLocationModel>() {}.getType();
                // If the JSON is malformed or the inner string is missing, control goes to the
                // catch. The location then stays as it was, and loaded is still set so that saves
                // are allowed.
                deviceLocation = gson.fromJson(data.deviceLocation, collectionType);

                // If there wasn't actually an object there. Create a fresh one
                if (deviceLocation == null) {
                    deviceLocation = new BSDeviceLocationModel(0, 0);
                    deviceLocation.setNickName("Current Location");
                    // A restored empty location starts disabled. A brand new one in the
                    // constructor starts enabled.
                    deviceLocation.setUserEnabled(false);
                }

                Logger.dLog("LOADING", "Done Loading", context);

                loaded = true;
            }
            else {
                // When nothing is stored, loaded must be set before save(), or save() would refuse
                // to write the initial location.
                loaded = true;
                save();
            }
        }
        catch (Exception ex)
        {
            loaded = true;
            Logger.dLog("LOADING EXCEPTION", "Done Loading - " + ex.toString(), context);
        }
        loading = false;
    }

    public boolean hasLoaded() {
        return this.loaded == true;
    }

    public String getCurrentLocationDisplayName() {

        // Without GPS the generic name is always shown, even if a geocoded nickname exists.
        if (this.deviceLocation == null || this.deviceLocation.getNickName() == null || GPSManager.getInstance().hasGPS() == false) {
            return "Current Location";
        }

        return this.deviceLocation.getNickName();
    }

    public BSDeviceLocationModel getRegisteredDeviceLocation() {
        return this.getDeviceLocation(true, true, true);
    }

    public BSDeviceLocationModel getValidAndUserEnabledDeviceLocation() {
        return this.getDeviceLocation(true, false, true);
    }

    public BSDeviceLocationModel getValidDeviceLocation() {
        return this.getDeviceLocation(true, false, false);
    }

    /**
     * Any requirement passed as true returns null when it fails. All three flags false always
     * return the model. The deviceLocation field must not be null here, because it is dereferenced
     * without a check.
     */
    public BSDeviceLocationModel getDeviceLocation(Boolean requiresValidLocation, Boolean requiresRegisteredLocation, boolean requireUserEnabled) {

        boolean isLocationValid = this.deviceLocation.hasValidCoordinates();
        boolean isRegistered = this.deviceLocation.isRegisteredOnServer();
        boolean isUserEnable = this.deviceLocation.getUserEnabled();

        if (requiresValidLocation == true && isLocationValid == false) {
            return null;
        }

        if (requiresRegisteredLocation == true && isRegistered == false) {
            return null;
        }

        if (requireUserEnabled == true && isUserEnable == false) {
            return null;
        }

        return this.deviceLocation;
    }

    /**
     * Update the device location model with a different object.  Will save the values immediately.
     * @param deviceLocation The new location for the device.
     */
    public void setDeviceLocation(BSDeviceLocationModel deviceLocation)
    {
        // Set the new device location to the currently issued value
        this.deviceLocation = deviceLocation;

        // Save the new device location
        this.save();
    }
}
