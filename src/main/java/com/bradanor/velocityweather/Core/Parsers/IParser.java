package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses JSON data into an APIModel (single object) or an APIList (array).
 */
public interface IParser
{
    /**
     * Both overloads share the name parse, so the static type of the argument picks which one
     * runs; subclasses narrow the return types.
     */
    APIModel parse(JSONObject data);

    /**
     * Receives the array form of the payload; implementations wrap the generic list in their own
     * typed array class.
     */
    APIList parse(JSONArray array);
}
