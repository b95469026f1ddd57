package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Aviation.AirSigMetArray;
import com.bradanor.velocityweather.Core.Models.Aviation.AircraftReportsArray;
import com.bradanor.velocityweather.Core.Models.Aviation.Airport;
import com.bradanor.velocityweather.Core.Models.Aviation.AirportsArray;
import com.bradanor.velocityweather.Core.Models.Aviation.AreaForecastZonesArray;
import com.bradanor.velocityweather.Core.Models.Aviation.AreaForecastsZone;
import com.bradanor.velocityweather.Core.Models.Aviation.NOTAMArray;
import com.bradanor.velocityweather.Core.Models.Aviation.NOTAMStation;
import com.bradanor.velocityweather.Core.Models.Aviation.SIGWXArray;
import com.bradanor.velocityweather.Core.Models.Aviation.TAF;
import com.bradanor.velocityweather.Core.Models.Aviation.TAFArray;
import com.bradanor.velocityweather.Core.Models.Aviation.TFRArray;
import com.bradanor.velocityweather.Core.Models.Aviation.VolcanicEruptionArray;
import com.bradanor.velocityweather.Core.Models.Aviation.WindsAndTemperaturesArray;
import com.bradanor.velocityweather.Core.Parsers.Aviation.AirSigMetParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.AircraftReportIParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.AirportParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.AreaForecastsZoneParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.NOTAMStationParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.SIGWXIParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.TAFParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.TFRParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.VolcanicEruptionParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.WindsAndTemperaturesAloftParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Returns the current information about the aviation data. The request parameters include the latitude/longitude of a point
 * or the Northwest / Southeast coordinates of a region.
 */
public class APIAviation extends APIBase
{
    //<editor-fold desc="II. Public Methods">
    //<editor-fold desc="a. API Requests">

    /**
     * Returns the air sigmet domestic reports.
     *
     * @return An {@link AirSigMetArray}.
     */
    public TextProductRequest<AirSigMetArray> getAirSigMetDomesticReports()
    {
        // No query parameters are passed. The endpoint path alone selects all domestic reports.
        return new TextProductRequest<>("reports/airsigmet/all", null, new AirSigMetParser());
    }

    /**
     * Returns the air sigmet international reports.
     *
     * @return An {@link AirSigMetArray}.
     */
    public TextProductRequest<AirSigMetArray> getAirSigMetInternationalReports()
    {
        return new TextProductRequest<>("reports/airmets_and_sigmets/all", null, new AirSigMetParser());
    }

    /**
     * Returns all the aircraft reports.
     *
     * @return An {@link AircraftReportsArray}.
     */
    public TextProductRequest<AircraftReportsArray> getAircraftReports()
    {
        // An empty APIParameters is passed here, whereas the other "all" requests pass null.
        return new TextProductRequest<>("reports/aircraft_report/all", new APIParameters(), new AircraftReportIParser());
    }

    /**
     * Returns the airport information and weather for the corresponding airport code or ICAO.
     *
     * @param nameOrCodeOrICAO The name or the code or the ICAO.
     * @return An {@link Airport}.
     */
    public TextProductRequest<Airport> getAirportStation(String nameOrCodeOrICAO)
    {
        Preconditions.checkNotNull(nameOrCodeOrICAO, "identifier cannot be null");

        // The identifier is appended as given and becomes the last path segment. Null is rejected
        // above, but empty or other values are not checked.
        String request = "reports/airport/station/" + nameOrCodeOrICAO;
        return new TextProductRequest<>(request, null, new AirportParser());
    }

