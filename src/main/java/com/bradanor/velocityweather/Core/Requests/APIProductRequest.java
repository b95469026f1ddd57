package com.bradanor.velocityweather.Core.Requests;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.SDKConfiguration;

/**
 * A child class of ProductRequest that is meant for data requests that are using the VelocityWeatherAPI.
 */
public abstract class APIProductRequest extends ProductRequest {

    /**
     * Instantiates the APIProductRequest according to the given parameters.
     *
     * @param path       the path for the url request
     * @param parameters the APIParameters of the request (can be null)
     */
    public APIProductRequest(String path,
            APIParameters parameters) {

        // Every subclass is sent to the host chosen by the API host controller, so only path and
        // parameters vary.
        super(SDKConfiguration.getAPIHostController(), path, parameters);
    }
}
