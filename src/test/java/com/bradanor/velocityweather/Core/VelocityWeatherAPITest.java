/*
 * Runs the SDK's requests against a WeatherApiServer that serves files from stubs/data/weather;
 * setUp restarts it before every test with the key pair the SDK is given. fetch turns the callback
 * API into a blocking call: it completes a CompletableFuture from onResponse or onError and waits
 * up to 20 seconds. The geocoder test pumps the Robolectric main looper itself, because its
 * callback is expected on the main thread. The tests cover alerts, daily and hourly point
 * forecasts, reverse geocoding and a paged lightning report.
 */
package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecastArray;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Models.Observation.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Geocoder;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.servers.WeatherApiServer;

/**
 * The calls that the weather SDK makes, through the API client against the replacement server, and the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelocityWeatherAPITest {

    private static final LatLng NEW_YORK = new LatLng(40.7128, -74.0060);
    /**
     * The point whose alert codes the test expects to be exactly SV.W and FF.A.
     */
    private static final LatLng CHICAGO = new LatLng(41.95, -87.70);

    @Before
    public void startServer() throws Exception {
        // The SDK is handed the same key and secret just below.
        WeatherApiServer.start(new File("stubs/data/weather"), "test-key", "test-secret");
        SDKConfiguration.setSharedAccessKeyAndSecret("test-key", "test-secret");
        // The hosts that the SDK sets at its start.
        SDKConfiguration.setAPIHosts(Arrays.asList("https://adn.velocityweather.com/v1/",
                "https://adn1.velocityweather.com/v1/", "https://adn2.velocityweather.com/v1/"));
        // Set in every test because measurementSystem is static and other tests change it.
        SDKConfiguration.measurementSystem = SDKConfiguration.Measurement.Metric;
    }

    /**
     * Blocks the test thread until the request calls back. An onError makes get throw
     * ExecutionException wrapping the error, and no callback within 20 s throws TimeoutException.
     */
    private static <T extends APIModel> T fetch(TextProductRequest<T> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        request.executeAsync(new APICallback<T>() {
            @Override
            public void onResponse(T response) {
                result.complete(response);
            }

            @Override
            public void onError(Error error) {
                result.completeExceptionally(error);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void nwsAlertsOfThePointAndNoneElsewhere() throws Exception {
        AlertArray chicago = fetch(VelocityWeatherAPI.nwsAlerts().getAlerts(CHICAGO));
        // A set, so the check below compares distinct codes, not their count or order.
        Set<String> codes = new HashSet<>();
        for (Alert alert : chicago) {
            codes.add(alert.code);
            // Every alert of the point must carry an end time.
            assertNotNull(alert.validEnd);
        }
        assertEquals(new HashSet<>(Arrays.asList("SV.W", "FF.A")), codes);

        // An empty "data" array is an empty list, not an error.
        assertTrue(fetch(VelocityWeatherAPI.nwsAlerts().getAlerts(new LatLng(47.6, -122.3))).isEmpty());
    }

    @Test
    public void basicForecastOfOneDay() throws Exception {
        DailyForecast day = fetch(VelocityWeatherAPI.pointForecast().getPointForecastBasic(NEW_YORK, new Date()));
        // Source values keep this check independent of unit conversion.
        assertTrue(day.temperatureMax.getSourceValue() > day.temperatureMin.getSourceValue());
        // The day's maximum and minimum must equal the daytime and nighttime temperatures,
        // compared with DataValue's equals.
        assertEquals(day.temperatureMax, day.daytimeForecast.temperature);
        assertEquals(day.temperatureMin, day.nighttimeForecast.temperature);
        // Each half-day period spans 12 × 3,600,000 ms = 12 hours.
        assertEquals(12 * 3600000L, day.daytimeForecast.validEnd.getTime() - day.daytimeForecast.validBegin.getTime());
        assertNotNull(day.daytimeForecast.weatherCodeValue);
        assertNotNull(day.daytimeForecast.precipitationProbability);
    }

    @Test
    public void hourlyForecastFollowsTheDay() throws Exception {
        Date start = new Date();
        HourlyForecastArray hours = fetch(VelocityWeatherAPI.pointForecast().getPointForecastHourly(NEW_YORK, start, 24));
        assertEquals(24, hours.size());
        Set<Boolean> daylight = new HashSet<>();
        for (int i = 0; i < hours.size(); i++) {
            HourlyForecast hour = hours.get(i);
            // Integer division by 3,600,000 gives whole epoch hours, so entry i must begin i hours
            // after the start's hour. For example, a start at 10:37 puts entry 3 somewhere in
            // 13:00–13:59.
            assertEquals(start.getTime() / 3600000 + i, hour.validBegin.getTime() / 3600000);
            assertTrue(hour.temperature.getSourceValue() > -5 && hour.temperature.getSourceValue() < 30);
            daylight.add(hour.daylight);
        }
        // Twenty-four hours must include both daylight and darkness, so the set holds both true
        // and false.
        assertEquals(2, daylight.size());
    }

    @Test
    public void reverseGeocodingDeliversOnTheMainThread() {
        // One-element arrays let the anonymous callback store results that the test reads
        // afterwards.
        PlacemarkArray[] found = new PlacemarkArray[1];
        Thread[] thread = new Thread[1];
        Geocoder.reverseGeocodeCoordinate(new LatLng(40.74, -74.17), new Geocoder.OnGeocodeCompletionCallback() {
            @Override
            public void onComplete(PlacemarkArray placemarks) {
                found[0] = placemarks;
                thread[0] = Thread.currentThread();
            }

            @Override
            public void onDataNotAvailable() {
                // Records the thread even when no data arrived, which ends the wait early;
                // found[0] then stays null.
                thread[0] = Thread.currentThread();
            }
        });
        // Polls for up to 20 s. Each pass runs the queued main-looper tasks so that a callback
        // posted there is delivered, and yield gives the request's own thread time to run.
        long end = System.currentTimeMillis() + 20000;
        while (thread[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Fails if the callback ran on another thread or never ran, since thread[0] is then null.
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);
        Placemark newark = found[0].get(0);
        assertEquals("Newark", newark.city);
        // state is an object, and its short name holds the postal abbreviation.
        assertEquals("NJ", newark.state.getShortName());
        assertEquals("Newark, NJ, US", newark.fullName);
    }

    @Test
    public void pagedReportIsMergedFromAllPages() throws Exception {
        Date end = new Date();
        // A one-hour window that ends now.
        Date start = new Date(end.getTime() - 3600000);
        LightningStrikeArray strikes = fetch(VelocityWeatherAPI.observation()
                .getLightningStrikes(new LatLng(50, -130), new LatLng(20, -60), start, end));
        // Three storm cells, twelve strikes a minute: several pages of a hundred.
        assertTrue(strikes.size() > 600);
        Set<String> distinct = new HashSet<>();
        for (LightningStrike strike : strikes) {
            // Each strike must fall inside the window, endpoints included.
            assertFalse(strike.date.before(start) || strike.date.after(end));
            // Position plus millisecond time identifies a strike, so a page merged twice would
            // show up as duplicates.
            distinct.add(strike.coordinate + "@" + strike.date.getTime());
        }
        // Equal sizes mean no strike appears twice across the merged pages.
        assertEquals(strikes.size(), distinct.size());
    }
}