    /**
     * Returns the airports information and weather for the two points coordinates.
     *
     * @param topLeftBoundingCoordinate     The coordinate of the top/left part of the box
     * @param bottomRightBoundingCoordinate The coordinate of the bottom/right part of the box
     * @return An {@link AirportsArray}.
     */
    public TextProductRequest<AirportsArray> getAirports(LatLng topLeftBoundingCoordinate, LatLng bottomRightBoundingCoordinate)
    {
        Preconditions.checkNotNull(topLeftBoundingCoordinate, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(bottomRightBoundingCoordinate, "South-East coordinate cannot be null");

        // The two corners are handed to APIParameters as-is. The order is top-left first and
        // bottom-right second, matching the constructor's argument order.
        APIParameters parameters = new APIParameters(topLeftBoundingCoordinate, bottomRightBoundingCoordinate);
        return new TextProductRequest<>("reports/airport/region", parameters, new AirportParser());
    }

    /**
     * Returns the area forecast for the corresponding area forecasts zone identifier.
     *
     * @param areaForecastIdentifier The identifier of the area forecasts zone.
     * @return An {@link AreaForecastsZone}.
     */
    public TextProductRequest<AreaForecastsZone> getAreaForecast(String areaForecastIdentifier)
    {
        Preconditions.checkNotNull(areaForecastIdentifier, "identifier cannot be null");

        // As with the airport station, the identifier forms the last path segment without further
        // checks.
        String request = "reports/area_forecasts/station/" + areaForecastIdentifier;
        return new TextProductRequest<>(request, null, new AreaForecastsZoneParser());
    }

    /**
     * Returns the area forecasts zones.
     *
     * @return An {@link AreaForecastZonesArray}.
     */
    public TextProductRequest<AreaForecastZonesArray> getAreaForecastsZones()
    {
        return new TextProductRequest<>("reports/area_forecasts/all", null, new AreaForecastsZoneParser());
    }

    /**
     * Returns the NOTAM for the corresponding station code.
     *
     * @param stationCode The station code to seek.
     * @return An {@link NOTAMStation}.
     */
    public TextProductRequest<NOTAMStation> getNOTAMStation(String stationCode)
    {
        Preconditions.checkNotNull(stationCode, "identifier cannot be null");

        // The station code forms the last path segment as given.
        String request = "reports/notam/station/" + stationCode;
        return new TextProductRequest<>(request, null, new NOTAMStationParser());
    }

    /**
     * Returns the NOTAMs of the corresponding region.
     *
     * @param topLeftBoundingCoordinate     The first coordinate of the request.
     * @param bottomRightBoundingCoordinate The second coordinate of the request.
     * @return An {@link NOTAMArray}.
     */
    public TextProductRequest<NOTAMArray> getNOTAMs(LatLng topLeftBoundingCoordinate, LatLng bottomRightBoundingCoordinate)
    {
        Preconditions.checkNotNull(topLeftBoundingCoordinate, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(bottomRightBoundingCoordinate, "South-East coordinate cannot be null");

        APIParameters parameters = new APIParameters(topLeftBoundingCoordinate, bottomRightBoundingCoordinate);
        // The region request reuses the same parser as the single NOTAM station request.
        return new TextProductRequest<>("reports/notams/region", parameters, new NOTAMStationParser());
    }

    /**
     * Returns the air sigmet SIGWX report.
     *
     * @return An {@link SIGWXArray}.
     */
    public TextProductRequest<SIGWXArray> getSIGWXs()
    {
        return new TextProductRequest<>("reports/sigwx_chart/all", null, new SIGWXIParser());
    }

    /**
     * Returns the TAF for the corresponding station code.
     *
     * @param stationCode The station code to seek.
     * @return An {@link TAF}.
     */
    public TextProductRequest<TAF> getTAF(String stationCode)
    {
        Preconditions.checkNotNull(stationCode, "identifier cannot be null");

        // The station code forms the last path segment as given.
        String request = "reports/taf/station/" + stationCode;
        return new TextProductRequest<>(request, null, new TAFParser());
    }

    /**
     * Returns all the TAFs.
     *
     * @return An {@link TAFArray}.
     */
    public TextProductRequest<TAFArray> getTAFs()
    {
        return new TextProductRequest<>("reports/taf/all", null, new TAFParser());
    }

    /**
     * Returns all the TFRs.
     *
     * @return An {@link TFRArray}.
     */
    public TextProductRequest<TFRArray> getTFRs()
    {
        return new TextProductRequest<>("reports/tfr/all", null, new TFRParser());
    }

    /**
     * Returns the volcanic eruptions at the corresponding coordinate and from this date.
     *
     * @return An {@link VolcanicEruptionArray}.
     */
    public TextProductRequest<VolcanicEruptionArray> getVolcanicEruptions(LatLng coordinate, Date from)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(from, "Date from cannot be null");

        APIParameters parameters = new APIParameters();
        // Longitude is put before latitude here. These use five decimals, so -86.123456 becomes
        // "-86.12346". Locale.US keeps '.' as the separator.
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // This is a local format, not the shared one. It keeps only the hour, so minutes and
        // seconds of "from" are dropped. A date at 14:59 UTC is sent as "...T14Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        // Set to UTC so the literal 'Z' in the pattern matches the zone the hour is actually
        // written in.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        parameters.put("from", sdf.format(from));
        return new TextProductRequest<>("reports/volcanic_eruption/point", parameters, new VolcanicEruptionParser());
    }

    /**
     * Returns all the winds and temperatures aloft.
     *
     * @return An {@link WindsAndTemperaturesArray}.
     */
    public TextProductRequest<WindsAndTemperaturesArray> getWindsAndTemperaturesAlofts()
    {
        return new TextProductRequest<>("reports/winds_and_temperatures_aloft/all", null, new WindsAndTemperaturesAloftParser());
    }

    /**
     * Returns the air sigmet domestic reports of the corresponding coordinate and from this date.
     *
     * @param coordinate The corresponding coordinate to seek.
     * @param from       The start date of the series.
     * @return An {@link AirSigMetArray}.
     */
    public TextProductRequest<AirSigMetArray> getAirSigMetDomesticReports(LatLng coordinate, Date from)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(from, "Date from cannot be null");

        APIParameters parameters = new APIParameters();
        // String.valueOf keeps full double precision with no rounding: 35.5 is sent as "35.5", and
        // 35.123456789 is sent unchanged. It does not depend on the locale.
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // Unlike the volcanic request, "from" keeps minutes and seconds through the shared GMT
        // formatter.
        parameters.put("from", getBaronDateFormat(from));
        return new TextProductRequest<>("reports/airsigmet/point", parameters, new AirSigMetParser());
    }

