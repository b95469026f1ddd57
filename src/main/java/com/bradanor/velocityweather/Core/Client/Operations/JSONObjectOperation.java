/*
 * Parses response bytes as a JSON object. It also adds a POST of a JSON body, whose reply Volley
 * parses itself.
 */
package com.bradanor.velocityweather.Core.Client.Operations;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bradanor.velocityweather.Core.APICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectOperation extends AbstractOperation<JSONObject>
{
    private static void deliverVolleyError(APICallback<JSONObject> callback, VolleyError error)
    {
        callback.onError(new Error(error.getMessage()));
    }

    public void postJsonRequestAsync(String url, JSONObject jsonBody, APICallback<JSONObject> callback)
    {
        // With a non-null body, Volley's JsonObjectRequest sends a POST. The parsed reply goes
        // straight to callback::onResponse and bypasses parseResponse.
        JsonObjectRequest request = new JsonObjectRequest(url, jsonBody, callback::onResponse, error->deliverVolleyError(callback, error));
        performRequest(request);
    }

    @Override
    protected JSONObject parseResponse(byte[] raw)
    {
        JSONObject object = null;
        try
        {
            // Same decoding rule as JSONArrayOperation: default charset, and null on malformed
            // JSON.
            String response = new String(raw);
            object = new JSONObject(response);
        }
        catch (JSONException e)
        {
            return object;
        }
        return object;
    }
}
