/*
 * Base class for weather update listeners. Every hook is an empty protected method, so a subclass
 * overrides only the pairs it needs. BSWeatherLocationModel calls each will-hook before starting a
 * request and the matching did-hook from that request's callback.
 */
package com.sybemex.forecastsdk.models;

public class BSWeatherLocationModelListener
{
    protected void willUpdateDailyForecast() {}
    protected void didUpdateDailyForecast() {}

    protected void willUpdateHourlyForecast() {}
    protected void didUpdateHourlyForecast() {}

    protected void willUpdateSunEvents() {}
    protected void didUpdateSunEvents() {}

    protected void willUpdateCurrentConditions() {}
    protected void didUpdateCurrentConditions() {}

    protected void willUpdateTodayForecast() {}
    protected void didUpdateTodayForecast() {}

    protected void willUpdateMoonPhases() {}
    protected void didUpdateMoonPhases() {}

    protected void willUpdateAlerts() {}
    protected void didUpdateAlerts() {}
}