    /**
     * Returns the air sigmet international reports of the corresponding coordinate and from this date.
     *
     * @param coordinate The corresponding coordinate to seek.
     * @param from       The start date of the series.
     * @return An {@link AirSigMetArray}.
     */
    public TextProductRequest<AirSigMetArray> getAirSigMetInternationalReports(LatLng coordinate, Date from)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(from, "Date from cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // Same parameters as the domestic point request. Only the endpoint path differs.
        parameters.put("from", getBaronDateFormat(from));
        return new TextProductRequest<>("reports/airmets_and_sigmets/point", parameters, new AirSigMetParser());
    }

    /**
     * Returns the aircraft reports of the region defined by the two points.
     *
     * @param topLeftBoundingCoordinate     The first coordinate.
     * @param bottomRightBoundingCoordinate The second coordinate
     * @return An {@link AircraftReportsArray}.
     */
    public TextProductRequest<AircraftReportsArray> getAircraftReports(LatLng topLeftBoundingCoordinate, LatLng bottomRightBoundingCoordinate)
    {
        Preconditions.checkNotNull(topLeftBoundingCoordinate, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(bottomRightBoundingCoordinate, "South-East coordinate cannot be null");

        // The bounding box is built the same way as in getAirports(LatLng, LatLng).
        APIParameters parameters = new APIParameters(topLeftBoundingCoordinate, bottomRightBoundingCoordinate);
        return new TextProductRequest<>("reports/aircraft_report/region", parameters, new AircraftReportIParser());
    }

    /**
     * Returns the TAF report of the region defined by the two points.
     *
     * @param topLeftBoundingCoordinate     The first coordinate.
     * @param bottomRightBoundingCoordinate The second coordinate.
     * @return An {@link TAFArray}.
     */
    public TextProductRequest<TAFArray> getTAFs(LatLng topLeftBoundingCoordinate, LatLng bottomRightBoundingCoordinate)
    {
        Preconditions.checkNotNull(topLeftBoundingCoordinate, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(bottomRightBoundingCoordinate, "South-East coordinate cannot be null");

        APIParameters parameters = new APIParameters(topLeftBoundingCoordinate, bottomRightBoundingCoordinate);
        return new TextProductRequest<>("reports/taf/region", parameters, new TAFParser());
    }

    /**
     * Returns the TFR report of the corresponding coordinate and from this date.
     *
     * @param coordinate The corresponding coordinate to seek.
     * @param from       The start date of the series.
     * @return An {@link TFRArray}.
     */
    public TextProductRequest<TFRArray> getTFRs(LatLng coordinate, Date from)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        Preconditions.checkNotNull(from, "Date from cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // Coordinates use full precision and the date uses the shared GMT format, as in the air
        // sigmet point requests.
        parameters.put("from", getBaronDateFormat(from));
        return new TextProductRequest<>("reports/tfr/point", parameters, new TFRParser());
    }

    /**
     * Returns the NOTAM report of the region defined by a coordinate and a radius.
     *
     * @param coordinate The center coordinate.
     * @param radius     The radius of the region.
     * @return An {@link NOTAMArray}.
     */
    public TextProductRequest<NOTAMArray> getNOTAMs(LatLng coordinate, int radius)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // The radius is an int here, so it is sent without a fraction: 50 becomes "50".
        parameters.put("radius", String.valueOf(radius));
        // A radius search also uses the NOTAM station parser.
        return new TextProductRequest<>("reports/notam/radius", parameters, new NOTAMStationParser());
    }

    /**
     * Returns the airports of the region defined by a coordinate and a radius.
     *
     * @param coordinate The center coordinate.
     * @param radius     The radius of the region.
     * @return An {@link AirportsArray}.
     */
    public TextProductRequest<AirportsArray> getAirports(LatLng coordinate, int radius)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // The int radius is sent as a plain integer string.
        parameters.put("radius", String.valueOf(radius));
        return new TextProductRequest<>("reports/airport/radius", parameters, new AirportParser());
    }

