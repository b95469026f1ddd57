package com.sybemex.forecastsdk.models;

import android.location.Location;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Util;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Root of the location models: a Location with the location's id. An id that starts with "XXXXX"
 * belongs to a location not yet registered on the alerts server. Locations sort by name and are
 * equal when their ids are.
 */
public class BaseLocationModel extends Location implements Comparable<BaseLocationModel> {
    private static final String UNREGISTERED_PREFIX = "XXXXX";
    private static transient String Key_UUID = "UUID";

    private String uuid;

    public BaseLocationModel(BSLocationModel_v1 legacyLocation) {
        this(legacyLocation.locationId);
    }

    public BaseLocationModel(String uuid) {
        super("");
        if (uuid == null) {
            setUuidToRandomDefault();
        } else {
            this.uuid = uuid;
        }
    }

    public BaseLocationModel(JsonObject json, JsonDeserializationContext context) {
        this((String) null);
        JsonElement value = json.get(Key_UUID);
        if (value != null && !value.isJsonNull()) {
            uuid = value.getAsString();
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUuidToRandomDefault() {
        uuid = UNREGISTERED_PREFIX + Util.generatedRandomUUID();
    }

    /** Saving is up to the kinds of location that are stored. */
    public void save() {
    }

    /** Takes the server's id of the location ("location_id") when the data has one. */
    public void updateWithData(JSONObject data) {
        String id = data.optString("location_id", "");
        if (!id.isEmpty()) {
            uuid = id;
        }
    }

    public String getNickName() {
        return null;
    }

    public String getActualName() {
        return null;
    }

    private String sortName() {
        String name = getNickName() != null && !getNickName().isEmpty() ? getNickName() : getActualName();
        return name == null ? "" : name;
    }

    @Override
    public int compareTo(BaseLocationModel other) {
        int byName = sortName().compareToIgnoreCase(other.sortName());
        if (byName != 0 || uuid == null || other.uuid == null) {
            return byName;
        }
        return uuid.compareTo(other.uuid);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BaseLocationModel) || uuid == null) {
            return false;
        }
        return uuid.equalsIgnoreCase(((BaseLocationModel) other).uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.toLowerCase().hashCode();
    }
}
