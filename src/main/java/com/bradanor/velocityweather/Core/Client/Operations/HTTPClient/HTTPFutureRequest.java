package com.bradanor.velocityweather.Core.Client.Operations.HTTPClient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A request whose body the caller waits for with getResponse; an error, a cancel or no answer within
 * a minute gives null.
 */
public class HTTPFutureRequest extends Request<byte[]>
{
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile byte[] response;

    public HTTPFutureRequest(int method, String url)
    {
        super(method, url, null);
    }

    /**
     * Blocks until the request has finished; must not run on the thread that delivers it.
     */
    public byte[] getResponse()
    {
        try
        {
            done.await(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return response;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse networkResponse)
    {
        return Response.success(networkResponse.data, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(byte[] response)
    {
        this.response = response;
        done.countDown();
    }

    @Override
    public void deliverError(VolleyError error)
    {
        done.countDown();
    }

    @Override
    public void cancel()
    {
        super.cancel();
        done.countDown();
    }
}
