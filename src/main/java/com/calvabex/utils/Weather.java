/*
 * Fetches current weather through NetworkHelper on background threads, keeps the latest result in
 * the static weatherInfo and records the time of each successful fetch in the static lastUpdated.
 * Every setWeather variant reads or writes lastUpdated, and getLastUpdated formats it. The
 * section-front path refetches only when forced or when the cache is at least five minutes old. It
 * then loads the condition icon with Glide and fills the weather views on the UI thread. The
 * listener variants report success or failure to a callback on the UI thread, and the remaining
 * helpers route weather taps to a scheme URL or the native weather screen, or launch forecast,
 * alerts or map screens after a location permission check.
 */
package com.calvabex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calvabex.activity.NativeWeatherActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.appwidget.WeatherWidgetOnClickReceiver;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    /**
     * Shared cache written by the section-front fetch and by the forceUpdate listener variant, and
     * read by the redraw path and onWeatherClicked. The variant that takes a logo URL keeps its
     * result local and does not set this field.
     */
    public static WeatherInfo weatherInfo;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private static final int UPDATE_INTERVAL = 5 * 60 * 1000;
    /**
     * Epoch milliseconds of the last successful fetch; 0 means no fetch has succeeded yet, which
     * both cache checks treat as stale.
     */
    private static long lastUpdated = 0;

    /**
     * The context must be an Activity, because the icon callback casts it to one to reach
     * runOnUiThread and findViewById. Returns at once when
     * UIUtils.canShowWeatherWidgetOnSectionFront says the widget may not show.
     */
    public static void setWeather(final Context activityContext, final int width, boolean forceUpdate) {
        if (!UIUtils.canShowWeatherWidgetOnSectionFront(activityContext)) return;
        // Refetches when forced, when never fetched, or when the age is at least 300000 ms. With
        // lastUpdated at t, a call at t + 299999 redraws from the cache and a call at t + 300000
        // fetches again.
        if (forceUpdate || lastUpdated <= 0 || (new Date().getTime() - lastUpdated >= UPDATE_INTERVAL)) {
            // start weather fetching in a separate thread
            Thread thread = new Thread("GetWeather") {
                public void run() {
                    try {
                        // The result goes straight into the shared field before the null check. A
                        // null result therefore also replaces the cached info, while lastUpdated
                        // keeps its old value.
                        weatherInfo = NetworkHelper.getWeather(activityContext,true,"");
                        if (weatherInfo != null) {
                            // The refresh time is the fetch's, so redraws from the cache keep it.
                            lastUpdated = new Date().getTime();
                            Log.d("setWeather", "lastUpdate: " + lastUpdated);
                            // Drawing starts yet another thread, so the network thread ends
                            // without waiting for the icon.
                            setWeatherInfo(activityContext, weatherInfo);
                        }
                    } catch (Exception e) {
                        // If getWeather throws, lastUpdated is untouched, so the next call fetches
                        // again.
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } else {
            // Cache path: if the cached info is null, setWeatherInfo draws nothing.
            setWeatherInfo(activityContext, weatherInfo);
        }
    }

    /**
     * The parameter shadows the static field. The icon URL comes from the parameter, but the text
     * drawn in the three-argument setWeather is read from the static weatherInfo.
     */
    private static void setWeatherInfo(final Context activityContext, WeatherInfo weatherInfo){
        Thread setWeatherInfo = new Thread("setWeatherInfo"){
            public void run() {
                try {
                    if(weatherInfo != null){
                        // Loads mWeatherImage as a Bitmap into a CustomTarget rather than straight
                        // into the ImageView, so the bitmap can be wrapped and density-scaled
                        // before display.
                        Glide.with(activityContext).asBitmap().load(weatherInfo.mWeatherImage).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // A null bitmap draws nothing, so weatherLayout keeps its current
                                // visibility.
                                if (resource != null) {
                                    Activity act = (Activity) activityContext;
                                    // View updates must run on the UI thread, so the drawing is
                                    // posted there.
                                    act.runOnUiThread(() -> setWeather(activityContext, act, resource));
                                }
                            }

                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        setWeatherInfo.start();
    }

    /**
     * Sets the icon, city name and temperature, then makes weatherLayout visible. An exception in
     * an earlier step, such as a view missing from the layout, skips the visibility change, so a
     * half-filled widget is not shown.
     */
    private static void setWeather(Context activityContext, Activity act, Bitmap imageBitmap) {
        try {
            ImageView weatherImageView = act.findViewById(R.id.weatherImage);

            // setTargetDensity on the next line makes the drawable scale the bitmap to the
            // screen's density instead of using the bitmap's own density.
            Drawable weatherImageDrawable = new BitmapDrawable(activityContext.getResources(), imageBitmap);
            //Scale the bitmap drawable
            ((BitmapDrawable) weatherImageDrawable).setTargetDensity(activityContext.getResources().getDisplayMetrics());
            weatherImageView.setImageDrawable(weatherImageDrawable);

            // City name is shown only when MFApp.isPhone() is false.
            if (!MFApp.isPhone()) {
                TextView cityNameTextView = act.findViewById(R.id.cityName);
                cityNameTextView.setText(weatherInfo.mLocation);
                cityNameTextView.setTextColor(Color.BLACK);
            }
            TextView temperatureTextView = act.findViewById(R.id.temperature);
            // Appends a degree sign, e.g. "72" becomes "72°".
            temperatureTextView.setText(weatherInfo.mTemperature + "°");
            temperatureTextView.setTextColor(Color.BLACK);

            act.findViewById(R.id.weatherLayout).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument onWeatherLoaded is used by the forceUpdate variant, whose data is in
     * Weather.weatherInfo. The one-argument form is used by the logo-URL variant.
     * onWeatherNotLoaded fires when the fetch returns null. An exception during the fetch calls
     * none of them.
     */
    public interface OnWeatherLoadedListner {
        public void onWeatherLoaded();
        public void onWeatherLoaded(WeatherInfo weatherInfo);
        public void onWeatherNotLoaded();
    }

    /**
     * Always fetches, with no cache check, and passes weatherLogoUrl on to
     * NetworkHelper.getWeather. The context must be an Activity for the runOnUiThread casts.
     */
    public static void setWeather(final Context activityContext,final OnWeatherLoadedListner weatherLoadedListener,String weatherLogoUrl) {
        // start weather fetching in a separate thread
        Thread thread = new Thread("GetWeather") {
            public void run() {
                try {
                    final WeatherInfo weatherInfo = NetworkHelper.getWeather(activityContext,true,weatherLogoUrl);
                    if (weatherInfo != null)
                        ((Activity) activityContext).runOnUiThread(() -> {
                            // lastUpdated is written on the UI thread here but on a worker thread
                            // in the section front's fetch; both read Date at the moment of
                            // success.
                            lastUpdated = new Date().getTime();
                            weatherLoadedListener.onWeatherLoaded(weatherInfo);
                        });
                    else
                        ((Activity) activityContext).runOnUiThread(weatherLoadedListener::onWeatherNotLoaded);
                } catch (Exception e) {
                    // An exception reaches neither listener callback.
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Serves from the cache when not forced, when a fetch has succeeded and when the age is under
     * 300000 ms; otherwise fetches on a new thread.
     */
    public static void setWeather(final Context activityContext, final OnWeatherLoadedListner weatherLoadedListener, boolean forceUpdate) {
        if (!forceUpdate && lastUpdated > 0 && (new Date().getTime() - lastUpdated < UPDATE_INTERVAL)) {
            // The cache hit calls back synchronously on the caller's thread, and the listener
            // reads the data from Weather.weatherInfo.
            weatherLoadedListener.onWeatherLoaded();
        } else {
            // start weather fetching in a separate thread
            Thread thread = new Thread("GetWeather") {
                public void run() {
                    try {
                        weatherInfo = NetworkHelper.getWeather(activityContext,true,"");
                        if (weatherInfo != null)
                            ((Activity) activityContext).runOnUiThread(() -> {
                                // Stamped before notifying, so a listener that calls
                                // getLastUpdated sees the new time.
                                lastUpdated = new Date().getTime();
                                weatherLoadedListener.onWeatherLoaded();
                            });
                        else
                            ((Activity) activityContext).runOnUiThread(weatherLoadedListener::onWeatherNotLoaded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            thread.start();
        }
    }

    public static void showWeatherDetailPage(Context activityContext, String pageUrl) {
        Intent intent = new Intent(activityContext,NativeWeatherActivity.class);
        intent.putExtra("weatherUrl",pageUrl);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing NativeWeatherActivity in the task and clears
        // the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityContext.startActivity(intent);
    }

    public static Intent getIntentOnWidgetClick(Context activityContext,WeatherInfo weatherInfo) {
        Intent intent = new Intent(activityContext,WeatherWidgetOnClickReceiver.class);
        if(weatherInfo.mWeatherDetailsUrl != null && weatherInfo.mWeatherDetailsUrl.startsWith("scheme://")) {
            intent.putExtra("url",weatherInfo.mWeatherDetailsUrl);
        }else if(weatherInfo.hasNativeWeatherInfo) {
            intent.putExtra("url","nativeWeather");
        }

        // The action is the app's package name plus ".APPWIDGET_ONCLICKED", so each app built from
        // this code gets its own action.
        intent.setAction(activityContext.getPackageName() + ".APPWIDGET_ONCLICKED");
        return intent;
    }

    /**
     * Uses the same priority as getIntentOnWidgetClick but reads the static cache and returns
     * silently when nothing has been fetched. The scheme path needs an Activity context for the
     * cast.
     */
    public static void onWeatherClicked(Context activityContext) {
        if(weatherInfo== null){
            return;
        }
        if (weatherInfo.mWeatherDetailsUrl != null && weatherInfo.mWeatherDetailsUrl.startsWith("scheme://"))
            AlertTable.getSchemeDetails((Activity)activityContext,weatherInfo.mWeatherDetailsUrl);
        else if(weatherInfo.hasNativeWeatherInfo){
            showWeatherDetailPage(activityContext,"");
        }
    }

    public static void openWebKit(Context context,String url,String title) {
        Utils.launchUrl(context, url, title);
    }

    public static void openWSIWeather(Context context, SectionHandler.NewsSection newsSection){

    }

    /**
     * Launches a screen only when location permission is granted, location is available and
     * baronSdkInitialize returns true. mUrl chooses "forecast", "alerts" or "map", matched
     * case-insensitively; any other value launches nothing.
     */
    public static void openSybeMex(Context context, SectionHandler.NewsSection newsSection){
        try {
            boolean isLocationPermissionEnabled = false;

            if (context instanceof SectionFrontActivity) {
                SectionFrontActivity activity = (SectionFrontActivity) context;
                // A null mUrl throws here, and the outer catch swallows it.
                boolean isAlertOn = newsSection.mUrl.equalsIgnoreCase("alerts");
                // On API level Q and above the alerts screen also needs background location; other
                // sections need only fine location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAlertOn){
                    // The && short-circuits, so the background-location check runs only after fine
                    // location is granted.
                    isLocationPermissionEnabled = activity.checkFineLocationPermissions(true) && activity.checkBGLocationPermissionsV29(true);
                } else {
                    isLocationPermissionEnabled = activity.checkFineLocationPermissions(false);
                }
            } else {
                // Contexts other than SectionFrontActivity are checked against MFApp.getContext().
                if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Posting to the main looper lets the toast show even when this runs on a
                    // thread without a Looper, where Toast.makeText would throw.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(context, "Please enable Location permission for the app!", Toast.LENGTH_LONG).show();
                    });
                }else{
                    isLocationPermissionEnabled = true;
                }
            }

            if(isLocationPermissionEnabled && Utils.isLocationAvailable(context)){
                MFApp application = (MFApp) context.getApplicationContext();
                if (application.baronSdkInitialize()) {
                    String bannerAdCode = newsSection.mDfpBannerAd;
                    // A null or whitespace-only mDfpBannerAd counts as missing, and the ad code is
                    // then looked for in mBannerAdJson.
                    if(bannerAdCode == null || bannerAdCode.trim().equals("")) {
                        if(newsSection.mBannerAdJson != null && !newsSection.mBannerAdJson.trim().equals("")) {
                            try {
                                JSONObject json = new JSONObject(newsSection.mBannerAdJson);
                                // optString returns "" for a missing key. A blank sold code falls
                                // through to dfp_code_remnant, and if both are blank the original
                                // banner code stays.
                                String adCode = json.optString("dfp_code_sold");
                                if(adCode == null || adCode.trim().equals(""))
                                	adCode = json.optString("dfp_code_remnant");
                                if(adCode != null && !adCode.trim().equals(""))
                                    bannerAdCode = adCode;
                            } catch(JSONException e) {
                                // Malformed JSON leaves bannerAdCode as it was and still launches
                                // the screen.
                                e.printStackTrace();
                            }
                            
                        }
                    }
                    // The forecast and map screens get the banner ad code; the alerts screen is
                    // launched without one.
                    if (newsSection.mUrl.equalsIgnoreCase("forecast"))
                    	application.baronSdkLaunchForecastActivity(context,bannerAdCode);
                    else if (newsSection.mUrl.equalsIgnoreCase("alerts"))
                    	application.baronSdkLaunchAlertsActivity(context);
                    else if (newsSection.mUrl.equalsIgnoreCase("map"))
                        application.baronSdkLaunchMapActivity(context,bannerAdCode);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats lastUpdated as "Updated: " plus a date and time. A 15:05 stamp reads "15:05" under
     * 24-hour settings and "3:05 PM" otherwise, with the AM/PM text taken from the default locale.
     */
    public static String getLastUpdated(Context mContext) {
        boolean mUse24HourFormat;
        String mtimestamp = null;

        try
        {
            // Settings.System.getInt throws SettingNotFoundException when TIME_12_24 is unset. Any
            // stored value other than 24 means 12-hour.
            mUse24HourFormat = 24 == android.provider.Settings.System.getInt(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        }
        catch (Settings.SettingNotFoundException e)
        {
            mUse24HourFormat = false;

            Log.w("MF", "updateSectionTimestamp(): could not get system default time format");
        }

        // Set String format for SimpleDateFormat Constructor
        String timestampFormat = "MM/dd/yy " + (mUse24HourFormat ? "H:mm" : "h:mm a");

        // A new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared across threads.
        SimpleDateFormat mTimestampFormat = new SimpleDateFormat(timestampFormat, Locale.getDefault());

        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // long is formatted directly.
        mtimestamp = mTimestampFormat.format(lastUpdated);

        mtimestamp = "Updated: " + mtimestamp;
        return mtimestamp;
    }


    public static class WeatherInfo {
        public String mLocation;
        public String mTemperature;
        public String mConditionText;
        public String mWeatherImage;
        public String mWeatherDetailsUrl = null;
        public ArrayList<HourWeather> hourWeathers ;
        public ArrayList<DayWeather> dayWeathers ;
        public CurrentWeather currentWeatherInfo = null;
        public StationForecast stationForecast = null;
        public String radar = null;
        public boolean hasNativeWeatherInfo = false;
    }

    public static class CurrentWeather
    {
        public String tempC;
        public String tempF;
        public String tempRealFeel;
        public String weatherDesc;
        public String weatherIconUrl;
        public String obsTime;
        public String windspeedMiles;
        public String windspeedKmph;
        public String winddirDegree;
        public String winddir16Point;
        public String precipMM;
        public String humidity;
        public String visibility;
        public String pressure;
        public String cloudcover;
        public String moonPhase;
        public String moonrise;
        public String moonset;
        public String sunrise;
        public String sunset;
        public String titleDescription;
        public String tempHigh;
        public String tempLow;
        public String location;
    }

    /**
     * Read by HourlyForecastViewAdapter, which shows date as the row label, temp with a degree
     * sign, precipMM as a percentage and weatherIconUrl as the icon.
     */
    public static class HourWeather
    {
        public String time;
        public String weatherDesc;
        public String winddirection;
        public String weatherIconUrl;
        public String windspeedMiles;
        public String humidity;
        public String   temp;
        public String precipMM;
        public String date;
    }

    public static class DayWeather
    {
        public String date;
        public String tempMaxF;
        public String tempMaxC;
        public String tempMinF;
        public String tempMinC;
        public String windspeedMiles;
        public String windspeedKmph;
        public String winddirDegree;
        public String winddir16Point;
        public String winddirection;
        public String weatherCode;
        public String weatherIconUrl;
        public String precipMM;
        public String weatherDesc;
    }

    public static class StationForecast
    {
        public String anchorName;
        public String anchorPhoto;
        public String forecastDetail;
        public String videoForecastUrl;
        public String videoForecastThumbnailUrl;
        public String  lastUpdatedTime;
    }
}
