/*
 * Parses response bytes as a JSON array for AbstractOperation.
 */
package com.bradanor.velocityweather.Core.Client.Operations;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayOperation extends AbstractOperation<JSONArray>
{
    @Override
    protected JSONArray parseResponse(byte[] raw)
    {
        JSONArray dataObject = null;
        try
        {
            // Decodes with the platform default charset. Malformed JSON yields null, which the
            // base class reports as a parse error.
            String response = new String(raw);
            dataObject = new JSONArray(response);
        }
        catch (JSONException e)
        {
            return dataObject;
        }
        return dataObject;
    }
}
