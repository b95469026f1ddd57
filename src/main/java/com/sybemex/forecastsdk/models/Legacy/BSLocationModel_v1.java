/*
 * Models a saved forecast location as an Android Location that also carries an id, display name,
 * enabled flag, list position, state and country. It can be built from coordinates or from a
 * JsonObject with short keys, and toJSON writes those same keys back, so coordinates, id, name,
 * enabled, state and country survive a round trip. The timezone is never read from or written to
 * JSON. Sorting a list of these orders it by position only.
 */
package com.sybemex.forecastsdk.models.Legacy;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.TimeZone;

public class BSLocationModel_v1 extends Location implements Comparable<BSLocationModel_v1> {
    /**
     * Id for the device's own location: the JSON constructor falls back to it when the id key is
     * absent, and names such a location "Current Location" when it has no name.
     */
    public static transient String Default_LocationID =  "device";
    private static transient String Key_LocationID = "LocationId";
    private static transient String Key_DisplayName = "DisplayName";
    private static transient String Key_Latitude = "Lat";
    private static transient String Key_Longitude = "Lon";
    private static transient String Key_Enabled = "Enabled";
    private static transient String Key_Position = "Position";
    private static transient String Key_State = "State";
    private static transient String Key_Country = "Country";
    private static transient String Key_TimeZone= "Timezone";

    @Expose public String state = "";
    @Expose public String country = "";
    /**
     * Excluded from Gson exposure in both directions and not written by toJSON, so each instance
     * starts with the device's default timezone.
     */
    @Expose(serialize = false, deserialize = false) public TimeZone timezone = TimeZone.getDefault();
    @Expose public String locationId;
    @Expose public String displayName;
    @Expose public Boolean enabled;
    @Expose public int position;


    /**
     * The Location provider string is set to the location id; new locations start enabled at
     * position 0.
     */
    public BSLocationModel_v1(LatLng coordinate, String locationId, String displayName) {
        super(locationId);
        setLatitude(coordinate.latitude);
        setLongitude(coordinate.longitude);
        this.locationId = locationId;
        this.displayName = displayName;
        this.enabled = true;
        this.position = 0;
    }

    /**
     * Missing keys keep defaults: coordinates stay at the Location's initial values, enabled is
     * true, state and country are empty. The provider is empty unless the id key is absent.
     */
    public BSLocationModel_v1(JsonObject json) {
        super("");

        JsonElement jsonLatitude = json.get(Key_Latitude);
        if (jsonLatitude != null) setLatitude(jsonLatitude.getAsDouble());

        JsonElement jsonLongitude = json.get(Key_Longitude);
        if (jsonLongitude != null) setLongitude(jsonLongitude.getAsDouble());

        JsonElement jsonDisplayName = json.get(Key_DisplayName);
        // An explicit JSON null name is treated like a missing one, so it maps back to null;
        // toJSON writes a null name as JSON null.
        this.displayName = jsonDisplayName != null && !jsonDisplayName.isJsonNull() ? jsonDisplayName.getAsString() : null;

        JsonElement jsonLocationId = json.get(Key_LocationID);
        if (jsonLocationId != null) {
            this.locationId = jsonLocationId.getAsString();
        } else {
            // Only this fallback branch updates the provider, so the provider reads "device" here
            // and stays empty when an id is present.
            this.locationId = Default_LocationID;
            this.setProvider(locationId);
        }

        JsonElement jsonEnabled = json.get(Key_Enabled);
        this.enabled = jsonEnabled != null ? jsonEnabled.getAsBoolean() : true;

        JsonElement jsonPosition = json.get(Key_Position);
        if (jsonPosition != null) this.position = jsonPosition.getAsInt();
        else this.position = 0;

        JsonElement jsonState = json.get(Key_State);
        if(jsonState != null) this.state = jsonState.getAsString();
        else this.state = "";

        JsonElement jsonCountry = json.get(Key_Country);
        if(jsonCountry != null) this.country = jsonCountry.getAsString();
        else this.country = "";

        // The match ignores case, so an id of "Device" with no name is also labelled "Current
        // Location".
        if(this.locationId.equalsIgnoreCase(BSLocationModel_v1.Default_LocationID) && displayName == null)
            this.displayName = "Current Location";

        position = 0;
    }

    public BSLocationModel_v1(double latitude, double longitude) {
        this(latitude, longitude, BSLocationModel_v1.Default_LocationID, null);
    }

    public BSLocationModel_v1(double latitude, double longitude, String locationId, String displayName) {
        this(new LatLng(latitude, longitude), locationId, displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public LatLng getCoordinate() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Writes the same keys the JSON constructor reads.
     */
    public JsonObject toJSON() {
        JsonObject json = new JsonObject();
        json.addProperty(Key_LocationID, locationId);
        json.addProperty(Key_DisplayName, displayName);
        json.addProperty(Key_Latitude, getLatitude());
        json.addProperty(Key_Longitude, getLongitude());
        json.addProperty(Key_Enabled, enabled);
        json.addProperty(Key_Position, position);
        json.addProperty(Key_State, state);
        json.addProperty(Key_Country, country);
        return json;
    }


    /**
     * Orders ascending by position, so positions 2 and 5 give -1. Equal positions return 0
     * whatever the other fields hold.
     */
    @Override
    public int compareTo(BSLocationModel_v1 another) {
        if (position < another.position) {
            return -1;
        }
        else if (position > another.position) {
            return 1;
        }
        return 0;
    }
}
