package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.utils.Util;

/**
 * US state name to postal abbreviation; the same mapping as {@link Util#getStateAbr(String)}.
 */
public class StateUtils {
    public String getStateAbbr(String stateName) {
        return Util.getStateAbr(stateName);
    }
}
