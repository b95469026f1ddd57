package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.Parsers.Miscellaneous.PlacemarkParser;
import com.bradanor.velocityweather.Core.Parsers.Miscellaneous.UTCOffsetParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The class containing all geocode API methods.
 */
public class APIGeocode extends APIBase
{
    //<editor-fold desc="I. Public Methods">
    //<editor-fold desc="a. API Requests">

    /**
     * Returns the cities and their position for the research in parameter.
     *
     * @param cityName The name of the city to search.
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getCities(String cityName)
    {
        // Only null is rejected. An empty name is still sent.
        Preconditions.checkNotNull(cityName, "name cannon be null");

        APIParameters parameters = new APIParameters();
        parameters.put("name", cityName);
        return new TextProductRequest<>("reports/city/name", parameters, new PlacemarkParser());
    }

    /**
     * Returns the full geocode corresponding the city designation in parameter.
     *
     * @param cityName The name of the city to search.
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getGeocodeByCityName(String cityName)
    {
        Preconditions.checkNotNull(cityName, "name cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("name", cityName);
        // This uses the same "name" key as getCities but a different endpoint, and it returns the
        // same placemark type.
        return new TextProductRequest<>("reports/geocode/city.json", parameters, new PlacemarkParser());
    }

    /**
     * Returns the full geocode corresponding the current Ip address.
     *
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getGeocodeByIpAddress()
    {
        // An empty parameter set is sent. The location is taken from the caller's IP address on
        // the server side, not from anything passed here.
        APIParameters parameters = new APIParameters();
        return new TextProductRequest<>("reports/geocode/ipaddress", parameters, new PlacemarkParser());
    }

    /**
     * Returns the full geocode corresponding the zip code in parameter.
     *
     * @param zipCode The zip code of the city to search.
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getGeocodeByZip(int zipCode)
    {
        APIParameters parameters = new APIParameters();
        // The zip travels as an int, so it is padded back to five digits: the int
        // 1234 is sent as "01234".
        parameters.put("zip", String.format(Locale.US, "%05d", zipCode));
        return new TextProductRequest<>("reports/geocode/zip", parameters, new PlacemarkParser());
    }

    /**
     * Returns the UTC offset corresponding to this UTC datetime in argument.
     *
     * @param coordinate The coordinate of the place to estimate.
     * @param utc        The current UTC date.
     * @return A {@link UTCOffset}
     */
    public TextProductRequest<UTCOffset> getUTCOffset(LatLng coordinate, Date utc)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannon be null");
        Preconditions.checkNotNull(utc, "utc cannon be null");

        APIParameters parameters = new APIParameters();
        // Five decimals with Locale.US, so -86.7816 is sent as "-86.78160". Longitude is put
        // before latitude here.
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // The UTC date is written through the shared GMT formatter.
        parameters.put("utc", getBaronDateFormat(utc));
        return new TextProductRequest<>("reports/utcoffset/datetime", parameters, new UTCOffsetParser());
    }

    /**
     * Returns the geocode corresponding the city designation in parameter.
     *
     * @param cityName    The name of the city to search.
     * @param countryCode The country of this city for filtering.
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getCities(String cityName, String countryCode)
    {
        Preconditions.checkNotNull(cityName, "name cannon be null");
        Preconditions.checkNotNull(countryCode, "countryCode cannon be null");

        APIParameters parameters = new APIParameters();
        parameters.put("name", cityName);
        parameters.put("country_code", countryCode);
        return new TextProductRequest<>("reports/city/name", parameters, new PlacemarkParser());
    }

    /**
     * Returns the nearest cities from the coordinate in parameter.
     *
     * @param coordinate The coordinate to search around.
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getCities(LatLng coordinate)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannon be null");

        APIParameters parameters = new APIParameters();
        // Double.toString keeps full precision and does not depend on the locale.
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));
        return new TextProductRequest<>("reports/city/nearest", parameters, new PlacemarkParser());
    }

    /**
     * Returns the cities inside the polygon formed by the points in parameter.
     *
     * @param points The vertices of the polygon.
     * @return A {@link PlacemarkArray}
     */
    public TextProductRequest<PlacemarkArray> getCities(List<LatLng> points)
    {
        Preconditions.checkNotNull(points, "points cannon be null");
        // An empty list is rejected because the first point is read unconditionally below.
        if (points.isEmpty()) throw new IllegalArgumentException("points cannot be empty");

        // Each vertex is written longitude first, then latitude, with six decimals from "%f". The
        // first vertex has no separator, and each later one is prefixed with '|'. For example,
        // points (35,-86) and (36,-87) give "-86.000000,35.000000|-87.000000,36.000000".
        StringBuilder stringBuilder = new StringBuilder(String.format(Locale.US, "%f,%f", points.get(0).longitude, points.get(0).latitude));
        for (int i = 1; i < points.size(); i++) stringBuilder.append(String.format(Locale.US, "|%f,%f", points.get(i).longitude, points.get(i).latitude));

        APIParameters parameters = new APIParameters();
        try
        {
            // The shape string is URL-encoded here, so '|' and ',' are sent percent-encoded (%7C,
            // %2C).
            parameters.put("shape", URLEncoder.encode(stringBuilder.toString(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // If encoding throws, no "shape" parameter is added, but the request is still built.
            e.printStackTrace();
        }
        return new TextProductRequest<>("reports/city/shape", parameters, new PlacemarkParser());
    }
    //</editor-fold>
    //</editor-fold>
}
