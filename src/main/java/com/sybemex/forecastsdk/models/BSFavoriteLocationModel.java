/*
 * Represents a location the user saved as a favorite and adds no state to BSLocationModel. Its
 * constructors only delegate to the superclass, whose JSON constructor does all the parsing, and
 * save hands off to the BSFavLocManager singleton. The nested serializer writes the shared fields
 * and the subscription map under the same keys the device model uses, but with no Enabled entry.
 */
package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.controllers.BSFavLocManager;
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

public class BSFavoriteLocationModel extends  BSLocationModel implements Serializable {


    private static transient  String Key_ActualName = "ActualName";
    private static transient  String Key_NickName = "DisplayName";
    private static transient  String Key_Latitude = "Lat";
    private static transient  String Key_Longitude = "Lon";
    private static transient  String Key_Address = "Address";
    private static transient  String Key_Date = "Date";
    private static transient  String Key_Registered = "Registered";
    private static transient  String Key_State = "State";
    private static transient  String Key_City = "City";
    private static transient  String Key_Country = "Country";
    private static transient  String Key_Type = "Type";
    private static transient  String Key_UUID = "UUID";
    private static transient  String Key_AlertsActive = "on";
    private static transient  String Key_Subscriptions = "Subscriptions";
    private static transient  String Key_Enabled = "Enabled";
    private static transient  String Key_TimeZone = "Timezone";

    /**
     * Nickname and actual name are passed as null; the chain ends in the four-argument
     * constructor.
     */
    public BSFavoriteLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }
    public BSFavoriteLocationModel(double latitude, double longitude,  String nickname, String actualName) {
        // actualName is passed twice, so it also fills the streetAddress slot.
        this(new LatLng(latitude, longitude),nickname,actualName,actualName);
    }
    public BSFavoriteLocationModel(LatLng latLng, String nickname, String actualName, String streetAddress)
    {
        super(latLng, nickname, actualName, streetAddress);
    }

    /**
     * Adds no parsing of its own; every field comes from the superclass JSON constructor.
     */
    public BSFavoriteLocationModel(JsonObject jsonObject, JsonDeserializationContext context) {
        super(jsonObject,context);
    }
    public BSFavoriteLocationModel(BSLocationModel_v1 locationModelV1) {
        super(locationModelV1);
    }


    /**
     * Saves via the favorites manager singleton, while BSDeviceLocationModel saves through
     * BSDeviceManager.
     */
    @Override
    public void save() {
        BSFavLocManager.getInstance().save();
    }


    ///////////////////////////////////////////////////////////////////////////
    //// JSON Serializer
    ///////////////////////////////////////////////////////////////////////////
    public static class BSLocationModelSerializer implements JsonSerializer<BSFavoriteLocationModel> {

        /**
         * Mirrors BSDeviceModelSerializer without the Enabled entry; each getter is read once and
         * written with addProperty, so null values become JSON null members.
         */
        @Override
        public JsonElement serialize(BSFavoriteLocationModel locationModel, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new Gson();


            JsonObject locationModelObject = new JsonObject();

            locationModelObject.addProperty(Key_UUID, locationModel.getUuid());
            locationModelObject.addProperty(Key_NickName, locationModel.getNickName());
            locationModelObject.addProperty(Key_ActualName, locationModel.getActualName());
            locationModelObject.addProperty(Key_Latitude, locationModel.getLatitude());
            locationModelObject.addProperty(Key_Longitude, locationModel.getLongitude());
            locationModelObject.addProperty(Key_State, locationModel.getState());
            locationModelObject.addProperty(Key_Country, locationModel.getCountry());
            locationModelObject.addProperty(Key_Address, locationModel.getStreetAddress());
            locationModelObject.addProperty(Key_City, locationModel.getCity());

            // A new Gson is used instead of the context, so BSSubscription entries are written by
            // reflection on their fields. This stores the raw title and description rather than
            // the StringManager text, and a null map yields JsonNull.
            JsonElement subscriptions = gson.toJsonTree(locationModel.getSubscriptionMap(), new TypeToken<HashMap<String, BSSubscription>>() {
            }.getType());
            locationModelObject.add(Key_Subscriptions, subscriptions);
            return locationModelObject;
        }

    }

}
