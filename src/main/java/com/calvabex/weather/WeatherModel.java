/*
 * Keeps one WeatherInfo for the process, fresh for three minutes, and notifies
 * java.util.Observable observers when data is ready. getWeatherAsync either re-notifies from the
 * cache after 200 ms or starts a single background download. getWeatherImmediate blocks and
 * fetches when the cache is stale. Observers get no argument and read the result through
 * getWeatherInfo.
 */
package com.calvabex.weather;

import android.os.Handler;
import android.os.Looper;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.Weather;

import java.util.Date;
import java.util.Observable;

public class WeatherModel extends Observable {

    private static WeatherModel weatherModel;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static WeatherModel getInstance() {
        if (weatherModel == null)
            weatherModel = new WeatherModel();
        
        return weatherModel;
    }

    /**
     * 3 * 60 * 1000 = 180000 ms. The checks use <=, so data exactly 180000 ms old still counts as
     * fresh.
     */
    private final int UPDATE_INTERVAL = 3 * 60 * 1000;
    private Weather.WeatherInfo weatherInfo = null;
    private long lastUpdated = 0;

    private boolean isDownloading;

    private WeatherModel() {
        isDownloading = false;
    }

    public Weather.WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public WeatherModel getWeatherAsync(String weatherUrl) {
        final long currentTime = (new Date()).getTime();

        if (lastUpdated != 0 && (currentTime - lastUpdated) <= UPDATE_INTERVAL) {
            // new Handler() binds to the calling thread's Looper, so the caller needs one. Because
            // of the 200 ms delay, observers added right after this call still receive the
            // notification.
            new Handler().postDelayed(() -> {
                setChanged();
                notifyObservers();
            }, 200);
            
            return this;
        }

        // While a download is in flight, further calls start nothing and are notified when that
        // download finishes.
        if (!isDownloading) {
            isDownloading = true;
            startDownloadAsync(weatherUrl);
        }

        return this;
    }

    public Weather.WeatherInfo getWeatherImmediate(String weatherUrl) {
        final long currentTime = (new Date()).getTime();

        if (lastUpdated != 0 && (currentTime - lastUpdated) <= UPDATE_INTERVAL)
            return weatherInfo;

        try {
            // A null result leaves lastUpdated unchanged, so the next call retries.
            weatherInfo = NetworkHelper.getWeather(null,true,weatherUrl);
            if (weatherInfo != null)
                lastUpdated = new Date().getTime();
            
            return weatherInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    private void startDownloadAsync(String weatherUrl) {
        // On the main thread, this method re-enters itself on a new thread. On any other thread it
        // downloads on the current thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(getClass().getName()) {
                public void run() {
                    startDownloadAsync(weatherUrl);
                }
            };
            thread.start();
        } else {
            // background thread
            isDownloading = true;

            try {
                weatherInfo = getWeatherImmediate(weatherUrl);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Observers are notified on this background thread whether or not the fetch
                // succeeded, so getWeatherInfo may return null when they read it.
                isDownloading = false;
                setChanged();
                notifyObservers();
            }
        }
    }
}
