/*
 * Turns nested Java lists, hash maps, and org.json arrays and objects into JSON text by
 * concatenating strings directly. The four writers dispatch on each value's type and call one
 * another for nested containers, so a map inside a list inside a JSONObject is written depth
 * first. Strings go through sanitizeJsonString for escaping, while numbers and booleans use their
 * toString text.
 */
package com.sybemex.forecastsdk.controllers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hand-written JSON serializers for nested lists, maps and org.json values. Java nulls and unsupported
 * list items are dropped, unsupported map values are written as strings, and keys are never escaped.
 */
class JsonConversion {

    public static String sanitizeJsonString(String string) {
        // Escaping follows JSONObject.quote, without the surrounding quotes.
        String quoted = JSONObject.quote(string);
        // JSONObject.quote returns the escaped text wrapped in double quotes, and dropping the
        // first and last character leaves only the escaped body. Example: a"b quotes to "a\"b" and
        // comes back as a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }
    /**
     * Example: [1, null, 2] writes 1 and a comma at index 0, skips index 1, and writes 2 at the
     * last index, giving [1,2]. [1, null] leaves "[1," before the strip and returns [1].
     */
    public static String listToString(List list) {
        String json = "[";

        int count = list.size();
        for (int i = 0; i < count; i++) {
            Object obj = list.get(i);
            if (obj != null) {
                if (obj instanceof JSONArray) {
                    json += jsonArrayToString((JSONArray) obj);
                }
                else if (obj instanceof List) {
                    json += listToString((List) obj);
                }
                else if (obj instanceof JSONObject) {
                    json += jsonObjectToString((JSONObject) obj);
                }
                else if (obj instanceof HashMap) {
                    json += hashMaptToString((HashMap) obj);
                }
                else if (obj instanceof String) {
                    // List and array strings are passed through sanitizeJsonString, like the
                    // map and object writers.
                    json += "\"" + sanitizeJsonString((String) obj) + "\"";
                }
                else if (obj instanceof Boolean) {
                    json += ((Boolean) obj).toString();
                }
                else if (obj instanceof Number) {
                    json += ((Number) obj).toString();
                }

                // The comma depends on the index, not on later non-null items; a trailing comma
                // is removed before the closing bracket. An unsupported type still gets a comma after no value.
                if (i < (count - 1)) {
                    json += ",";
                }
            }
        }

        if (json.endsWith(",")) {
            json = json.substring(0, json.length() - 1);
        }
        json += "]";

        return json;
    }

    public static String jsonArrayToString(JSONArray jsonarray) {
        String json = "[";

        int count;
        // The count comes from size() only if the array object is also a List; otherwise it comes
        // from length().
        if (jsonarray instanceof List) {
            count = ((List) jsonarray).size();
        }
        else {
            count = jsonarray.length();
        }

        for (int i = 0; i < count; i++) {
            Object obj = null;
            // If get throws, obj stays null and that index is skipped like a missing value.
            try {
                obj = jsonarray.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (obj != null) {
                if (obj instanceof JSONArray) {
                    json += jsonArrayToString((JSONArray) obj);
                }
                else if (obj instanceof List) {
                    json += listToString((List) obj);
                }
                else if (obj instanceof JSONObject) {
                    json += jsonObjectToString((JSONObject) obj);
                }
                else if (obj instanceof HashMap) {
                    json += hashMaptToString((HashMap) obj);
                }
                else if (obj instanceof String) {
                    json += "\"" + sanitizeJsonString((String) obj) + "\"";
                }
                else if (obj instanceof Boolean) {
                    json += ((Boolean) obj).toString();
                }
                else if (obj instanceof Number) {
                    json += ((Number) obj).toString();
                }
                else if (obj == JSONObject.NULL) {
                    json += "null";
                }

                if (i < (count - 1)) {
                    json += ",";
                }
            }
        }

        json += "]";

        return json;
    }

    public static String hashMaptToString(HashMap<String, Object> map) {
        String json = "{";

        // Keys come out in HashMap iteration order, which is unspecified, so two equal maps may
        // serialize with keys in different orders.
        Iterator<String> i = map.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            Object obj = map.get(key);
            if (obj != null) {
                // Each entry is written as the quoted key, a space, a colon and a space. Example:
                // key a with value 1 gives "a" : 1.
                json += "\"" + key + "\" : ";
                if (obj instanceof JSONArray) {
                    json += jsonArrayToString((JSONArray) obj);
                }
                else if (obj instanceof List) {
                    json += listToString((List) obj);
                }
                else if (obj instanceof JSONObject) {
                    json += jsonObjectToString((JSONObject) obj);
                }
                else if (obj instanceof HashMap) {
                    json += hashMaptToString((HashMap) obj);
                }
                else if (obj instanceof String) {
                    json += "\"" + sanitizeJsonString((String) obj) + "\"";
                }
                else if (obj instanceof Boolean) {
                    json += ((Boolean) obj).toString();
                }
                else if (obj instanceof Number) {
                    json += ((Number) obj).toString();
                }
                else {
                    // Any other type, such as a Character, is written as its quoted toString text;
                    // listToString writes no value for such items.
                    json += "\"" + sanitizeJsonString(obj.toString()) + "\"";
                }

                // A trailing null value still follows a comma, which is removed before the
                // closing brace.
                if (i.hasNext()) {
                    json += ",";
                }
            }
        }

        if (json.endsWith(",")) {
            json = json.substring(0, json.length() - 1);
        }
        json += "}";

        return json;
    }

    public static String jsonObjectToString(JSONObject json) {
        String string = "{";

        // Keys come in the order JSONObject.keys() yields them; obj is null only when get throws,
        // and such keys are skipped.
        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            Object obj = null;
            try {
                obj = json.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (obj != null) {
                string += "\"" + key + "\" : ";
                if (obj instanceof JSONArray) {
                    string += jsonArrayToString((JSONArray) obj);
                }
                else if (obj instanceof List) {
                    string += listToString((List) obj);
                }
                else if (obj instanceof JSONObject) {
                    string += jsonObjectToString((JSONObject) obj);
                }
                else if (obj instanceof HashMap) {
                    string += hashMaptToString((HashMap) obj);
                }
                else if (obj instanceof String) {
                    string += "\"" + sanitizeJsonString((String) obj) + "\"";
                }
                else if (obj instanceof Boolean) {
                    string += ((Boolean) obj).toString();
                }
                else if (obj instanceof Number) {
                    string += ((Number) obj).toString();
                }
                else if (obj == JSONObject.NULL) {
                    string += "null";
                }

                if (i.hasNext()) {
                    string += ",";
                }
            }
        }

        string += "}";

        return string;
    }
}
