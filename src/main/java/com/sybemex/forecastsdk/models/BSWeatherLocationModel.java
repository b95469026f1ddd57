/*
 * Pairs a location from BSCoreLocationModel with a BSWeatherModel for the same coordinate, and
 * runs weather refreshes for that location and reports on them. Every constructor builds the
 * weather model from getCoordinate() after the superclass has set the location. The coordinate
 * overrides and updateWithData push later location changes into the model. refreshWeatherData
 * fires a will-update notification and starts one asynchronous request for each weather type. Each
 * request's callback fires the matching did-update notification and counts toward the run's total,
 * and the callback that reaches the total calls completion. The getters forward to the weather
 * model, and the listener list is shared by all notifications.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSWeatherLocationModel extends BSCoreLocationModel 
{
    /**
     * Chooses which refresh call the switch in refreshWeatherData makes and which will/did
     * listener pair it fires.
     */
    public enum BSWeatherType {
        DAILY_FORECAST,
        HOURLY_FORECAST,
        SUN_EVENTS,
        CURRENT_CONDITIONS,
        TODAYS_FORECAST,
        MOON_PHASE,
        ALERTS
    }

    /**
     * Assigned only in the constructors, after the superclass constructor returns, so it is null
     * while that constructor runs. It holds the fetched data that the getters return.
     */
    private BSWeatherModel weather;
    
    /**
     * Registered listeners. The notify methods iterate over a copy of this list, and
     * addWeatherListener skips a listener that is already present.
     */
    private List<BSWeatherLocationModelListener> weatherListeners = new ArrayList<BSWeatherLocationModelListener>();

    /**
     * Set to true when a refresh with valid coordinates starts, and cleared by the callback that
     * finishes the last request of that run. The early return for invalid coordinates leaves it
     * unchanged.
     */
    private boolean refreshingWeather = false;

    public BSWeatherLocationModel(BSLocationModel_v1 other)
    {
        super(other);
        
        // Built after super(other), so getCoordinate() already returns the location taken from the
        // legacy model.
        weather = new BSWeatherModel(getCoordinate());
    }

    public BSWeatherLocationModel(LatLng coordinate, String name, String state, String city, String country)
    {
        super(coordinate, name, state, city, country);
        
        weather = new BSWeatherModel(getCoordinate());
    }
    
    /**
     * Used during Gson deserialisation. The weather model takes the coordinate that super(json,
     * context) read.
     */
    public BSWeatherLocationModel(JsonObject json, JsonDeserializationContext context) {
        super (json, context);

        weather = new BSWeatherModel(getCoordinate());
    }

    public BSWeatherLocationModel(double latitude, double longitude)
    {
        // Leaves name, state and city null. The next overload wraps the pair in a LatLng.
        this(latitude, longitude, null, null, null);
    }
    
    public BSWeatherLocationModel(double latitude, double longitude, String name,  String state, String city)
    {
        this(new LatLng(latitude, longitude), name, state, state, city);
    }

    @Override
    public void setCoordinate(LatLng coordinate) {
        super.setCoordinate(coordinate);

        // weather is still null while the super constructor runs
        if (weather != null && coordinate != null) {
            weather.setCoordinate(coordinate.latitude, coordinate.longitude);
        }
    }

    /**
     * Does the same as setCoordinate for an Android Location, copying its latitude and longitude
     * into the weather model.
     */
    @Override
    public void set(Location loc) {
        super.set(loc);
        if (weather != null && loc != null) {
            weather.setCoordinate(loc.getLatitude(), loc.getLongitude());
        }
    }

    /**
     * Each weather getter returns null while weather is unset, as it is during the superclass
     * constructor. Otherwise it returns whatever the model currently holds.
     */
    public List<DailyForecast> getDailyForecasts() {
        if (weather != null) {
            return weather.getDailyForecasts();
        } else {
            return null;
        }
    }

    public List<HourlyForecast> getHourlyForecasts() {
        if (weather != null) {
            return weather.getHourlyForecasts();
        } else {
            return null;
        }
    }

    public List<Alert> getAlerts() {
        if (weather != null) {
            return weather.getAlerts();
        } else {
            return null;
        }
    }

    public SunEvents getSunEvents() {
        if (weather != null) {
            return weather.getSunEvents();
        } else {
            return null;
        }
    }

    public Condition getCondition() {
        if (weather != null) {
            return weather.getCondition();
        } else {
            return null;
        }
    }

    public DailyForecast getTodayForecast() {
        if (weather != null) {
            return weather.getTodayForecast();
        } else {
            return null;
        }
    }

    public MoonPhase getMoonPhase() {
        if (weather != null) {
            return weather.getMoonPhase();
        } else {
            return null;
        }
    }

    /**
     * Refreshes all seven types with the cache allowed and no completion handler.
     */
    public void refreshWeatherData()
    {
        refreshWeatherData(false, null);
    }

    public void refreshWeatherData(Boolean bypassCache)
    {
        refreshWeatherData(bypassCache, null);
    }

    /**
     * Refreshes all seven types in enum order, so the run's total is 7 and completion fires
     * once all seven callbacks have reported.
     */
    public void refreshWeatherData(Boolean bypassCache, final CompletionHandler completion)
    {
        // Build the list of all weather types to refresh
        List<BSWeatherType> types = new ArrayList<BSWeatherType>();
        types.add(BSWeatherType.DAILY_FORECAST);
        types.add(BSWeatherType.HOURLY_FORECAST);
        types.add(BSWeatherType.SUN_EVENTS);
        types.add(BSWeatherType.CURRENT_CONDITIONS);
        types.add(BSWeatherType.TODAYS_FORECAST);
        types.add(BSWeatherType.MOON_PHASE);
        types.add(BSWeatherType.ALERTS);

        // Refresh the list
        refreshWeatherData(types, bypassCache, completion);
    }

    /**
     * Refreshes only the listed types, with no completion handler.
     */
    public void refreshWeatherData(List<BSWeatherType> types, Boolean bypassCache)
    {
        refreshWeatherData(types, bypassCache, null);
    }

    /**
     * Starts one asynchronous request per entry in types. Each callback counts itself, and the one
     * that reaches this run's total clears refreshingWeather and calls completion. Errors from the
     * requests are not passed on: completion.onSuccess runs whether or not a request failed. With
     * an empty list no request starts, so completion is never called. Duplicate entries start
     * duplicate requests, and each one counts toward the total.
     */
    public void refreshWeatherData(List<BSWeatherType> types, Boolean bypassCache, final CompletionHandler completion)
    {
        Log.d("TAG", "refreshing weather data");

        // Double check our coordinates are valid
        if (!this.hasValidCoordinates())
        {
            if (completion != null) {
                completion.onSuccess();
            }
            return;
        }

        // Logs the coordinate being refreshed, using the shared application context.
        Logger.iLog("BSCombo!", "refreshing weather data lat: " + getLatitude() + " lon: " + getLongitude(), ApplicationContextManager.getInstance().getAppContext());

        refreshingWeather = true;
        // Each run has its own counter and total, set before any request starts, so a callback
        // that returns synchronously, or a late one of an earlier run, counts toward its own run.
        final int[] finished = {0};
        final int refreshTotal = types.size();

        // Refresh the needed weather data
        for (BSWeatherType type : types)
        {
            switch (type)
            {
            // Each case fires its will-update notification before it starts the request. Listeners
            // therefore hear "will" before "did", even when a callback returns synchronously.
            case DAILY_FORECAST:
                notifyWillUpdateDailyForecast();
                // Only the daily forecast request takes the country and state, which are read from
                // the superclass when the request starts.
                weather.refreshDailyForecast(this.getCountry(), this.getState(), bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        notifyDidUpdateDailyForecast();
                        // Counts every finished request regardless of type. With types =
                        // [DAILY_FORECAST, ALERTS], the second callback to finish makes
                        // the count 2 of 2 and ends the refresh.
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            // Clearing the flag here, and not after the loop, keeps it true until
                            // the last request of this run has returned.
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            case HOURLY_FORECAST:
                notifyWillUpdateHourlyForecast();
                weather.refreshHourlyForecast(bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        notifyDidUpdateHourlyForecast();
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            case SUN_EVENTS:
                notifyWillUpdateSunEvents();
                weather.refreshSunPositions(bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        notifyDidUpdateSunEvents();
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            case CURRENT_CONDITIONS:
                notifyWillUpdateCurrentConditions();
                weather.refreshCurrentWeather(bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        // The did-update for current conditions fires only if the model holds a
                        // condition after the request. The callback still counts toward the total
                        // either way, so a failed fetch cannot stop completion from being called.
                        if (weather.getCondition() != null) {
                            notifyDidUpdateCurrentConditions();
                        }
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            case TODAYS_FORECAST:
                notifyWillUpdateTodaysForecast();
                weather.refreshTodaysForecast(bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        notifyDidUpdateTodaysForecast();
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            case MOON_PHASE:
                notifyWillUpdateMoonPhase();
                weather.refreshMoonPhase(bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        notifyDidUpdateMoonPhase();
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            case ALERTS:
                notifyWillUpdateAlerts();
                weather.refreshAlerts(bypassCache, new BSWeatherModel.RequestCallback() {
                    @Override
                    public void onComplete(Throwable error) {
                        notifyDidUpdateAlerts();
                        finished[0]++;
                        if (finished[0] == refreshTotal){
                            refreshingWeather = false;
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    }
                });
                break;
            }
        }
    }

    public void forceRefreshData()
    {
        // Takes the application context from ApplicationContextManager. When that context is null,
        // neither the location nor the weather is refreshed.
        Context appContext = ApplicationContextManager.getInstance().getAppContext();
        if (appContext != null)
        {
            forceRefreshData(appContext);
        }
    }

    @Override
    public void forceRefreshData(Context context)
    {
        // Runs the superclass refresh first, then requests all seven weather types with
        // bypassCache set to true and no completion handler.
        super.forceRefreshData(context);
        refreshWeatherData(true);
    }

    @Override
    public void updateWithData(JSONObject data)
    {
        // super.updateWithData runs first, so the getLatitude and getLongitude calls below see
        // whatever it stored.
        super.updateWithData(data);
        String locJsonString = null;
        try {
            // location_value holds a JSON object encoded as a string, so it is read as a string
            // and parsed separately. A missing key or invalid JSON leaves the variable null and
            // skips the weather update; the exception is only printed.
            locJsonString = data.getString("location_value");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject locJson = null;
        if (locJsonString != null) {
            try {
                locJson = new JSONObject(locJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If location_value has coordinates then update the weather model
        if (locJson != null) {
            JSONArray coordinateArray = null;
            try {
                coordinateArray = locJson.getJSONArray("coordinates");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the presence of the coordinates array is checked. The weather model gets its
            // coordinate from the superclass getters, not from the array's elements.
            if (coordinateArray != null)
            {
                // Update to weather model as well...
                weather.setCoordinate(getLatitude(), getLongitude());
            }
        }
    }

    public void addWeatherListener(BSWeatherLocationModelListener listener)
    {
        // Recreates the list if it is null. This class only ever assigns it a new ArrayList.
        if (weatherListeners == null)
        {
            weatherListeners = new ArrayList<BSWeatherLocationModelListener>();
        }
        // contains compares with equals, so registering the same listener twice keeps one entry,
        // and that listener is notified once per event.
        if (!weatherListeners.contains(listener))
        {
            weatherListeners.add(listener);
        }
    }

    public void removeWeatherListener(BSWeatherLocationModelListener listener)
    {
        if (weatherListeners != null)
        {
            // Removes the first equal entry. A listener that was never registered is ignored.
            weatherListeners.remove(listener);
        }
    }

    private void notifyWillUpdateDailyForecast()
    {
        // Copies the list first, so a listener that adds or removes listeners inside its callback
        // does not change the list being iterated. Such changes apply from the next notification.
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.willUpdateDailyForecast();
        }
    }

    private void notifyWillUpdateHourlyForecast()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.willUpdateHourlyForecast();
        }
    }

    private void notifyWillUpdateSunEvents()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.willUpdateSunEvents();
        }
    }

    private void notifyWillUpdateCurrentConditions()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.willUpdateCurrentConditions();
        }
    }

    private void notifyWillUpdateTodaysForecast()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            // The listener hooks are named TodayForecast and MoonPhases, while the notify methods
            // use TodaysForecast and MoonPhase.
            listener.willUpdateTodayForecast();
        }
    }

    private void notifyWillUpdateMoonPhase()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.willUpdateMoonPhases();
        }
    }

    private void notifyWillUpdateAlerts()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.willUpdateAlerts();
        }
    }

    /**
     * Did-update notifications copy the list when the callback runs, so a listener added after a
     * refresh started still receives the did-update.
     */
    private void notifyDidUpdateDailyForecast()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateDailyForecast();
        }
    }

    private void notifyDidUpdateHourlyForecast()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateHourlyForecast();
        }
    }

    private void notifyDidUpdateSunEvents()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateSunEvents();
        }
    }

    private void notifyDidUpdateCurrentConditions()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateCurrentConditions();
        }
    }

    private void notifyDidUpdateTodaysForecast()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateTodayForecast();
        }
    }

    private void notifyDidUpdateMoonPhase()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateMoonPhases();
        }
    }

    private void notifyDidUpdateAlerts()
    {
        List<BSWeatherLocationModelListener> clonedListeners = new ArrayList<BSWeatherLocationModelListener>(weatherListeners);
        for (BSWeatherLocationModelListener listener : clonedListeners)
        {
            listener.didUpdateAlerts();
        }
    }
}
