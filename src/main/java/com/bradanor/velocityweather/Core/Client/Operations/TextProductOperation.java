/*
 * Fetches a possibly paged JSON result and delivers it to one callback as a single object. The
 * first page is requested without page or from parameters. If its "meta" object reports a page
 * count and a "from" value, a background thread requests pages 2 through that count in parallel,
 * waits on a latch until each answers, and merges all pages under the response's first key. cancel
 * marks the run cancelled, cancels the page operations and releases the latch. runCount lets a
 * finished thread drop its result if executeAsync was called again.
 */
package com.bradanor.velocityweather.Core.Client.Operations;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Utilities.JsonHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class TextProductOperation
{
    /**
     * Every page operation created so far. cancel walks this list, so all access to it is
     * synchronized on it.
     */
    private final List<AbstractOperation> operations = Collections.synchronizedList(new ArrayList<>());

    private boolean cancelled = false;
    /**
     * Latch of the most recent remaining-page fetch, kept so that cancel can release a waiting
     * thread.
     */
    private CountDownLatch pageLatch;
    /**
     * Incremented on each executeAsync call. Each fetch captures the value and delivers merged
     * pages only if it is still unchanged.
     */
    private volatile int runCount = 0;

    private void fetchAllPages(final String url, final APICallback<JSONObject> callback)
    {
        final int run = runCount;
        requestFirstPage(url, new APICallback<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                JSONObject metaObject = JsonHelper.recursiveObjectForKey(response, "meta");
                if (metaObject == null)
                {
                    deliverResult(callback, response);
                    return;
                }

                int pages = metaObject.optInt("pages");
                String from = metaObject.optString("from");
                if (pages == 0 || TextUtils.isEmpty(from))
                {
                    deliverResult(callback, response);
                    return;
                }

                // The first key of the first page names the data group that mergeDataPages
                // combines across pages.
                String dataGroup = response.keys().next();

                // Waits for the remaining pages on a thread of its own, so the thread that delivered
                // the first page stays free to deliver the others.
                new Thread(() -> {
                    List<JSONObject> downloadedPages = fetchRemainingPages(url, pages, from);
                    // Example: a second executeAsync raises runCount from 1 to 2, so a thread that
                    // captured run 1 discards its pages.
                    if (run == runCount)
                    {
                        deliverMergedPages(callback, dataGroup, response, downloadedPages);
                    }
                }).start();
            }

            @Override
            public void onError(Error error)
            {
                deliverFailure(callback);
            }
        });
    }

    public void cancel()
    {
        cancelled = true;
        synchronized (operations)
        {
            for (AbstractOperation operation : operations)
            {
                operation.cancel();
            }
        }

        // Counting down to zero wakes fetchRemainingPages, so its thread finishes instead of
        // waiting for cancelled pages.
        if (pageLatch != null)
        {
            while (pageLatch.getCount() > 0)
            {
                pageLatch.countDown();
            }
        }
    }

    public void executeAsync(final String url, final APICallback<JSONObject> callback)
    {
        Preconditions.checkNotEmpty(url, "url cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");

        this.cancelled = false;
        runCount++;
        fetchAllPages(url, callback);
    }

    // Requests pages 2..pages and waits until each has answered
    private List<JSONObject> fetchRemainingPages(final String urlString, int pages, String from)
    {
        final List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
        // Example: pages = 3 gives a count of 2, one each for pages 2 and 3. pages = 1 gives 0, so
        // await returns at once and only the first page is merged.
        final CountDownLatch latch = new CountDownLatch(pages - 1);
        pageLatch = latch;

        for (int i = 2; i < pages+1; i++)
        {
            requestPage(urlString, i, from, new APICallback<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Pages are collected in the order they answer, not in page order.
                    results.add(response);
                    latch.countDown();
                }

                @Override
                public void onError(Error error) {
                    // A failed page still counts down so that the wait ends; it is simply missing
                    // from the result.
                    latch.countDown();
                }
            });
        }

        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return results;
    }

    private void requestPage(String url, int page, String from, APICallback<JSONObject> callback)
    {
        // Page 0 marks the first request and adds no page parameter. Later pages append "&page=N"
        // and, when given, "&from=..." to the URL.
        if (page > 0)
        {
            url = url + "&page=" + Integer.toString(page);
        }

        if(from != null)
        {
            url = url + "&from="+from;
        }

        AbstractOperation<JSONObject> operation = new JSONObjectOperation();
        synchronized (operations)
        {
            operations.add(operation);
        }
        operation.executeAsync(url, callback);
    }

    private void requestFirstPage(String urlString, APICallback<JSONObject> callback)
    {
        requestPage(urlString, 0, null, callback);
    }

    private void deliverMergedPages(APICallback<JSONObject> callback, String keyguide, JSONObject response, List<JSONObject> downloadedPages)
    {
        List<JSONObject> pages = new ArrayList<JSONObject>();
        pages.add(response);
        pages.addAll(downloadedPages);
        deliverResult(callback, JsonHelper.mergeDataPages(pages, keyguide));
    }

    private void deliverResult(APICallback<JSONObject> callback, JSONObject result)
    {
        if (cancelled)
        {
            return;
        }

        callback.onResponse(result);
    }

    private void deliverFailure(APICallback<JSONObject> callback)
    {
        if (cancelled)
        {
            return;
        }

        callback.onError(new Error("requestPage returned null"));
    }
}
