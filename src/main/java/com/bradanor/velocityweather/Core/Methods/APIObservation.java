package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Observation.Buoy;
import com.bradanor.velocityweather.Core.Models.Observation.BuoyArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Models.Observation.ConditionArray;
import com.bradanor.velocityweather.Core.Models.Observation.EarthquakeArray;
import com.bradanor.velocityweather.Core.Models.Observation.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Models.Observation.LocalStormReportArray;
import com.bradanor.velocityweather.Core.Models.Observation.Ship;
import com.bradanor.velocityweather.Core.Models.Observation.ShipArray;
import com.bradanor.velocityweather.Core.Parsers.Observation.BuoyParser;
import com.bradanor.velocityweather.Core.Parsers.Observation.ConditionParser;
import com.bradanor.velocityweather.Core.Parsers.Observation.EarthquakeParser;
import com.bradanor.velocityweather.Core.Parsers.Observation.LightningStrikeParser;
import com.bradanor.velocityweather.Core.Parsers.Observation.LocalStormReportParser;
import com.bradanor.velocityweather.Core.Parsers.Observation.ShipParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * APIObservation is a class that handles requests for various observation sources such as METARs and Ships.
 * All requests using this class interface use {@link TextProductRequest}.
 *
 *
 * @see com.bradanor.velocityweather.Core.Models.Observation.Buoy
 * @see com.bradanor.velocityweather.Core.Models.Observation.Condition
 * @see com.bradanor.velocityweather.Core.Models.Observation.Earthquake
 * @see com.bradanor.velocityweather.Core.Models.Observation.LightningStrike
 * @see com.bradanor.velocityweather.Core.Models.Observation.LocalStormReport
 * @see com.bradanor.velocityweather.Core.Models.Observation.Ship
 */
public class APIObservation extends APIBase {

    /////////////////////////////////
    // BUOY
    /////////////////////////////////

    /**
     * Request all Buoy observations.
     *
     * @see #getBuoys(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     *
     * @return a request for an array of buoy observations.
     */
    public TextProductRequest<BuoyArray> getBuoys() {
        APIParameters parameters = new APIParameters();
        return new TextProductRequest<>("reports/buoy/all", parameters, new BuoyParser());
    }

