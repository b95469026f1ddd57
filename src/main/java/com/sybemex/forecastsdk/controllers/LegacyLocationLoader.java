/*
 * Reads the older saved favorite-location list out of SharedPreferences and turns it into
 * BSLocationModel_v1 objects. The stored value is decoded twice: first into a SaveDataObject_v1
 * wrapper, then its locations string is decoded again as a JSON array of models. The result is
 * left in the locations field for the caller to read once load_v1_models returns.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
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
import java.util.List;

public class LegacyLocationLoader {

    /**
     * Shape of the outer saved JSON; locations holds a second, nested JSON string rather than an
     * array.
     */
    private class SaveDataObject_v1 implements Serializable {

        public String  version;
        public String  locations;
        public String  activeLocation;
    }


    /**
     * Stays null when no saved value exists; it is only assigned after a successful parse.
     */
    List<BSLocationModel_v1> locations;
    private static String klogTag = "BSCombo! LegacyLocLoader";

    public LegacyLocationLoader() { }

    public void load_v1_models(Context context) throws Exception {
        try {
            Logger.iLog(klogTag, "Begin Loading v1 models", context);

            SharedPreferences myPrefs = context.getSharedPreferences("BaronFavLocations", Context.MODE_PRIVATE);

            // A missing key returns null, and the whole load is then skipped without throwing.
            String strJSON = myPrefs.getString("locations", null);

            if (strJSON != null) {
                Logger.iLog(klogTag, "Legacy locations shared prefs found", context);
                //Let GSON know how to parse this object
                JsonDeserializer<BSLocationModel_v1> deserializer = new JsonDeserializer<BSLocationModel_v1>() {
                    @Override
                    public BSLocationModel_v1 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        JsonObject jsonObject = json.getAsJsonObject();

                        // Each array element is built through the model's JsonObject constructor;
                        // a non-object element makes getAsJsonObject throw, and the catch below
                        // handles that.
                        return new BSLocationModel_v1(jsonObject);
                    }
                };

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(BSLocationModel_v1.class, deserializer);
                Gson gson = gsonBuilder.create();
                // First pass: this only unwraps the container, so _dataObject.locations is still
                // raw JSON text.
                SaveDataObject_v1 _dataObject = gson.fromJson(strJSON, SaveDataObject_v1.class);

                //actual locations list
                Type listType = new TypeToken<List<BSLocationModel_v1>>() {
                }.getType();
                // Second pass: the TypeToken keeps the generic List type, so Gson applies the
                // registered deserializer to each element.
                locations = gson.fromJson(_dataObject.locations, listType);
                Logger.iLog(klogTag, "Done Loading v1 - " + locations.size(), context);
            }

        } catch (Exception ex) {
            Logger.iLog(klogTag, "Exception Loading V1 - " + ex.toString(), context);
            // The failure is logged and then rethrown, so callers still see the original
            // exception.
            throw ex;
        }
    }
}
