package com.bradanor.velocityweather.Core.Client.Operations.HTTPClient;

/**
 * A GET whose body the calling thread waits for.
 */
public class HTTPSyncRequest extends HTTPFutureRequest
{
    public HTTPSyncRequest(String url)
    {
        super(Method.GET, url);
    }
}
