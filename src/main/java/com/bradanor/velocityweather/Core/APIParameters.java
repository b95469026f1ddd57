package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of a request, kept in the order they were put. toString gives
 * "key=value&key=value"; values are sent as given (callers encode where needed).
 */
public class APIParameters
{
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public APIParameters()
    {
    }

    public APIParameters(String key, String value)
    {
        put(key, value);
    }

    public APIParameters(Map<String, String> parameters)
    {
        this.parameters.putAll(parameters);
    }

    /**
     * The region between two corners, as w_lon, e_lon, n_lat and s_lat.
     */
    public APIParameters(LatLng northWest, LatLng southEast)
    {
        put("w_lon", Double.toString(northWest.longitude));
        put("e_lon", Double.toString(southEast.longitude));
        put("n_lat", Double.toString(northWest.latitude));
        put("s_lat", Double.toString(southEast.latitude));
    }

    public void put(String key, String value)
    {
        parameters.put(key, value);
    }

    public void put(String key, int value)
    {
        parameters.put(key, Integer.toString(value));
    }

    public String get(String key)
    {
        return parameters.get(key);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            if (builder.length() > 0)
            {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
