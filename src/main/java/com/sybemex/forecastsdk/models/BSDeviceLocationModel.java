/*
 * Represents the location taken from the device itself: a BSLocationModel that reports
 * isDeviceLocation as true and carries a userEnabled flag. Every constructor forwards the shared
 * fields to a superclass constructor and then sets userEnabled to true. Only the JSON constructor
 * can override that value, from the Enabled key. Saving goes through the BSDeviceManager
 * singleton. The nested serializer is the write side that matches the JSON constructor: it emits
 * the shared fields under the keys below, plus Enabled and the subscription map.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

public class BSDeviceLocationModel  extends  BSLocationModel implements Serializable {

    private static transient  String Key_ActualName = "ActualName";
    private static transient  String Key_NickName = "DisplayName";
    private static transient  String Key_Latitude = "Lat";
    private static transient  String Key_Longitude = "Lon";
    private static transient  String Key_Address = "Address";
    private static transient  String Key_State = "State";
    private static transient  String Key_City = "City";
    private static transient  String Key_Country = "Country";
    private static transient  String Key_UUID = "UUID";
    private static transient  String Key_AlertsActive = "on";
    private static transient  String Key_Subscriptions = "Subscriptions";
    private static transient  String Key_Enabled = "Enabled";

    /**
     * Boxed, so setUserEnabled(null) is accepted; the serializer then writes Enabled as JSON null,
     * and the JSON constructor reads that back as the default true.
     */
    private Boolean userEnabled = true;
    /**
     * Neither this flag nor the next is written by BSDeviceModelSerializer, so a model rebuilt
     * from that JSON starts again from these initial values.
     */
    public Boolean shouldInitializeOnServer = true;
    public boolean shouldNotifyDeviceLocationEnabled= false;

    public BSDeviceLocationModel(BSLocationModel_v1 locationModelV1) {
        super(locationModelV1);
        userEnabled = true;
    }

    public BSDeviceLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null);
        userEnabled = true;
    }
    public BSDeviceLocationModel(double latitude, double longitude,  String address, String cityState) {
        // cityState is passed as both the third and the fourth argument, so it also fills the
        // streetAddress slot of the four-argument constructor.
        this(new LatLng(latitude, longitude),address,cityState,cityState);
        userEnabled = true;
    }
    public BSDeviceLocationModel(LatLng latLng,  String address, String cityState, String streetAddress)
    {
        super(latLng, address, cityState, streetAddress);
        userEnabled = true;
    }

    public BSDeviceLocationModel(JsonObject jsonObject, JsonDeserializationContext context) {
        super(jsonObject,context);
        userEnabled = true;
        // Runs after super has parsed the shared fields; a missing or JSON-null Enabled keeps the
        // true set just above.
        JsonElement userEnabledObject = jsonObject.get(Key_Enabled);
        if (userEnabledObject != null && !userEnabledObject.isJsonNull()) {
            this.userEnabled = userEnabledObject.getAsBoolean();
        }
    }
    @Override
    public Boolean isDeviceLocation() {
        return true;
    }

    public Boolean getUserEnabled() {
        return userEnabled;
    }

    public void setUserEnabled(Boolean userEnabled) {
        this.userEnabled = userEnabled;
    }
    /**
     * Persists through the device manager, whereas favorites save through BSFavLocManager.
     */
    @Override
    public void save() {
        BSDeviceManager.getInstance().save();
    }


    ///////////////////////////////////////////////////////////////////////////
    //// JSON Serializer
    ///////////////////////////////////////////////////////////////////////////
    public static class BSDeviceModelSerializer implements JsonSerializer<BSDeviceLocationModel> {
        /**
         * Builds the object by hand with addProperty, reading each getter once; a null result
         * becomes a JSON null member rather than being skipped.
         */
        @Override
        public JsonElement serialize(BSDeviceLocationModel deviceLocationModel, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new Gson();

            JsonObject locationModelObject = new JsonObject();

            locationModelObject.addProperty(Key_UUID, deviceLocationModel.getUuid());
            locationModelObject.addProperty(Key_NickName, deviceLocationModel.getNickName());
            locationModelObject.addProperty(Key_ActualName, deviceLocationModel.getActualName());
            locationModelObject.addProperty(Key_Latitude, deviceLocationModel.getLatitude());
            locationModelObject.addProperty(Key_Longitude, deviceLocationModel.getLongitude());
            locationModelObject.addProperty(Key_State, deviceLocationModel.getState());
            locationModelObject.addProperty(Key_Country, deviceLocationModel.getCountry());
            locationModelObject.addProperty(Key_Address, deviceLocationModel.getStreetAddress());
            locationModelObject.addProperty(Key_City, deviceLocationModel.getCity());
            locationModelObject.addProperty(Key_Enabled, deviceLocationModel.getUserEnabled());

            // Subscriptions go through a fresh Gson rather than the passed context, so each
            // BSSubscription is written by field reflection under the HashMap<String,
            // BSSubscription> type. That writes the raw alertTitle and description fields, not the
            // StringManager lookups, and a null map becomes JsonNull.
            JsonElement subscriptions = gson.toJsonTree(deviceLocationModel.getSubscriptionMap(), new TypeToken<HashMap<String, BSSubscription>>() {
            }.getType());
            locationModelObject.add(Key_Subscriptions, subscriptions);

            return locationModelObject;
        }
    }
}
