/*
 * Stores a location's coordinates, display names, address parts and time zone, and fills in the
 * names and time zone from lookups. Each constructor, whether it starts from a legacy model,
 * explicit values or stored Gson JSON, ends by starting a time-zone lookup. If both names are
 * still null, it then picks a free name of the form "Location N". Name and time-zone changes are
 * announced to registered listeners, so the listener list must exist before either step.
 * geocodeName asks the Android Geocoder for the city, state and country, at most once per five
 * minutes unless forced, and saves the result.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSCoreLocationModel extends BaseLocationModel {
    private static transient String Key_ActualName = "ActualName";
    private static transient String Key_NickName = "DisplayName";
    private static transient String Key_Latitude = "Lat";
    private static transient String Key_Longitude = "Lon";
    private static transient String Key_State = "State";
    private static transient String Key_City = "City";
    private static transient String Key_Country = "Country";
    private static transient String Key_Address = "Address";
    private String nickName;
    private String actualName;
    private String streetAddress;
    private String postalCode;
    private String state;
    private String city;
    private String country;
    private TimeZone timezone;
    /**
     * Time of the last lookup that returned an address; null until then, which lets the next
     * geocodeName call run.
     */
    private Date lastNameGeocode;
    private List<BSCoreLocationModelListener> coreListeners;
    private static transient String Key_TimeZone = "Timezone";

    /**
     * Both names start as the legacy display name. The listener list is created before
     * geocodeTimezone and setActualName, because setActualName notifies listeners by iterating
     * that list at once.
     */
    public BSCoreLocationModel(BSLocationModel_v1 legacyLocation) {
        super(legacyLocation);

        setLatitude(legacyLocation.getLatitude());
        setLongitude(legacyLocation.getLongitude());
        this.nickName = legacyLocation.displayName;
        this.actualName = legacyLocation.displayName;
        coreListeners = new ArrayList<>();

        Logger.iLog("BSCombo! BSlocationModel", "legacyLoc displayName: " + legacyLocation.displayName +
                " lat: " + legacyLocation.getLatitude() + " lon: " + legacyLocation.getLongitude(), null);
        this.geocodeTimezone();
        if(this.nickName == null && this.actualName == null) {
            this.setActualName(this.generateRandomName());
        }

    }

    /**
     * TimeZone.getTimeZone returns GMT for an unknown id rather than null, so a lookup starts here
     * only when timezoneStr is null.
     */
    public BSCoreLocationModel(LatLng coord, String uuid, String actualName, String nickName, String timezoneStr) {
        super(uuid);
        setLatitude(coord.latitude);
        setLongitude(coord.longitude);

        this.nickName = nickName;
        this.actualName = actualName;
        coreListeners = new ArrayList<>();

        if (timezoneStr != null) {
            this.timezone = TimeZone.getTimeZone(timezoneStr);
        }
        if (this.timezone == null) {
            this.geocodeTimezone();
        }
        if(this.nickName == null && this.actualName == null) {
            this.setActualName(this.generateRandomName());
        }
    }

    /**
     * A missing or null value leaves a name null, and a generated name is used below when both are
     * null. State, city, country and address fall back to empty strings instead, and the postal
     * code is not read.
     */
    public BSCoreLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        coreListeners = new ArrayList<>();
        JsonElement subVals = json.get(Key_Latitude);
        if(subVals != null && !subVals.isJsonNull()) {
            setLatitude(subVals.getAsDouble());
        }

        subVals = json.get(Key_Longitude);
        if(subVals != null && !subVals.isJsonNull()) {
            setLongitude(subVals.getAsDouble());
        }

        subVals = json.get(Key_NickName);
        if(subVals != null && !subVals.isJsonNull()) {
            this.nickName = subVals.getAsString();
        } else {
            this.nickName = null;
        }

        subVals = json.get(Key_ActualName);
        if(subVals != null && !subVals.isJsonNull()) {
            this.actualName = subVals.getAsString();
        } else {
            this.actualName = null;
        }

        subVals = json.get(Key_State);
        if(subVals != null && !subVals.isJsonNull()) {
            this.state = subVals.getAsString();
        } else {
            this.state = "";
        }

        subVals = json.get(Key_City);
        if(subVals != null && !subVals.isJsonNull()) {
            this.city = subVals.getAsString();
        } else {
            this.city = "";
        }

        subVals = json.get(Key_Country);
        if(subVals != null && !subVals.isJsonNull()) {
            this.country = subVals.getAsString();
        } else {
            this.country = "";
        }

        subVals = json.get(Key_Address);
        if(subVals != null && !subVals.isJsonNull()) {
            this.streetAddress = subVals.getAsString();
        } else {
            this.streetAddress = "";
        }

        // The time zone is not read from the JSON. It starts as the device default and is then
        // looked up from the coordinates.
        this.geocodeTimezone();
        if(this.nickName == null && this.actualName == null) {
            this.setActualName(this.generateRandomName());
        }

    }

    public BSCoreLocationModel(final double latitude, final double longitude) {
        this(latitude, longitude, null, null, null);
    }

    public BSCoreLocationModel(final double latitude, final double longitude, final String uuid, final String name, final String timezoneStr) {
        this(new LatLng(latitude, longitude), uuid, name, name, timezoneStr);
    }

    public String getActualName() {
        return this.actualName;
    }

    /**
     * The nickname takes the actual name only while it is null, so a nickname the user chose
     * survives a rename by geocoding; listeners are told in both cases.
     */
    public void setActualName(String actualName) {
        this.actualName = actualName;
        if(this.nickName == null) {
            this.nickName = actualName;
        }

        this.notifyNameChange();
    }

    public String getNickName() {
        return this.nickName;
    }

    /**
     * Passing null sets the nickname back to the actual name.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
        if(nickName == null) {
            this.nickName = this.actualName;
        }

        this.notifyNameChange();
    }

    public String getStreetAddress() {
        return this.streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public TimeZone getTimezone() {
        return this.timezone;
    }

    /**
     * Listeners are notified on every call, even when the same zone is set again.
     */
    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
        this.notifyTimeZoneChange();
    }

    public Boolean isDeviceLocation() {
        return Boolean.valueOf(false);
    }

    /**
     * Builds a new LatLng from the stored latitude and longitude on each call.
     */
    public LatLng getCoordinate() {
        return new LatLng(this.getLatitude(),this.getLongitude());
    }

    /**
     * Listeners are not notified, and the names and time zone are not looked up again.
     */
    public void setCoordinate(LatLng coord) {
        setLatitude(coord.latitude);
        setLongitude(coord.longitude);
        Logger.iLog("BSCombo!", "BSFavoriteLocationModel setCoordinate. Lat: "
                + coord.latitude + " Lon: " + coord.longitude, null);
    }

    /**
     * Either coordinate being exactly 0.0 counts as invalid, so a point on the equator or the
     * prime meridian fails this check and skips the time-zone lookup.
     */
    public boolean hasValidCoordinates() {
        return this.getLatitude() != 0.0D && this.getLongitude() != 0.0D;
    }

    /**
     * location_value holds JSON as a string and is parsed a second time, and its coordinates array
     * is read as [longitude, latitude]; e.g. [-97.7, 30.3] sets longitude -97.7 and latitude 30.3.
     * Each failing step prints its exception and skips what depends on it. Longitude and latitude
     * are set independently.
     */
    public void updateWithData(JSONObject data) {
        super.updateWithData(data);
        String value = null;

        try {
            value = data.getString("location_value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(value != null) {
            JSONObject jsonLocVal = null;

            try {
                jsonLocVal = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(jsonLocVal != null) {
                JSONArray coordinates = null;

                try {
                    coordinates = jsonLocVal.getJSONArray("coordinates");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(coordinates != null) {

                    try {
                        Logger.iLog("BSCombo!", "BSFavoriteLocationModel updateWithData setLongitude with lon: " + coordinates.getDouble(0), null);
                        this.setLongitude(coordinates.getDouble(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        Logger.iLog("BSCombo!", "BSFavoriteLocationModel updateWithData setLongitude with lat: " + coordinates.getDouble(1), null);
                        this.setLatitude(coordinates.getDouble(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same steps as geocodeData; both force the name lookup past its five-minute limit.
     */
    public void forceRefreshData(Context appContext) {
        this.geocodeTimezone();
        this.geocodeName(true, appContext);
    }

    public void geocodeData(Context appContext) {
        this.geocodeTimezone();
        this.geocodeName(true, appContext);
    }

    /**
     * Creates the list on first use and ignores a listener that is already present by equals.
     */
    public void addCoreLocationListener(BSCoreLocationModelListener listener) {
        if(this.coreListeners == null) {
            this.coreListeners = new ArrayList();
        }

        if(!this.coreListeners.contains(listener)) {
            this.coreListeners.add(listener);
        }

    }

    public void removeCoreLocationListener(BSCoreLocationModelListener listener) {
        if(this.coreListeners != null) {
            this.coreListeners.remove(listener);
        }

    }

    /**
     * Runs on the caller's thread and needs coreListeners to be non-null, which each constructor
     * sets before any name can change.
     */
    private void notifyNameChange() {
        Iterator<BSCoreLocationModelListener> listeners = this.coreListeners.iterator();

        while(listeners.hasNext()) {
            BSCoreLocationModelListener listener = listeners.next();
            listener.locationNameChanged();
        }

    }

    private void notifyTimeZoneChange() {
        Iterator<BSCoreLocationModelListener> listeners = this.coreListeners.iterator();

        while(listeners.hasNext()) {
            BSCoreLocationModelListener listener = listeners.next();
            listener.didUpdateTimezone();
        }

    }

    public void geocodeTimezone() {
        this.geocodeTimezone(null);
    }

    /**
     * The time zone falls back to the device default only when none is set, and is replaced only
     * when the lookup succeeds; with invalid coordinates complete is never called.
     */
    public void geocodeTimezone(final CompletionHandler complete) {
        if (this.timezone == null) {
            this.timezone = TimeZone.getDefault();
        }
        if (this.hasValidCoordinates()) {
            VelocityWeatherAPI.geocode().getUTCOffset(this.getCoordinate(), new Date()).executeAsync(new UIThreadAPICallback<UTCOffset>() {
                public void onResponse(UTCOffset offset) {
                    // The zone is stored directly rather than through setTimezone, so listeners
                    // are notified explicitly just after.
                    timezone = offset.timeZone;
                    notifyTimeZoneChange();
                    if (complete != null) {
                        complete.onSuccess();
                    }
                }

                public void onError(Error e) {
                    if (complete != null) {
                        complete.onFailure(e);
                    }
                }
            });

        }

    }

    /**
     * Runs when no lookup has succeeded yet, when the last one is at least 300000 ms (five
     * minutes) old, or when forced. Geocoder.getFromLocation blocks and asks for one address. An
     * IOException is printed and leaves every field unchanged.
     */
    public void geocodeName(boolean force, Context appContext) {
        if(this.lastNameGeocode == null || (new Date()).getTime() - this.lastNameGeocode.getTime() >= 300000L || force) {
            Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());

            try {
                List addresses = geocoder.getFromLocation(this.getCoordinate().latitude, this.getCoordinate().longitude, 1);
                Logger.iLog("BSCombo!", "geocodeName: lat: " + this.getCoordinate().latitude + " lon: " + this.getCoordinate().longitude + " address: " + String.valueOf(addresses), appContext);
                if(addresses != null && addresses.size() > 0) {
                    String cityName = ((Address)addresses.get(0)).getLocality();
                    String stateName = ((Address)addresses.get(0)).getAdminArea();
                    String countryName = ((Address)addresses.get(0)).getCountryName();
                    // strAddress is the state abbreviation that StateUtils gives for the admin
                    // area; it is used both in the name and as the stored state.
                    String strAddress = new StateUtils().getStateAbbr(stateName);
                    if(!addresses.isEmpty()) {
                        this.lastNameGeocode = new Date();
                        // Name rule: city plus abbreviation, else city plus country, else the city
                        // alone, which may be null; e.g. city Springfield with abbreviation IL
                        // gives "Springfield, IL".
                        if(cityName != null && strAddress != null) {
                            this.setActualName(cityName + ", " + strAddress);
                        } else if(cityName != null && countryName != null) {
                            this.setActualName(cityName + ", " + countryName);
                        } else {
                            this.setActualName(cityName);
                        }

                        this.state = new StateUtils().getStateAbbr(strAddress);
                        if(countryName != null) {
                            this.country = countryName;
                        }

                        // These are the values that remain: country takes countryName even when it
                        // is null, state holds the abbreviation and city the locality. save then
                        // persists them along with the new name.
                        this.country = countryName;
                        this.state = strAddress;
                        this.city = cityName;
                        this.save();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Counts up from the number of stored locations until a name is free; e.g. with 3 locations
     * and "Location 3" already taken, the result is "Location 4".
     */
    protected String generateRandomName() {
        int index = BSFavLocManager.getInstance().countLocations();

        String guessName;
        for(guessName = "Location " + index; BSFavLocManager.getInstance().getLocationForName(guessName) != null; guessName = "Location " + index) {
            ++index;
        }

        return guessName;
    }
}
