/*
 * Wraps a Volley GET so that the raw response body reaches the caller's listener. Volley runs
 * parseNetworkResponse, and deliverResponse then passes the bytes on unchanged through the queue's
 * delivery.
 */
package com.bradanor.velocityweather.Core.Client.Operations.HTTPClient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET that hands the body's bytes to a listener.
 */
public class HTTPAsyncRequest extends Request<byte[]>
{
    private final Response.Listener<byte[]> listener;

    public HTTPAsyncRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        // The body is not decoded. Cache headers are parsed, but HTTPClient turns caching off for
        // each request it sends.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response)
    {
        listener.onResponse(response);
    }
}
