package com.bradanor.velocityweather.Core.Methods;

import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The base class for the API methods classes: contains the base tools to access the API.
 *
 * @see APIAviation
 * @see APIMarineZone
 * @see APIGeocode
 * @see APIAstronomy
 */
public class APIBase
{
    /**
     * SimpleDateFormat keeps mutable state while formatting, so each thread gets its own instance.
     * Sharing one instance across threads could corrupt its output.
     */
    private final static ThreadLocal<SimpleDateFormat> threadDateFormat = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
            // The literal 'Z' is only correct because the time zone is set to GMT on the next
            // line. Both must change together.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf;
        }
    };

    //<editor-editor desc="I. Protected Methods">

    /**
     * Called to send back errors to the caller, on the UI thread if specified.
     */
    protected static void onError(final APICallback callback, final Error error)
    {
        // A UIThreadAPICallback is delivered later on the main looper. Any other callback is
        // called synchronously on the current thread before this method returns. A null callback
        // fails in the else branch.
        if (callback instanceof UIThreadAPICallback)
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override public void run()
                {
                    callback.onError(error);
                }
            });
        else callback.onError(error);
    }

    /**
     * Called to send back the response to the caller, on the UI thread if specified, otherwise on the current thread.
     */
    protected static <T> void onResponse(final APICallback<T> callback, final T response)
    {
        // This follows the same delivery rule as onError: it is posted to the main thread only for
        // UIThreadAPICallback, and otherwise invoked directly.
        if (callback instanceof UIThreadAPICallback)
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override public void run()
                {
                    callback.onResponse(response);
                }
            });
        else callback.onResponse(response);
    }

    //</editor-editor>

    //<editor-editor desc="II. Protected Methods">

    /**
     * Returns a formatted datetime for time series requests.
     * To be noticed: this method is thread safe.
     *
     * @return A string for parametrizing a time series request.
     */
    protected String getBaronDateFormat(Date date)
    {
        // The formatter is fetched for the current thread at each call, which makes this usable
        // from several threads at once.
        return threadDateFormat.get().format(date);
    }

    //</editor-editor>
}
