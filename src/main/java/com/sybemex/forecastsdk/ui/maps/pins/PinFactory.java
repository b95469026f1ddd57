package com.sybemex.forecastsdk.ui.maps.pins;

import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;
import com.sybemex.forecastsdk.ui.maps.BSMapLocation;
import com.sybemex.forecastsdk.ui.maps.pins.interfaces.PinFactoryInterface;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for making BSMapLocation objects into pins. The implementer has the option
 * of loading the forecast data for the pin or not
 */
public class PinFactory implements PinFactoryInterface
{
    /**
     * Create a new pin at this location.
     *
     * @param title   String title of the pin
     * @param snippet String snippet of the pin
     * @param style   PlacePin.PinStyle style of the pin
     * @param loc     LatLng location of the pin
     * @return PlacePin pin object that was created
     */
    @Override public PlacePin createPlacePin(String title, String snippet, PlacePin.PinStyle style,
        LatLng loc)
    {
        // The title and snippet go into the location model itself, so the pin's info window reads
        // them from the model rather than from the marker.
        BSLocationModel blm =
            new BSLocationModel(loc.latitude, loc.longitude, title, snippet);

        //need simple pin
        return makePlacePin(blm, style, true);
    }

    /**
     * Create a new pin from the BSMapLocation object
     *
     * @param loc            BSMapLocation to draw a pin for
     * @param style          PlacePin.PinStyle
     * @param loadBasicsOnly set true to only load current conditions and alerts
     * @return PlacePin object, or null if the map location has no location model
     */
    @Override
    public PlacePin createPlacePin(BSMapLocation loc, PlacePin.PinStyle style,
        boolean loadBasicsOnly)
    {
        // Only the map location's model is used, and the pin holds that same model, so weather
        // fetched for the pin is shared with anything else holding it.
        BSLocationModel blm = loc.location;
        //something fishy if there is no location
        if (blm == null)
        {
            // A null return is how the caller learns that nothing can be drawn for this location,
            // so callers must check for it before using the pin.
            return null;
        }
        return makePlacePin(blm, style, loadBasicsOnly);
    }

    /**
     * Make a place pin for the specified location model
     *
     * @param loc            location model for the pin
     * @param style          PlacePin.PinStyle
     * @param loadBasicsOnly implementer wants basic forecast data or not
     * @return PlacePin object
     */
    private PlacePin makePlacePin(BSLocationModel loc, PlacePin.PinStyle style,
        boolean loadBasicsOnly)
    {
        // The PlacePin constructor already requests current conditions and alerts, so with
        // loadBasicsOnly true the refresh below asks for those two again.
        PlacePin pin = new PlacePin(loc);
        pin.style = style;

        List<BSWeatherType> types = new ArrayList<>();
        types.add(BSWeatherType.CURRENT_CONDITIONS);
        types.add(BSWeatherType.ALERTS);

        // With loadBasicsOnly false, five more types are added, making seven in all, for pins that
        // need full forecast data.
        if(!loadBasicsOnly)
        {
            types.add(BSWeatherType.DAILY_FORECAST);
            types.add(BSWeatherType.HOURLY_FORECAST);
            types.add(BSWeatherType.SUN_EVENTS);
            types.add(BSWeatherType.TODAYS_FORECAST);
            types.add(BSWeatherType.MOON_PHASE);
        }

        // The second argument is false here, matching the call in the PlacePin constructor.
        pin.loc.refreshWeatherData(types, false);

        return pin;
    }
}