    /**
     * Returns the TAFs of the region defined by a coordinate and a radius.
     *
     * @param coordinate The center coordinate.
     * @param radius     The radius of the region.
     * @return An {@link TAFArray}.
     */
    public TextProductRequest<TAFArray> getTAFs(LatLng coordinate, float radius)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // The radius is a float here, so String.valueOf adds a fraction: 5f is sent as "5.0" and
        // 2.5f as "2.5".
        parameters.put("radius", String.valueOf(radius));
        return new TextProductRequest<>("reports/taf/radius", parameters, new TAFParser());
    }

    /**
     * Returns the aircraft reports of the region defined by a coordinate and a radius.
     *
     * @param coordinate The center coordinate.
     * @param radius     The radius of the region.
     * @return An {@link AircraftReportsArray}.
     */
    public TextProductRequest<AircraftReportsArray> getAircraftReports(LatLng coordinate, float radius)
    {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // The float radius is written as for getTAFs, so 10f becomes "10.0".
        parameters.put("radius", String.valueOf(radius));
        return new TextProductRequest<>("reports/aircraft_report/radius", parameters, new AircraftReportIParser());
    }

    /**
     * Returns all the volcanic eruptions.
     *
     * @return An {@link VolcanicEruptionArray}.
     */
    public TextProductRequest<VolcanicEruptionArray> getVolcanicEruptions()
    {
        // No parameters are passed. The path alone selects all eruptions.
        return new TextProductRequest<>("reports/volcanic_eruption/all", null, new VolcanicEruptionParser());
    }

    /**
     * Returns all the NOTAMs.
     *
     * @return An {@link NOTAMArray}.
     */
    public TextProductRequest<NOTAMArray> getNOTAMs()
    {
        return new TextProductRequest<>("reports/notam/all", null, new NOTAMStationParser());
    }

    /**
     * Returns all the airports.
     *
     * @return An {@link AirportsArray}.
     */
    public TextProductRequest<AirportsArray> getAirports()
    {
        return new TextProductRequest<>("reports/airport/all", null, new AirportParser());
    }

    //</editor-fold>
    //</editor-fold>
}
