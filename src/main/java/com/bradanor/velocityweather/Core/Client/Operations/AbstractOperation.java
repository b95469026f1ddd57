/*
 * Base for single HTTP requests whose raw response bytes a subclass's parseResponse turns into T.
 * executeAsync wraps the URL in an HTTPAsyncRequest whose listeners route the bytes through
 * parseResponse into the callback. executeSync uses an HTTPSyncRequest and parses what its
 * getResponse returns. Both paths submit through performRequest to the shared HTTPClient instance
 * and remember the submitted request so that cancel can stop it.
 */
package com.bradanor.velocityweather.Core.Client.Operations;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Client.Operations.HTTPClient.HTTPAsyncRequest;
import com.bradanor.velocityweather.Core.Client.Operations.HTTPClient.HTTPClient;
import com.bradanor.velocityweather.Core.Client.Operations.HTTPClient.HTTPFutureRequest;
import com.bradanor.velocityweather.Core.Client.Operations.HTTPClient.HTTPSyncRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;

public abstract class AbstractOperation<T> implements Operation<T>
{
    private HTTPClient httpClient = HTTPClient.getInstance();
    /**
     * Holds only the most recently submitted request; starting another replaces it, so cancel
     * reaches the latest only.
     */
    private Request currentRequest;

    /**
     * Returns null when the bytes cannot be parsed, and deliverRawResponse turns that into a
     * "Parse exception" error.
     */
    protected abstract T parseResponse(byte[] raw);

    private void deliverRawResponse(APICallback<T> callback, byte[] response)
    {
        T srcObject = parseResponse(response);

        if (srcObject != null)
        {
            deliverResponse(callback, srcObject);
        }
        else
        {
            deliverErrorMessage(callback, "Parse exception");
        }
    }

    private void deliverResponse(APICallback<T> callback, T srcObject)
    {
        callback.onResponse(srcObject);
    }

    private void deliverVolleyError(APICallback<T> callback, VolleyError error)
    {
        deliverErrorMessage(callback, error.getMessage());
    }

    private void deliverErrorMessage(APICallback<T> callback, String errorMessage)
    {
        callback.onError(new Error(errorMessage));
    }

    @Override
    public void cancel()
    {
        if(currentRequest != null)
        {
            currentRequest.cancel();
        }
    }

    @Override
    public void executeAsync(String url, APICallback<T> callback)
    {
        Preconditions.checkNotNull(url, "url cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        currentRequest = performRequest(new HTTPAsyncRequest(url, response -> deliverRawResponse(callback, response), error -> deliverVolleyError(callback, error)));
    }

    public T executeSync(String url)
    {
        Preconditions.checkNotNull(url, "url cannot be null");

        HTTPFutureRequest futureRequest = new HTTPSyncRequest(url);
        currentRequest =  performRequest(futureRequest);
        // A null parse result is returned as is, since this path has no callback to report an
        // error to.
        return parseResponse(futureRequest.getResponse());
    }

    protected Request performRequest(Request request)
    {
        Preconditions.checkNotNull(request, "request cannot be null");
        return httpClient.performRequest(request);
    }
}
