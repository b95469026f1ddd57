package com.bradanor.velocityweather.Core.Client.Operations.HTTPClient;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.concurrent.Executors;

/**
 * The one Volley queue that every operation sends its requests through. It needs no Context (no disk
 * cache), and it delivers results on its own threads: callers that want the main thread use a
 * UIThreadAPICallback, and a delivering thread may block for further pages or frames.
 */
public class HTTPClient
{
    private static HTTPClient instance;

    private final RequestQueue queue;

    private HTTPClient()
    {
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4,
                new ExecutorDelivery(Executors.newCachedThreadPool()));
        queue.start();
    }

    public static synchronized HTTPClient getInstance()
    {
        if (instance == null)
        {
            instance = new HTTPClient();
        }
        return instance;
    }

    public Request performRequest(Request request)
    {
        request.setShouldCache(false);
        return queue.add(request);
    }
}
