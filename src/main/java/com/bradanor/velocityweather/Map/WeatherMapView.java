package com.bradanor.velocityweather.Map;

/**
 * Hands out a {@link WeatherMap} once its map is ready.
 */
public interface WeatherMapView {
    interface OnWeatherMapReadyCallback {
        void onWeatherMapLoaded(WeatherMap weatherMap);

        void onWeatherMapFailedLoading(Error error);
    }
}
