/*
 * Keeps a cache of weather data for one coordinate: hourly and daily forecasts, today's forecast,
 * current conditions from METAR, sun events, moon phase and alerts. Each piece is refreshed by an
 * asynchronous VelocityWeather API request. Every refresh method follows one pattern: return at
 * once if the last successful update is younger than its interval and no refresh is forced, or if
 * a request of that kind is already running. Otherwise it sets a fetching flag and starts the
 * request; the handler clears the flag, stores the result, stamps the time and calls the caller's
 * RequestCallback. Callers read results through the getters after the callback runs, and daily
 * results are sorted and then checked for duplicate days, which are only logged.
 */
package com.sybemex.forecastsdk.models;

import com.bradanor.velocityweather.Core.Methods.METARHelper;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecastArray;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Each kind of data has its own result field, fetching flag and last-update time, and these three
 * change together only inside that kind's refresh method and its response handlers.
 */
class BSWeatherModel implements Serializable{
    /**
     * Alerts count as fresh for 60 seconds, as measured by secondsBetween.
     */
    private static final long alertRefreshTime = 60;
    /**
     * Every other kind counts as fresh for 1200 seconds, that is 20 minutes, so a call made 1199
     * seconds after the last update sends no request.
     */
    private static final long refreshTime = 20 * 60;
    private static final String TAG = "BSForecastSDK:Weather";
    /**
     * The three lists are created once and then cleared and refilled in place, so a reference
     * returned by a getter keeps showing the current contents.
     */
    private List<DailyForecast> dailyForecasts = new ArrayList<>();
    private List<HourlyForecast> hourlyForecasts = new ArrayList<>();
    private List<Alert> alerts = new ArrayList<>();
    private LatLng coordinate;
    private SunEvents sun;
    private DailyForecast todayForecast;
    private Condition condition;
    /**
     * Formats a date as year, month and day digits in the default time zone; sameDayString
     * compares two dates by this text.
     */
    private static SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

    /**
     * In-flight flags, true from the start of a request until its response or error handler runs;
     * as Boolean objects they are unboxed in each check.
     */
    private Boolean fetchingDaily = false;
    private Boolean fetchingHourly = false;
    private Boolean fetchingSun = false;
    private Boolean fetchingCurrent = false;
    private Boolean fetchingForecast = false;
    private Boolean fetchingMoon = false;
    private Boolean fetchingAlerts = false;
    private MoonPhase moon;

    /**
     * Time of the last successful response for each kind; null until the first one, so the first
     * refresh of each kind always sends a request.
     */
    private Date lastHourlyUpdate;
    private Date lastDailyUpdate;
    private Date lastSunUpdate;
    private Date lastCurrentUpdate;
    private Date lastMoonUpdate;
    private Date lastAlertsUpdate;
    private Date lastForecastUpdate;

    private final String requestDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Invoked once per refresh call: with null when data is still fresh, already loading or just
     * stored, or with the request's error.
     */
    public interface RequestCallback {
        void onComplete(Throwable error);
    }

    public BSWeatherModel(double latitude, double longitude) {
        this.coordinate = new LatLng(latitude, longitude);
    }

    /**
     * Only the coordinate changes; cached results and update times stay, so data for the old point
     * is served until its interval passes or a refresh is forced.
     */
    void setCoordinate(double latitude, double longitude) {
        this.coordinate = new LatLng(latitude, longitude);
    }

