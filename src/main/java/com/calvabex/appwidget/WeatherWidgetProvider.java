/*
 * Keeps the home-screen weather widget filled with current conditions and logs analytics events
 * when the first widget is added and the last one removed. Each update hands off to
 * WeatherService, a JobIntentService whose work fetches fresh weather, stores it in the static
 * weatherInfo field and, if any data is available, renders it through setupWeather. setupWeather
 * writes text and a click intent into RemoteViews for all widget instances, then adds the
 * condition image once Glide has loaded it. A failed fetch leaves the previous weatherInfo in
 * place, so the widget keeps showing the last data it had.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Weather;

public class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Shared between the background work and setupWeather; it is only overwritten by a non-null
     * fetch result.
     */
    public static Weather.WeatherInfo weatherInfo;

    private static void log(String msg) {
        Log.w("WeatherWidgetProvider", "WIDGET::"+msg);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("Weather Widget Created");
        // onEnabled runs when the first instance is placed and onDisabled when the last is
        // removed, so these events are logged once per transition, not once per widget.
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("AndroidLauncherWeatherWidget").
                add(FBAnalytics.Param.CHOICE, "CREATED");
        FBAnalytics.logEvent(builder.build());
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("Weather Widget Removed");
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("AndroidLauncherWeatherWidget").
                add(FBAnalytics.Param.CHOICE, "REMOVED");
        FBAnalytics.logEvent(builder.build());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate()");
        // The fetch needs network access, so it is queued as background work rather than done in
        // the broadcast callback; the widget ids travel as an extra on the work intent.
        Intent startIntent = new Intent(context, WeatherService.class);
        startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        WeatherService.enqueueWork(context, startIntent);
    }

    private static void setupWeather(final Context context) {
        log("setupWeather()");
        try {
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            try {
                // The image load is asynchronous: the text and click handler below are pushed
                // first, and when the bitmap arrives the same RemoteViews gets the image and is
                // pushed to the widgets again.
                Glide.with(context).asBitmap().load(weatherInfo.mWeatherImage).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        views.setImageViewBitmap(R.id.weather_imageview,resource);
                        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, WeatherWidgetProvider.class), views);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            // A degree sign is appended to the value, so a temperature of 72 shows as "72°".
            views.setTextViewText(R.id.temperature_textview, weatherInfo.mTemperature + "\u00B0");
            views.setTextViewText(R.id.location_textview, weatherInfo.mLocation);
            views.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);
            views.setViewVisibility(R.id.loading, View.GONE);

            ComponentName componentName = new ComponentName(context, WeatherWidgetProvider.class);
            Intent intent = Weather.getIntentOnWidgetClick(context, weatherInfo);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras, so a tap carries the intent built from the latest weather.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.weather_widget, pendingIntent);

            // Updating by ComponentName applies these views to every instance of this widget, not
            // only the ids passed to onUpdate.
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
        }catch (Exception e){
            e.printStackTrace();
            log("setupWeather() "+e.getMessage());
        }
    }

    public static class WeatherService extends JobIntentService {

        /**
         * JobIntentService expects the same job id for all work enqueued for this service class.
         */
        static final int JOB_ID = 1000;

        static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, WeatherService.class, JOB_ID, work);
        }

        @Override
        protected void onHandleWork(Intent intent) {
            try {
                Weather.WeatherInfo info = getLatestWeather(getApplicationContext());
                // A null result keeps the earlier data, so the widget is redrawn from the last
                // good fetch; drawing is skipped only while nothing has been fetched yet.
                if (info != null)
                    weatherInfo = info;
                    if (weatherInfo != null) {
                        setupWeather(getApplicationContext());
                    }
            }catch (Exception e){
                e.printStackTrace();
                log("onStartCommand::"+e.getMessage());
            }
        }

    }

    private static Weather.WeatherInfo getLatestWeather(Context context) {
        log("getLatestWeather()");
        try {
            Weather.WeatherInfo weatherInfo = NetworkHelper.getWeather(context, true, "");
            if (weatherInfo != null) {
                // submit() starts the image download into Glide's cache without waiting for it, so
                // the later load in setupWeather may find the image there.
                Glide.with(MFApp.getContext()).
                        download(weatherInfo.mWeatherImage).submit();
            }
            return weatherInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception during the fetch is printed and reported as null, which onHandleWork
        // treats the same as no new data.
        return null;
    }
}