    /**
     * Request buoy observations within the given box.
     *
     * @see #getBuoys()
     *
     * @param northWest the point at the upper left corner of the box (large longitude [-180.0,180.0], large latitude [-90.0,90.0])
     * @param southEast the point at the lower right corner of the box (small longitude [-180.0,180.0], small latitude [-90.0,90.0])
     *
     * @return a request for an array of buoy observations.
     */
    public TextProductRequest<BuoyArray> getBuoys(LatLng northWest, LatLng southEast) {
        Preconditions.checkNotNull(northWest, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(southEast, "South-East coordinate cannot be null");
        APIParameters parameters = new APIParameters(northWest, southEast);

        return new TextProductRequest<>("reports/buoy/region", parameters, new BuoyParser());
    }

    /**
     * Request the Buoy observation for a specific station.
     *
     * @param stationId a station identifier.
     *
     * @return a request for the buoy observation of the station.
     */
    public TextProductRequest<Buoy> getBuoy(String stationId) {
        Preconditions.checkNotNull(stationId, "stationId cannot be null");
        String endpoint = "reports/buoy/station/" + stationId;
        return new TextProductRequest<>(endpoint, null, new BuoyParser());
    }

    /////////////////////////////////
    // EARTHQUAKE
    /////////////////////////////////

    /**
     * Request a world array of earthquake reports without an explicit maximum age.
     *
     * @see #getEarthquakes(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     *
     * @return a request for an array of earthquake reports.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes() {
        // -1 is not positive, so no max_age parameter is sent.
        return getEarthquakes(-1);
    }

    /**
     * Request a world array of earthquake reports no older than {@code maxAge}.
     *
     * @see #getEarthquakes()
     * @see #getEarthquakes(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     *
     * @param maxAge maximum age of reports to request; ignored unless positive.
     *
     * @return a request for an array of earthquake reports.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes(int maxAge) {
        APIParameters parameters = new APIParameters();
        // min_magnitude is always sent as "0", so no reports are excluded by magnitude.
        parameters.put("min_magnitude", "0");

        // Zero and negative values leave max_age out entirely, which is how the overloads without
        // maxAge request no age limit.
        if (maxAge > 0) {
            parameters.put("max_age", maxAge);
        }

        return new TextProductRequest<>("reports/earthquake/all", parameters, new EarthquakeParser());
    }

    /**
     * Request earthquake reports within the given box.
     *
     * @see #getEarthquakes()
     *
     * @param northWest the point at the upper left corner of the box (large longitude [-180.0,180.0], large latitude [-90.0,90.0])
     * @param southEast the point at the lower right corner of the box (small longitude [-180.0,180.0], small latitude [-90.0,90.0])
     *
     * @return a request for an array of earthquake reports.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes(LatLng northWest, LatLng southEast) {
        // -1 means no max_age is sent.
        return getEarthquakes(northWest, southEast, -1);
    }

    /**
     * Request earthquake reports within the given box no older than {@code maxAge}.
     *
     * @see #getEarthquakes()
     *
     * @param northWest the point at the upper left corner of the box (large longitude [-180.0,180.0], large latitude [-90.0,90.0])
     * @param southEast the point at the lower right corner of the box (small longitude [-180.0,180.0], small latitude [-90.0,90.0])
     * @param maxAge the maximum age of reports to return; ignored unless positive.
     *
     * @return a request for an array of earthquake reports.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes(LatLng northWest, LatLng southEast, int maxAge) {
        Preconditions.checkNotNull(northWest, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(southEast, "South-East coordinate cannot be null");
        APIParameters parameters = new APIParameters(northWest, southEast);
        parameters.put("min_magnitude", "0");

        if (maxAge > 0) {
            parameters.put("max_age", maxAge);
        }

        return new TextProductRequest<>("reports/earthquake/region", parameters, new EarthquakeParser());
    }

    /**
     * Request earthquake reports within a radius around the given location.
     *
     * @see #getEarthquakes(com.google.android.gms.maps.model.LatLng, float, int)
     *
     * @param coordinate the center location for the earthquake reports.
     * @param radius the radius of the search around the coordinate.
     *
     * @return a request for an array of earthquake reports.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes(LatLng coordinate, float radius) {
        // -1 means no max_age is sent.
        return getEarthquakes(coordinate, radius, -1);
    }

    /**
     * Request earthquake reports within a radius around the given location no older than {@code maxAge}.
     *
     * @see #getEarthquakes(com.google.android.gms.maps.model.LatLng, float)
     *
     * @param coordinate the center location for the earthquake reports.
     * @param radius the radius of the search around the coordinate.
     * @param maxAge the maximum age of reports to return; ignored unless positive.
     *
     * @return a request for an array of earthquake reports.
     */
    public TextProductRequest<EarthquakeArray> getEarthquakes(LatLng coordinate, float radius, int maxAge) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        // String.valueOf is locale-independent, so these values need no Locale, though they are
        // not rounded to five decimals like the METAR queries.
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        parameters.put("radius", String.valueOf(radius));
        parameters.put("min_magnitude", "0");
        if (maxAge > 0) {
            parameters.put("max_age", maxAge);
        }

        return new TextProductRequest<>("reports/earthquake/radius", parameters, new EarthquakeParser());
    }


    /////////////////////////////////
    // METAR
    /////////////////////////////////

    /**
     * Request a METAR observation for a specific station.
     *
     * @param stationId a station identifier.
     *
     * @return a request for the METAR observation of the station.
     */
    public TextProductRequest<Condition> getMETAR(String stationId) {
        Preconditions.checkNotNull(stationId, "stationId cannot be null");
        String endpoint = "reports/metar/station/" + stationId;
        return new TextProductRequest<>(endpoint, null, new ConditionParser());
    }

