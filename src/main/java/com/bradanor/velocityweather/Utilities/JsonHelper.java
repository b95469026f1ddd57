package com.bradanor.velocityweather.Utilities;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds keys anywhere in a JSON response and merges the pages of a paged response.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /** The first array under the key, looking at the object itself and then depth-first into its objects. */
    public static JSONArray recursiveArrayForKey(JSONObject json, String key) {
        return (JSONArray) recursiveValueForKey(json, key, JSONArray.class);
    }

    /** The first object under the key, looking at the object itself and then depth-first into its objects. */
    public static JSONObject recursiveObjectForKey(JSONObject json, String key) {
        return (JSONObject) recursiveValueForKey(json, key, JSONObject.class);
    }

    private static Object recursiveValueForKey(JSONObject json, String key, Class<?> type) {
        if (json == null) {
            return null;
        }
        Object value = json.opt(key);
        if (type.isInstance(value)) {
            return value;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            Object child = json.opt(keys.next());
            if (child instanceof JSONObject) {
                Object found = recursiveValueForKey((JSONObject) child, key, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first page with the "data" items of every other page (found under groupKey) added to its
     * own "data" array.
     */
    public static JSONObject mergeDataPages(List<JSONObject> pages, String groupKey) {
        try {
            JSONObject merged = new JSONObject(pages.get(0).toString());
            JSONArray data = recursiveArrayForKey(merged.optJSONObject(groupKey), "data");
            if (data == null) {
                return merged;
            }
            for (JSONObject page : pages.subList(1, pages.size())) {
                JSONArray pageData = recursiveArrayForKey(page.optJSONObject(groupKey), "data");
                for (int i = 0; pageData != null && i < pageData.length(); i++) {
                    data.put(pageData.get(i));
                }
            }
            return merged;
        } catch (JSONException e) {
            e.printStackTrace();
            return pages.get(0);
        }
    }
}