    BSWeatherModel(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Returns the internal list itself, which each refresh clears and refills.
     */
    List<DailyForecast> getDailyForecasts() {
        return this.dailyForecasts;
    }

    List<HourlyForecast> getHourlyForecasts() {
        return this.hourlyForecasts;
    }

    List<Alert> getAlerts() {
        return this.alerts;
    }

    /**
     * Null until the first sun events response arrives.
     */
    SunEvents getSunEvents() {
        return this.sun;
    }

    /**
     * Null before the first response, and again after a METAR response that was null.
     */
    Condition getCondition() {
        return this.condition;
    }

    DailyForecast getTodayForecast() {
        return this.todayForecast;
    }

    MoonPhase getMoonPhase() {
        return this.moon;
    }

    /**
     * Starts from the current time and passes 26 hours to the full overload.
     */
    void refreshHourlyForecast(Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        Date tommorow = new Date(now.getTime());
        refreshHourlyForecast(26, tommorow, forceRefresh, callback);
    }

    /**
     * The freshness check runs first, then the in-flight check; forceRefresh is unboxed only once
     * a previous update exists, so from then on it must not be null.
     */
    void refreshHourlyForecast(int hours, Date StartTime, Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        if (this.lastHourlyUpdate != null && !forceRefresh &&  secondsBetween(lastHourlyUpdate, now) < refreshTime) {
            callback.onComplete(null);
            return;
        }

        // A concurrent call completes at once without waiting, so its callback can run before the
        // in-flight data is stored.
        if (fetchingHourly) {
            callback.onComplete(null);
            return;
        }

        fetchingHourly = true;

        //need to update our hourly forecast
        Date date = new Date();
        // The request starts 3,600,000 ms from now, and the call below asks for 27 hourly entries
        // from that time.
        date.setTime(System.currentTimeMillis() + 3600 * 1000); //add 1 hour to the request date



        VelocityWeatherAPI.pointForecast().getPointForecastHourly(this.coordinate, date, 27).executeAsync(new UIThreadAPICallback<HourlyForecastArray>() {
            @Override
            public void onError(Error error) {
                fetchingHourly = false;
                callback.onComplete(error);
            }

            @Override
            public void onResponse(HourlyForecastArray result) {
                fetchingHourly = false;
                // The old hours are replaced only on success, so after an error the previous list
                // stays available.
                hourlyForecasts.clear();
                hourlyForecasts.addAll(result);
                lastHourlyUpdate = new Date();

                // Sorts by validBegin ascending; an entry without validBegin compares equal to
                // every other entry.
                Collections.sort(hourlyForecasts, new Comparator<HourlyForecast>() {
                    public int compare(HourlyForecast hourlyForecast1, HourlyForecast hourlyForecast2) {
                        if (hourlyForecast1.validBegin != null && hourlyForecast2.validBegin != null) {
                            return hourlyForecast1.validBegin.compareTo(hourlyForecast2.validBegin);
                        }

                        return 0;
                    }
                });

                //we have hourly Forecasts.
                callback.onComplete(null);
            }
        });
    }

    /**
     * Eight days with no country or state, which always takes the global branch below.
     */
    void refreshDailyForecast(Boolean forceRefresh, final RequestCallback callback) {
        refreshDailyForecast(8, null, null, forceRefresh, callback);
    }

    void refreshDailyForecast(String country, String state, Boolean forceRefresh, final RequestCallback callback) {
        refreshDailyForecast(8, country, state, forceRefresh, callback);
    }

    /**
     * Same freshness and in-flight checks as the hourly refresh, with the 20-minute interval.
     */
    void refreshDailyForecast(int days, String country, String state, Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        if (this.lastDailyUpdate!= null && !forceRefresh && secondsBetween(this.lastDailyUpdate, now) < refreshTime) {
            callback.onComplete(null);
            return;
        }

        if (fetchingDaily) {
            callback.onComplete(null);
            return;
        }

        fetchingDaily = true;

        // Unlike the hourly list, the list and its timestamp are cleared before the request, so
        // the list is empty while loading and after an error, and the next call fetches again even
        // without forceRefresh.
        dailyForecasts.clear();
        lastDailyUpdate = null;

        Date date = new Date();
        // Locale tag that picks the unit system of the response: metric unless the shared
        // BaronForecast units setting is Standard.
        String units = "en-US-u-ms-metric";

        if (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Standard) {
            units = "en-US-u-ms-ussystem";
        }

        // Only a country of US or United States, in any case, with a state that is present and not
        // Alaska or Hawaii takes the UDFD branch. For example, US with Ohio goes there, while US
        // with Hawaii, US with a null state, or any other country uses the global point forecast.
        if (country == null || (!country.equalsIgnoreCase("US") && !country.equalsIgnoreCase("United States")) || state == null || state.equalsIgnoreCase("ALASKA") || state.equalsIgnoreCase("HAWAII")) {
            //we are outside the US so do a global forecast
            VelocityWeatherAPI.pointForecast().getPointForecastBasic(this.coordinate, date, days, units).executeAsync(new UIThreadAPICallback<DailyForecastArray>() {
                @Override
                public void onResponse(DailyForecastArray result) {
                    fetchingDaily = false;
                    // Added to a list that was already emptied before the request.
                    dailyForecasts.addAll(result);

                    lastDailyUpdate = new Date();
                    // Orders days by their daytime validBegin; a day missing its daytime part or
                    // its begin compares equal to all others.
                    Collections.sort(dailyForecasts, new Comparator<DailyForecast>() {
                        public int compare(DailyForecast DailyForecast1, DailyForecast DailyForecast2) {
                            if (DailyForecast1.daytimeForecast != null && DailyForecast1.daytimeForecast.validBegin != null && DailyForecast2.daytimeForecast != null && DailyForecast2.daytimeForecast.validBegin != null) {
                                return DailyForecast1.daytimeForecast.validBegin.compareTo(DailyForecast2.daytimeForecast.validBegin);
                            }

                            return 0;
                        }

                    });

                    // Runs after sorting and before the callback, so any duplicate warnings are
                    // logged before the caller reads the list.
                    evaluateDailyForecasts();

                    //we have Daily Forecasts.
                    callback.onComplete(null);
                }

                @Override
                public void onError(Error error) {
                    fetchingDaily = false;
                    callback.onComplete(error);
                }

            });
        } else {
            // Handled the same way as the global branch; only the endpoint differs.
            VelocityWeatherAPI.pointForecast().getUDFDBasic(this.coordinate, date, days, units).executeAsync(new UIThreadAPICallback<DailyForecastArray>() {
                @Override
                public void onResponse(DailyForecastArray result) {
                    fetchingDaily = false;
                    dailyForecasts.addAll(result);

                    lastDailyUpdate = new Date();

                    Collections.sort(dailyForecasts, new Comparator<DailyForecast>() {
                        public int compare(DailyForecast DailyForecast1, DailyForecast DailyForecast2) {
                            if (DailyForecast1.daytimeForecast != null && DailyForecast1.daytimeForecast.validBegin != null && DailyForecast2.daytimeForecast != null && DailyForecast2.daytimeForecast.validBegin != null) {
                                return DailyForecast1.daytimeForecast.validBegin.compareTo(DailyForecast2.daytimeForecast.validBegin);
                            }

                            return 0;
                        }
                    });

                    evaluateDailyForecasts();

                    //we have Daily Forecasts.
                    callback.onComplete(null);
                }

                @Override
                public void onError(Error error) {
                    fetchingDaily = false;
                    callback.onComplete(error);
                }

            });
        }
    }

    //sunevents
    void refreshSunPositions(Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        if (this.lastSunUpdate != null && !forceRefresh && secondsBetween(this.lastSunUpdate, now) < refreshTime) {
            callback.onComplete(null);
            return;
        }

        if (fetchingSun) {
            callback.onComplete(null);
            return;
        }

        fetchingSun = true;

        //need to fetch sunevents
        Date date = new Date();
        // Sun events are requested for the current date at the stored coordinate.
        VelocityWeatherAPI.astronomy().getSunEvents(date, this.coordinate).executeAsync(new UIThreadAPICallback<SunEvents>() {
            @Override
            public void onError(Error error) {
                //we have a error fetching sunrise data
                fetchingSun = false;
                callback.onComplete(error);
            }

            @Override
            public void onResponse(SunEvents result) {
                //we have sunset times
                fetchingSun = false;
                // Replaces the previous result; after an error the old value and its timestamp are
                // kept.
                sun = result;
                lastSunUpdate = new Date();
                callback.onComplete(null);
            }
        });

    }

    void refreshCurrentWeather(Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        if (this.lastCurrentUpdate != null && !forceRefresh && secondsBetween(this.lastCurrentUpdate, now) < refreshTime) {
            callback.onComplete(null);
            return;
        }

        if (fetchingCurrent) {
            callback.onComplete(null);
            return;
        }

        fetchingCurrent = true;

        //need to fetch Current Forecast
        Logger.dLog(TAG, "Updating Current Weather.... for (" + this.coordinate.toString() + ")", null);

        // Passed to the METAR lookup as its timeout in seconds.
        int timeoutSeconds = 90;
        METARHelper.getMETAR(this.coordinate, timeoutSeconds).executeAsync(new UIThreadAPICallback<Condition>() {
            @Override
            public void onError(Error error) {
                //we have a error fetching Current data
                fetchingCurrent = false;
                callback.onComplete(error);
                Logger.eLog(TAG, "Updated Current Weather, received error: " + error.getLocalizedMessage(), null );

            }

            @Override
            public void onResponse(Condition response) {
                fetchingCurrent = false;
                if (response == null) {
                    Logger.eLog(TAG, "Updated Current Weather, received null result: ", null );
                }
                // A null response is still stored and stamped, so condition becomes null and
                // counts as fresh for the next 20 minutes while the callback reports no error.
                condition = response;
                lastCurrentUpdate = new Date();
                callback.onComplete(null);
                Logger.dLog(TAG, "Updated Current Weather, Success ", null );
            }
        });
    }

    void refreshTodaysForecast(Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        if (this.lastForecastUpdate != null && !forceRefresh && secondsBetween(this.lastForecastUpdate, now) < refreshTime) {
            callback.onComplete(null);
            return;
        }

        if (fetchingForecast) {
            callback.onComplete(null);
            return;
        }

        fetchingForecast = true;

        //need to fetch TodaysForecast
        Date date = new Date();
        // This overload returns a single DailyForecast for today, kept apart from the daily list.
        VelocityWeatherAPI.pointForecast().getPointForecastBasic(this.coordinate, date).executeAsync(new UIThreadAPICallback<DailyForecast>() {
            @Override
            public void onError(Error error) {
                //we have a error fetching TodaysForecast data
                fetchingForecast = false;
                callback.onComplete(error);
            }

            @Override
            public void onResponse(DailyForecast response) {
                //we have daytime and nightime
                fetchingForecast = false;
                // Replaces the earlier value; after an error the old value and timestamp remain.
                todayForecast = response;
                lastForecastUpdate = new Date();
                callback.onComplete(null);
            }
        });
    }

    void refreshMoonPhase(Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        if (this.lastMoonUpdate != null && !forceRefresh && secondsBetween(this.lastMoonUpdate, now) < refreshTime) {
            callback.onComplete(null);
            return;
        }

        if (fetchingMoon) {
            callback.onComplete(null);
            return;
        }

        fetchingMoon = true;

        //need to fetch MoonPhase
        Date date = new Date();
        // The moon phase is requested by date only; the coordinate is not part of this request.
        VelocityWeatherAPI.astronomy().getMoonPhase(date).executeAsync(new UIThreadAPICallback<MoonPhase>() {
            @Override
            public void onError(Error error) {
                //we have a error fetching moon data
                fetchingMoon = false;
                callback.onComplete(error);
            }

            @Override
            public void onResponse(MoonPhase result) {
                //we have moon phase
                fetchingMoon = false;
                // Stored without a null check, so a null result would also be stamped as fresh.
                moon = result;
                lastMoonUpdate = new Date();
                callback.onComplete(null);
            }
        });
    }

    void refreshAlerts(Boolean forceRefresh, final RequestCallback callback) {
        Date now = new Date();
        // Uses the 60-second alert interval instead of the 20-minute one.
        if (this.lastAlertsUpdate != null && !forceRefresh && secondsBetween(this.lastAlertsUpdate, now) < alertRefreshTime) {
            callback.onComplete(null);
            return;
        }

        if (fetchingAlerts) {
            callback.onComplete(null);
            return;
        }

        // The alert list is cleared right after this, before the request is sent, so it is empty
        // while loading and stays empty after an error.
        fetchingAlerts = true;

        //Clear previous alerts
        alerts.clear();

        //need to fetch alerts
        VelocityWeatherAPI.nwsAlerts().getAlerts(this.coordinate).executeAsync(new UIThreadAPICallback<AlertArray>() {
            @Override
            public void onError(Error error) {
                //we have a error fetching alert data
                fetchingAlerts = false;
                callback.onComplete(error);
            }

            @Override
            public void onResponse(AlertArray response) {
                //we have alerts
                fetchingAlerts = false;
                //add all the alerts, this should add 0 alerts if none were returned
                alerts.addAll(response);
                // Set only on success; the list was emptied before the request, so it now holds
                // just this response's alerts.
                lastAlertsUpdate = new Date();
                callback.onComplete(null);
            }
        });

    }

    /* Utility functions */
    private long secondsBetween(Date first, Date second) {
        // The absolute difference makes argument order irrelevant, and integer division truncates:
        // for example, 1,199,999 ms gives 1199 seconds.
        long difference =  Math.abs(second.getTime() - first.getTime());
        return difference / 1000;
    }

    /* Daily forecast consistency checks; duplicates are only logged */
    private void evaluateDailyForecasts() {
        // With no days there is nothing to compare.
        if (dailyForecasts.size() == 0) {
            return;
        }

        // Visits every ordered pair, so each matching pair is logged twice, once as (i, j) and
        // once as (j, i); eight days give 56 pairs.
        for (int i = 0; i < dailyForecasts.size(); i++) {
            DailyForecast daily1 = dailyForecasts.get(i);
            for (int j = 0; j < dailyForecasts.size(); j++) {
                if(i == j)
                {
                    continue;
                }

                DailyForecast daily2 = dailyForecasts.get(j);

                // Pairs lacking a daytime forecast or its begin or end time are skipped.
                if (daily1.daytimeForecast != null && daily2.daytimeForecast != null
                        && daily1.daytimeForecast.validBegin != null && daily2.daytimeForecast.validBegin != null
                        && daily1.daytimeForecast.validEnd != null && daily2.daytimeForecast.validEnd != null) {
                    // Exact instant match of the two daytime begin times.
                    if (daily1.daytimeForecast.validBegin.equals(daily2.daytimeForecast.validBegin)) {
                        Logger.eLog(TAG, "After Daily weather fetch, we have two locations with the same daytimeForecast validBegin", null);
                    }

                    if (daily1.daytimeForecast.validEnd.equals(daily2.daytimeForecast.validEnd)) {
                        Logger.eLog(TAG, "After Daily weather fetch, we have two locations with the same daytimeForecast validEnd", null);
                    }

                    // Calendar comparison in the default time zone: begins at 06:00 and 18:00 on
                    // the same local date match here but not in the equals check above.
                    if (sameDay(daily1.daytimeForecast.validBegin, daily2.daytimeForecast.validBegin)) {
                        Logger.eLog(TAG,"After Daily weather fetch, we have two locations whose validBegin compare same using Calendar.", null);
                    }

                    if (sameDay(daily1.daytimeForecast.validEnd, daily2.daytimeForecast.validEnd)) {
                        Logger.eLog(TAG,"After Daily weather fetch, we have two locations whose validEnd compare same using Calendar.", null);
                    }

                    // The same date test done through the shared yyyyMMdd formatter, also in the
                    // default time zone.
                    if (sameDayString(daily1.daytimeForecast.validBegin, daily2.daytimeForecast.validBegin)) {
                        Logger.eLog(TAG,"After Daily weather fetch, we have two locations whose validBegin compare same using Date Formatted String.", null);
                    }

                    if (sameDayString(daily1.daytimeForecast.validEnd, daily2.daytimeForecast.validEnd)) {
                        Logger.eLog(TAG,"After Daily weather fetch, we have two locations whose validEnd compare same using Date Formatted String.", null);
                    }
                }

            }
        }
    }

    /**
     * True when both dates fall on the same year and day of year in the default time zone; each
     * call builds two fresh Calendar instances.
     */
    private boolean sameDay(Date a, Date b) {
        Calendar calA = Calendar.getInstance();
        Calendar calB = Calendar.getInstance();
        calA.setTime(a);
        calB.setTime(b);
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) && calA.get(Calendar.DAY_OF_YEAR) == calB.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Compares the yyyyMMdd text of both dates, e.g. two times on the same local date both format
     * to the same eight digits.
     */
    private boolean sameDayString(Date a, Date b) {
        return fmt.format(a).equals(fmt.format(b));
    }
}
