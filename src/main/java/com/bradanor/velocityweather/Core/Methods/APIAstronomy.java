package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonEventArray;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.MoonEventParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.MoonPhaseParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.SunEventsParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.SunPositionParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Locale;

public class APIAstronomy extends APIBase
{
    //<editor-fold desc="I. Public Methods">
    //<editor-fold desc="c. API Requests">

    /**
     * Returns the corresponding Moon events for these coordinate on this specific day.
     *
     * @param coordinate The center of the request.
     * @param date       The day of the request.
     * @return A {@link MoonEventArray}.
     */
    public TextProductRequest<MoonEventArray> getMoonEvents(Date date, LatLng coordinate)
    {
        // Both arguments are checked before any parameter is built, so a null fails here rather
        // than inside the formatting below.
        Preconditions.checkNotNull(date, "date cannot be null");
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        // The date goes through the shared formatter in APIBase, so it is sent in GMT as
        // "yyyy-MM-dd'T'HH:mm:ss'Z'".
        parameters.put("date", getBaronDateFormat(date));
        // Locale.US keeps '.' as the decimal separator whatever the device locale is. "%.2f"
        // rounds to two decimals, so 35.678 is sent as "35.68".
        parameters.put("lat", String.format(Locale.US, "%.2f", coordinate.latitude));
        parameters.put("lon", String.format(Locale.US, "%.2f", coordinate.longitude));
        return new TextProductRequest<>("reports/astronomy/moon/events.json", parameters, new MoonEventParser());
    }

    /**
     * Returns the corresponding moon phase for this specific day.
     *
     * @param date The day of the request.
     * @return A {@link MoonPhase}.
     */
    public TextProductRequest<MoonPhase> getMoonPhase(Date date)
    {
        // Only a date is sent. Unlike the other astronomy requests, this one needs no coordinate.
        Preconditions.checkNotNull(date, "date cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("date", getBaronDateFormat(date));
        return new TextProductRequest<>("reports/astronomy/moon/phase.json", parameters, new MoonPhaseParser());
    }

    /**
     * Returns the corresponding Sun events for these coordinate on this specific day.
     *
     * @param coordinate The center of the request.
     * @param date       The day of the request.
     * @return A {@link SunEvents}.
     */
    public TextProductRequest<SunEvents> getSunEvents(Date date, LatLng coordinate)
    {
        Preconditions.checkNotNull(date, "date cannot be null");
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("date", getBaronDateFormat(date));
        // These use the same two-decimal rounding as getMoonEvents, so nearby points within about
        // 0.005 degrees produce identical requests.
        parameters.put("lat", String.format(Locale.US, "%.2f", coordinate.latitude));
        parameters.put("lon", String.format(Locale.US, "%.2f", coordinate.longitude));
        return new TextProductRequest<>("reports/astronomy/sun/events.json", parameters, new SunEventsParser());
    }

    /**
     * Returns the corresponding Sun position for these coordinate on this specific day.
     *
     * @param coordinate The center of the request.
     * @param date       The day of the request.
     * @return A {@link SunPosition}.
     */
    public TextProductRequest<SunPosition> getSunPosition(Date date, LatLng coordinate)
    {
        Preconditions.checkNotNull(date, "date cannot be null");
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("date", getBaronDateFormat(date));
        // Same rounding as the other sun requests. The position is asked for a day and a place and
        // is rounded to two decimals.
        parameters.put("lat", String.format(Locale.US, "%.2f", coordinate.latitude));
        parameters.put("lon", String.format(Locale.US, "%.2f", coordinate.longitude));
        return new TextProductRequest<>("reports/astronomy/sun/position.json", parameters, new SunPositionParser());
    }

    //</editor-fold>
    //</editor-fold>
}
