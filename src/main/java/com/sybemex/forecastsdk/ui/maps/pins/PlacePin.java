package com.sybemex.forecastsdk.ui.maps.pins;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is essentially a wrapper around a BSLocationModel, and is used to track data we aren't already
 * tracking elsewhere (like if the infoWindow is showing) and display it.
 */
public class PlacePin
{

    public enum PinStyle
    {
        STANDARD,
        DEVICE_LOC,
        TEMPORARY
    }

    //the BSLocationModel of the pin
    public BSLocationModel loc;

    //marker that is being used for the pin
    public Marker marker;

    //whether we still have this location present
    public boolean stillPresent;

    //true if the info window is being shown
    public boolean infoWindowShown = false;

    // if the model is currently selected
    public boolean selected = false;

    //true if the animating marker for the pin is flashing
    private boolean isFlashing = false;

    //the style of the pin
    public PinStyle style;

    //the listener this pin adds to its model, removed by release() when the pin leaves the map
    private BSWeatherLocationModelListener weatherListener;

    /**
     * The constructor starts a refresh and adds a weather listener on the model, which release()
     * removes.
     */
    public PlacePin(BSLocationModel loc)
    {
        //hang onto the model
        this.loc = loc;

        //save time by only getting basic values
        List<BSWeatherType> types = new ArrayList<>();
        types.add(BSWeatherType.CURRENT_CONDITIONS);
        types.add(BSWeatherType.ALERTS);

        // The refresh starts before the listener below is added, so an update that arrives in
        // between produces no callback from this pin.
        this.loc.refreshWeatherData(types, false);

        //add listeners for when current conditions change so we can update text in the info window
        loc.addWeatherListener(weatherListener = new BSWeatherLocationModelListener()
        {

            @Override
            public void didUpdateCurrentConditions()
            {
                // The callback may come off the main thread, and the marker must be touched on the
                // main looper, so the work is posted there.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Calling showInfoWindow again on an open window redraws it with the new
                        // conditions. The infoWindowShown flag keeps the callback from opening a
                        // window the user has closed.
                        if (infoWindowShown)
                        {
                            // marker is only assigned outside this class; if an update arrives
                            // while the info window is flagged as shown but no marker is set, this
                            // throws.
                            marker.showInfoWindow();
                        }
                    }
                });
            }

            @Override
            public void willUpdateCurrentConditions()
            {

            }

            @Override
            public void willUpdateDailyForecast()
            {

            }

            @Override
            public void didUpdateDailyForecast()
            {

            }

            @Override
            public void willUpdateTodayForecast()
            {

            }

            @Override
            public void didUpdateTodayForecast()
            {

            }

            @Override
            public void willUpdateHourlyForecast()
            {

            }

            @Override
            public void didUpdateHourlyForecast()
            {

            }

            @Override
            public void willUpdateAlerts()
            {

            }

            @Override
            public void didUpdateAlerts()
            {

            }

            @Override
            public void willUpdateSunEvents()
            {

            }

            @Override
            public void didUpdateSunEvents()
            {

            }

            @Override
            public void willUpdateMoonPhases()
            {

            }

            @Override
            public void didUpdateMoonPhases()
            {

            }
        });
    }

    /** Stops this pin's updates from its model, once the pin has left the map. */
    public void release()
    {
        loc.removeWeatherListener(weatherListener);
    }

    /**
     * @return whether this pin has the temporary style or not
     */
    public boolean isTemporary()
    {
        // Style is null until it is assigned, and a null style counts as not temporary.
        return style == PinStyle.TEMPORARY;
    }

    /**Start flashing the animating marker used by the pin*/
    public void flashMarker()
    {
        // This guard stops a second animator from being stacked on a marker that is already
        // flashing.
        if (isFlashing)
        {
            return;
        }

        ValueAnimator.AnimatorUpdateListener update = new ValueAnimator
            .AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator pAnimation)
            {
                marker.setAlpha((float) pAnimation.getAnimatedValue());
                // isFlashing only becomes true on the first frame, not when start is called, so
                // two calls made before any frame runs both start an animator.
                isFlashing = true;
            }
        };

        AnimatorListenerAdapter finish = new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Opacity is put back to 1 at the end so the marker never stays faded at whatever
                // value the last frame left.
                marker.setAlpha(1);
                isFlashing = false;
            }
        };

        ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
        anim.setDuration(250);
        // A repeat count of 3 gives four runs in total. At 250 ms each, with the default restart
        // mode, the marker fades from 1 to 0 four times over about one second.
        anim.setRepeatCount(3);
        anim.addUpdateListener(update);
        anim.addListener(finish);
        anim.start();
    }
}