    /**
     * Request the nearest METAR observation, searching within a radius of 500 and a maximum age of 360.
     *
     * @see #getMETAR(com.google.android.gms.maps.model.LatLng, float)
     * @see #getMETAR(com.google.android.gms.maps.model.LatLng, int)
     *
     * @param coordinate the coordinate to seek a observation near.
     *
     * @return the nearest METAR Observation from the coordinate.
     */
    public TextProductRequest<Condition> getMETAR(LatLng coordinate) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // Fixed search radius and maximum age for the nearest-station query; other overloads let
        // the caller choose them.
        parameters.put("within_radius", "500");
        parameters.put("max_age", "360");

        return new TextProductRequest<>("reports/metar/nearest", parameters, new ConditionParser());
    }

    /**
     * Request METAR observations within a radius from the given location.
     *
     * @see #getMETAR(com.google.android.gms.maps.model.LatLng)
     * @see #getMETAR(com.google.android.gms.maps.model.LatLng, int)
     *
     * @param coordinate the center location for the METAR sites.
     * @param radius the radius of the search around the coordinate; its absolute value is used.
     *
     * @return a request for a list of nearby observations.
     */
    public TextProductRequest<ConditionArray> getMETAR(LatLng coordinate, float radius) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // The absolute value is sent, so a negative radius searches the same area as its positive
        // value.
        parameters.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));

        return new TextProductRequest<>("reports/metar/radius", parameters, new ConditionParser());
    }

    /**
     * Request the nearest METAR observation no older than {@code maxAge}.
     *
     * @see #getMETAR(com.google.android.gms.maps.model.LatLng)
     * @see #getMETAR(com.google.android.gms.maps.model.LatLng, float)
     *
     * @param coordinate the coordinate to seek a observation near.
     * @param maxAge the maximum age of the METAR to find.
     *
     * @return the nearest METAR Observation from the coordinate.
     */
    public TextProductRequest<Condition> getMETAR(LatLng coordinate, int maxAge) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // Unlike the earthquake queries, maxAge is sent as given, including zero or negative
        // values.
        parameters.put("max_age", String.valueOf(maxAge));

        return new TextProductRequest<>("reports/metar/nearest", parameters, new ConditionParser());
    }

    /////////////////////////////////
    // CWOP
    /////////////////////////////////

    /**
     * Request the CWOP (Citizens Weather Observer Program) Report for a specific CWOP identifier.
     *
     * @param stationId a station identifier.
     *
     * @return a request for the CWOP observation of the station.
     */
    public TextProductRequest<Condition> getCWOP(String stationId) {
        Preconditions.checkNotNull(stationId, "stationId cannot be null");
        String endpoint = "reports/cwop/station/" + stationId;
        return new TextProductRequest<>(endpoint, null, new ConditionParser());
    }

    /**
     * Request the nearest CWOP (Citizens Weather Observer Program) Report from a given coordinate.
     *
     * @see #getCWOP(com.google.android.gms.maps.model.LatLng, float)
     *
     * @param coordinate the coordinate to be used while requesting nearests CWOP stations.
     *
     * @return the nearest CWOP Observation from the coordinate.
     */
    public TextProductRequest<Condition> getCWOP(LatLng coordinate) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        return new TextProductRequest<>("reports/cwop/nearest", parameters, new ConditionParser());
    }

    /**
     * Requests Citizens Weather Observer Program (CWOP) reports within a
     * radius from the given location.
     *
     * @see #getCWOP(com.google.android.gms.maps.model.LatLng)
     *
     * @param coordinate the center location for the CWOP sites.
     * @param radius the radius of the search around the coordinate; its absolute value is used.
     *
     * @return a request for the CWOP observations.
     */
    public TextProductRequest<ConditionArray> getCWOP(LatLng coordinate, float radius) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));
        // The absolute value is sent, so a negative radius searches the same area as its positive
        // value.
        parameters.put("radius", String.format(Locale.US, "%.5f", Math.abs(radius)));

        return new TextProductRequest<>("reports/cwop/radius", parameters, new ConditionParser());
    }

    /////////////////////////////////
    // SHIP
    /////////////////////////////////

    /**
     * Request all ship observations.
     *
     * @see #getShips(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     * @see #getShip(com.google.android.gms.maps.model.LatLng)
     *
     * @return a request for an array of ship observations.
     */
    public TextProductRequest<ShipArray> getShips() {
        APIParameters parameters = new APIParameters();
        return new TextProductRequest<>("reports/ship/all", parameters, new ShipParser());
    }

    /**
     * Request ship observations within the given box.
     *
     * @see #getShip(com.google.android.gms.maps.model.LatLng)
     *
     * @param northWest the point at the upper left corner of the box (large longitude [-180.0,180.0], large latitude [-90.0,90.0])
     * @param southEast the point at the lower right corner of the box (small longitude [-180.0,180.0], small latitude [-90.0,90.0])
     *
     * @return a request for an array of ship observations.
     */
    public TextProductRequest<ShipArray> getShips(LatLng northWest, LatLng southEast) {
        Preconditions.checkNotNull(northWest, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(southEast, "South-East coordinate cannot be null");
        APIParameters parameters = new APIParameters(northWest, southEast);
        return new TextProductRequest<>("reports/ship/region", parameters, new ShipParser());
    }

    /**
     * Request ship observations within a radius around the given location.
     *
     * @see #getShips(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     * @see #getShips()
     *
     * @param coordinate the center location for the ship observations.
     * @param radius the radius of the search around the coordinate.
     *
     * @return a request for an array of ship observations.
     */
    public TextProductRequest<ShipArray> getShips(LatLng coordinate, float radius) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));
        // Here the radius is sent as given, without the absolute value used by the METAR and CWOP
        // radius queries.
        parameters.put("radius", String.valueOf(radius));

        return new TextProductRequest<>("reports/ship/radius", parameters, new ShipParser());
    }

    /**
     * Request a single ship observation nearest to the coordinate.
     *
     * @see #getShips(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     * @see #getShips()
     *
     * @return a single ship observation nearest to the coordinate.
     */
    public TextProductRequest<Ship> getShip(LatLng coordinate) {
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        APIParameters parameters = new APIParameters();
        parameters.put("lat", String.valueOf(coordinate.latitude));
        parameters.put("lon", String.valueOf(coordinate.longitude));

        return new TextProductRequest<>("reports/ship/nearest", parameters, new ShipParser());
    }

    /////////////////////////////////
    // LIGHTNING STRIKES
    //////////////////////////////////

    /**
     * Request lightning strike information within the given box without filtering a time window.
     *
     * @see #getLightningStrikes(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng, java.util.Date, java.util.Date)
     *
     * @param northWest the upper left coordinate for the bounding box.
     * @param southEast the bottom right coordinate for the bounding box.
     *
     * @return a request for an array of lightning strikes.
     */
    public TextProductRequest<LightningStrikeArray> getLightningStrikes(LatLng northWest, LatLng southEast) {
        return getLightningStrikes(northWest, southEast, null, null);
    }

    /**
     * Request lightning strike information within the given box and an optional time window.
     *
     * @see #getLightningStrikes(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     *
     * @param northWest the upper left coordinate for the bounding box.
     * @param southEast the bottom right coordinate for the bounding box.
     * @param start the first time information to pull lightning data from.
     * @param end the ending time to pull lightning data from.
     *
     * @return a request for an array of lightning strikes.
     */
    public TextProductRequest<LightningStrikeArray> getLightningStrikes(LatLng northWest, LatLng southEast, Date start, Date end) {
        Preconditions.checkNotNull(northWest, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(southEast, "South-East coordinate cannot be null");
        APIParameters parameters = new APIParameters(northWest, southEast);

        // Times are sent as UTC with milliseconds and a literal Z suffix, e.g.
        // 2020-01-02T03:04:05.678Z; a new formatter is built on each call because SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A null start or end leaves that bound out, so either end of the time window may be open.
        if (start != null) {
            parameters.put("time_start", df.format(start));
        }

        if (end != null) {
            parameters.put("time_end", df.format(end));
        }

        return new TextProductRequest<>("reports/lightning/region", parameters, new LightningStrikeParser());
    }

    /**
     * Request a world array of lightning strike information without a time window.
     *
     * @return a request for an array of lightning strikes.
     */
    public TextProductRequest<LightningStrikeArray> getLightningStrikes() {
        LatLng north = new LatLng(90.0, -180.0);
        // As with the world alert box, the east edge is kept just below 180 so the box does not
        // wrap onto its own west edge.
        LatLng south = new LatLng(-90.0, 180.0 - 0.001);

        return getLightningStrikes(north, south, null, null);
    }

    /////////////////////////////////
    // LOCAL STORM REPORT
    ////////////////////////////////

    /**
     * Request a world array of Local Storm Reports (LSR) without restricting the reports to a time
     * window.
     *
     * @see #getLocalStormReports(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng, java.util.Date, java.util.Date)
     *
     * @return a request for an array of local storm reports.
     */
    public TextProductRequest<LocalStormReportArray> getLocalStormReports() {
        // The casts choose the (Date, Date) overload over the two-LatLng one, which null arguments
        // alone would make ambiguous.
        return getLocalStormReports((Date) null, (Date) null);
    }

    /**
     * Request Local Storm Reports (LSR) within the given box and an optional time window.
     *
     * @see #getLocalStormReports(java.util.Date, java.util.Date)
     *
     * @param northWest the upper left coordinate for the bounding box.
     * @param southEast the bottom right coordinate for the bounding box.
     * @param start the first time to pull reports from.
     * @param end the ending time to pull reports from.
     *
     * @return a request for an array of local storm reports.
     */
    public TextProductRequest<LocalStormReportArray> getLocalStormReports(LatLng northWest, LatLng southEast, Date start, Date end) {
        Preconditions.checkNotNull(northWest, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(southEast, "South-East coordinate cannot be null");
        APIParameters parameters = new APIParameters(northWest, southEast);

        // Unlike lightning, local storm report times are sent without milliseconds, e.g.
        // 2020-01-02T03:04:05Z, still in UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (start != null) {
            parameters.put("time_start", dateFormat.format(start));
        }

        if (end != null) {
            parameters.put("time_end", dateFormat.format(end));
        }

        return new TextProductRequest<>("reports/lsr/region", parameters, new LocalStormReportParser());
    }

    /**
     * Request Local Storm Reports (LSR) within the given box without restricting the reports to a time
     * window.
     *
     * @see #getLocalStormReports(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng, java.util.Date, java.util.Date)
     * @see #getLocalStormReports(java.util.Date, java.util.Date)
     *
     * @return a request for an array of local storm reports.
     */
    public TextProductRequest<LocalStormReportArray> getLocalStormReports(LatLng northWest, LatLng southEast) {
        return getLocalStormReports(northWest, southEast, null, null);
    }

    /**
     * Request a world array of Local Storm Reports (LSR) within an optional time window.
     *
     * @see #getLocalStormReports(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng)
     * @see #getLocalStormReports(com.google.android.gms.maps.model.LatLng, com.google.android.gms.maps.model.LatLng, java.util.Date, java.util.Date)
     * @see #getLocalStormReports()
     *
     * @param start the first time to pull reports from.
     * @param end the ending time to pull reports from.
     *
     * @return a request for an array of local storm reports.
     */
    public TextProductRequest<LocalStormReportArray> getLocalStormReports(Date start, Date end) {
        APIParameters parameters = new APIParameters();

        // Uses the same whole-second UTC format as the regional query, so both local storm report
        // endpoints receive times in matching form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (start != null) {
            parameters.put("time_start", dateFormat.format(start));
        }

        if (end != null) {
            parameters.put("time_end", dateFormat.format(end));
        }

        return new TextProductRequest<>("reports/lsr/all", parameters, new LocalStormReportParser());
    }
}
