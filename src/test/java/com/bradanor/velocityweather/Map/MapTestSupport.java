package com.bradanor.velocityweather.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradanor.velocityweather.Core.SDKConfiguration;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.servers.WeatherApiServer;

/**
 * Test helpers: the weather API replacement server, waiting on the main looper, and taps on a view.
 */
public final class MapTestSupport {
    private MapTestSupport() {
    }

    public static void startWeatherServer() throws Exception {
        WeatherApiServer.start(new File("stubs/data/weather"), "test-key", "test-secret");
        SDKConfiguration.setSharedAccessKeyAndSecret("test-key", "test-secret");
        SDKConfiguration.setAPIHosts(Arrays.asList("https://adn.velocityweather.com/v1/",
                "https://adn1.velocityweather.com/v1/", "https://adn2.velocityweather.com/v1/"));
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap at a pixel of the view, as the user's finger gives it. */
    public static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
