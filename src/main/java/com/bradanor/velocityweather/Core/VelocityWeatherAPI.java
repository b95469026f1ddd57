/*
 * Creates one instance of each request group in static final fields and hands them out through
 * static accessors, so every caller shares the same objects. The fields are created in declaration
 * order when the class is initialised, which is on the first call to any accessor, and none is
 * ever replaced. The private constructor means the class serves only as this holder and is never
 * instantiated.
 */
package com.bradanor.velocityweather.Core;

import com.bradanor.velocityweather.Core.Methods.APIAstronomy;
import com.bradanor.velocityweather.Core.Methods.APIGeocode;
import com.bradanor.velocityweather.Core.Methods.APIMiscellaneous;
import com.bradanor.velocityweather.Core.Methods.APINWSAlerts;
import com.bradanor.velocityweather.Core.Methods.APIObservation;
import com.bradanor.velocityweather.Core.Methods.APIPointForecast;
import com.bradanor.velocityweather.Core.Methods.APIPointQuery;
import com.bradanor.velocityweather.Core.Methods.APIShearMarkers;
import com.bradanor.velocityweather.Core.Methods.APIStormVectors;
import com.bradanor.velocityweather.Core.Methods.APITropical;

/**
 * Entry point of the weather API: one shared instance of each group of requests.
 */
public final class VelocityWeatherAPI
{
    private static final APIAstronomy astronomy = new APIAstronomy();
    private static final APIGeocode geocode = new APIGeocode();
    private static final APIMiscellaneous miscellaneous = new APIMiscellaneous();
    private static final APINWSAlerts nwsAlerts = new APINWSAlerts();
    private static final APIObservation observation = new APIObservation();
    private static final APIPointForecast pointForecast = new APIPointForecast();
    private static final APIPointQuery pointQuery = new APIPointQuery();
    private static final APIShearMarkers shearMarkers = new APIShearMarkers();
    private static final APIStormVectors stormVectors = new APIStormVectors();
    private static final APITropical tropical = new APITropical();

    /**
     * Private and empty, so no instance of this holder can be made from outside the class.
     */
    private VelocityWeatherAPI()
    {
    }

    /**
     * Each accessor returns the same object on every call, so any state a request group keeps is
     * shared by all callers.
     */
    public static APIAstronomy astronomy() { return astronomy; }

    public static APIGeocode geocode() { return geocode; }

    public static APIMiscellaneous miscellaneous() { return miscellaneous; }

    public static APINWSAlerts nwsAlerts() { return nwsAlerts; }

    public static APIObservation observation() { return observation; }

    public static APIPointForecast pointForecast() { return pointForecast; }

    public static APIPointQuery pointQuery() { return pointQuery; }

    public static APIShearMarkers shearMarkers() { return shearMarkers; }

    public static APIStormVectors stormVectors() { return stormVectors; }

    public static APITropical tropical() { return tropical; }
}
