package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.MarineZone.MarineForecastArray;
import com.bradanor.velocityweather.Core.Models.MarineZone.MarineZoneArray;
import com.bradanor.velocityweather.Core.Parsers.MarineZone.MarineForecastParser;
import com.bradanor.velocityweather.Core.Parsers.MarineZone.MarineZoneParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

/**
 * Allows the access to the Marine Zone data.
 */
public class APIMarineZone extends APIBase
{
    //<editor-fold desc="I. Public Methods">
    //<editor-fold desc="a. API Requests">

    /**
     * Returns the current forecasts in the US
     *
     * @return An {@link MarineForecastArray}
     */
    public TextProductRequest<MarineForecastArray> getUSMarineForecasts()
    {
        // No parameters are passed. The path selects all US marine forecasts.
        return new TextProductRequest<>("reports/forecast/marine/us/all", null, new MarineForecastParser());
    }

    /**
     * Returns the current areas in the US
     *
     * @return An {@link MarineZoneArray}
     */
    public TextProductRequest<MarineZoneArray> getUSMarineZones()
    {
        // The path alone selects every US marine zone.
        return new TextProductRequest<>("reports/forecast/marine/us/zones/all", null, new MarineZoneParser());
    }

    /**
     * Returns the current forecasts in the US for the coordinate
     *
     * @return An {@link MarineForecastArray}
     */
    public TextProductRequest<MarineForecastArray> getUSMarineForecasts(LatLng coordinate)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        // Double.toString sends full precision independent of locale, unlike the two-decimal
        // rounding in the astronomy requests.
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));
        return new TextProductRequest<>("reports/forecast/marine/us/point", parameters, new MarineForecastParser());
    }

    /**
     * Returns the current areas in the US for the NWS office
     *
     * @return An {@link MarineZoneArray}
     */
    public TextProductRequest<MarineZoneArray> getUSMarineZones(String officeID)
    {
        Preconditions.checkNotNull(officeID, "nwsOfficeId cannot be null");

        // The office ID is appended as given as the last path segment. Only null is rejected
        // above.
        String request = "reports/forecast/marine/us/zones/id/" + officeID;
        return new TextProductRequest<>(request, null, new MarineZoneParser());
    }
    //</editor-fold>
    //</editor-fold>
}
