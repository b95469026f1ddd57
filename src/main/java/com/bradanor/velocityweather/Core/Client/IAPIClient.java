/*
 * Turns a host, a resource path and parameters into a request URL.
 */
package com.bradanor.velocityweather.Core.Client;

import com.bradanor.velocityweather.Core.APIParameters;

public interface IAPIClient
{
    String signURL(String host, String resource, APIParameters parameters);
}
