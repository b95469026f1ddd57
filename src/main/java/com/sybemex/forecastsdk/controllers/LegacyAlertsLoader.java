/*
 * Reads alert settings stored as one JSON string in a named SharedPreferences file and copies them
 * into the ServerApi singleton. load fetches the string and parses it with Gson through a
 * registered deserializer that builds NotificationManagerData field by field. It then pushes each
 * present value to ServerApi. It returns true only when parsing succeeded and a subscription id
 * was found; every earlier failure logs and returns false before ServerApi is touched.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

import junit.framework.Assert;

public class LegacyAlertsLoader {

    private static final String kLogTag = "BSCombo! LegacyLoader";

    public boolean load(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            Logger.iLog(kLogTag, "LegacyAlertsLoader shared prefs not found", context);
            return false;
        }

        String key = "notification_manager";
        // An absent key returns the empty default, so the length check covers both missing and
        // empty values.
        String json = sharedPrefs.getString(key, "");
        if (json == null || json.length() == 0) {
            Logger.iLog(kLogTag, "LegacyAlertsLoader shared prefs found, primary key not found", context);
            return false;
        }

        NotificationManagerData data;

        try {
            GsonBuilder builder = new GsonBuilder();
            // The registered deserializer makes fromJson call NotificationManagerData's JsonObject
            // constructor instead of filling its private fields by reflection.
            builder.registerTypeAdapter(NotificationManagerData.class, new NotificationManagerDataDeserializer());

            Gson gson = builder.create();
            data = gson.fromJson(json, new TypeToken<NotificationManagerData>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            Logger.iLog(kLogTag, "NotificationManager failed to load. JsonSyntaxException: " + e.getMessage(), context);
            e.printStackTrace();
            return false;
        } catch (JsonParseException e) {
            Logger.iLog(kLogTag, "NotificationManager failed to load. JsonParseException: " + e.getMessage(), context);
            e.printStackTrace();
            return false;
        }

        if (data != null) {
            Logger.iLog(kLogTag, "Legacy alert data loaded", context);

        }
        else {
            Logger.iLog(kLogTag, "LegacyAlertsLoader failed to load. First run?", context);
            return false;
        }

        // The subscription id is required; without it no value is applied. The true set here is
        // overwritten at the end by the stored loggedIn value, which is false when neither
        // logged-in key was present.
        if (data.subscriptionId != null) {
            Logger.iLog(kLogTag, "Subscription ID found: " + data.subscriptionId, context);
            ServerApi.getInstance().setSubscriptionId(data.subscriptionId);
            ServerApi.getInstance().setAlertsActive(true);
        }
        else {
            return false;
        }

        // The remaining values are optional and each is applied only when present, so ServerApi
        // keeps whatever it already held for a missing one.
        if (data.deviceToken != null) {
            Logger.iLog(kLogTag, "Device token found", context);
            ServerApi.getInstance().setDeviceToken(data.deviceToken);
        }

        if (data.appKey != null) {
            Logger.iLog(kLogTag, "App Key found", context);
            ServerApi.getInstance().setAppKey(data.appKey);
        }

        if (data.sharedSecret != null) {
            Logger.iLog(kLogTag, "Shared Secret found", context);
            ServerApi.getInstance().setSharedSecret(data.sharedSecret);
        }

        if (data.sharedAccessKey != null) {
            Logger.iLog(kLogTag, "Shared Access Key found", context);
            ServerApi.getInstance().setSharedAccessKey(data.sharedAccessKey);
        }

        if (data.sharedAccessKeySecret != null) {
            Logger.iLog(kLogTag, "Shared Access Key Secret found", context);
            ServerApi.getInstance().setSharedAccessKeySecret(data.sharedAccessKeySecret);
        }

        ServerApi.getInstance().setAlertsActive(data.loggedIn);
        Logger.iLog(kLogTag, "Logged in is: " + data.loggedIn, context);

        return true;
    }

    /**
     * An inner class, so each instance needs a LegacyAlertsLoader, which load supplies. The cast
     * expects the top-level JSON value to be an object.
     */
    class NotificationManagerDataDeserializer implements JsonDeserializer<LegacyAlertsLoader.NotificationManagerData> {
        public NotificationManagerDataDeserializer() {
        }

        @Override
        public NotificationManagerData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = (JsonObject) json;
            return new LegacyAlertsLoader.NotificationManagerData(jsonObject, context);
        }
    }

    /**
     * Fields are filled only by the JsonObject constructor; a field stays null, or false for
     * loggedIn, when neither of its keys is present.
     */
    public static class NotificationManagerData implements Serializable {
        private String deviceToken;
        private String subscriptionId;
        private boolean loggedIn = false;
        private String appKey;
        private String sharedSecret;
        private String sharedAccessKey;
        private String sharedAccessKeySecret;

        public NotificationManagerData(JsonObject jsonObject, JsonDeserializationContext context) {
            // Both arguments must be non-null; junit's assertTrue throws AssertionFailedError
            // otherwise.
            Assert.assertTrue("NotificationManagerData initialized with a null json object.", jsonObject != null);
            Assert.assertTrue("NotificationManagerData initialized with a null context.", context != null);

            // One variable is reused for every lookup, and each get overwrites it, so no earlier
            // value carries into the next field.
            JsonElement jsonObj = null;

            // Each field tries its named key first and falls back to the one-letter key only when
            // the named key is absent. Example: {"c":"X"} sets subscriptionId to X, while
            // {"subscriptionId":"Y","c":"X"} keeps Y.
            jsonObj = jsonObject.get("deviceToken");
            if (jsonObj != null) {
                this.deviceToken = jsonObj.getAsString();
            }
            else {
                jsonObj = jsonObject.get("b");
                if (jsonObj != null) {
                    this.deviceToken = jsonObj.getAsString();
                }
            }

            jsonObj = jsonObject.get("subscriptionId");
            if (jsonObj != null) {
                this.subscriptionId = jsonObj.getAsString();
            }
            else {
                jsonObj = jsonObject.get("c");
                if (jsonObj != null) {
                    this.subscriptionId = jsonObj.getAsString();
                }
            }

            jsonObj = jsonObject.get("loggedIn");
            if (jsonObj != null) {
                // getAsBoolean reads the stored flag; when both the key and its fallback are
                // missing, loggedIn keeps its false default.
                this.loggedIn = jsonObj.getAsBoolean();
            }
            else {
                jsonObj = jsonObject.get("i");
                if (jsonObj != null) {
                    this.loggedIn = jsonObj.getAsBoolean();
                }
            }

            jsonObj = jsonObject.get("appKey");
            if (jsonObj != null) {
                this.appKey = jsonObj.getAsString();
            }
            else {
                jsonObj = jsonObject.get("d");
                if (jsonObj != null) {
                    this.appKey = jsonObj.getAsString();
                }
            }

            jsonObj = jsonObject.get("sharedSecret");
            if (jsonObj != null) {
                this.sharedSecret = jsonObj.getAsString();
            }
            else {
                jsonObj = jsonObject.get("e");
                if (jsonObj != null) {
                    this.sharedSecret = jsonObj.getAsString();
                }
            }

            jsonObj = jsonObject.get("sharedAccessKey");
            if (jsonObj != null) {
                this.sharedAccessKey = jsonObj.getAsString();
            }
            else {
                jsonObj = jsonObject.get("f");
                if (jsonObj != null) {
                    this.sharedAccessKey = jsonObj.getAsString();
                }
            }

            jsonObj = jsonObject.get("sharedAccessKeySecret");
            if (jsonObj != null) {
                this.sharedAccessKeySecret = jsonObj.getAsString();
            }
            else {
                jsonObj = jsonObject.get("g");
                if (jsonObj != null) {
                    this.sharedAccessKeySecret = jsonObj.getAsString();
                }
            }
        }
    }
}
