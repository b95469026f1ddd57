package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Parsers.NWSAlerts.AlertParser;
import com.bradanor.velocityweather.Core.Parsers.NWSAlerts.PolyAlertParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * APINWSAlerts is a class that handles requests for alerts issued by the {@link http://www.nws.noaa.gov/}.
 * All requests using this class interface use {@link TextProductRequest}.
 *
 *
 * @see com.bradanor.velocityweather.Core.Models.NWS.Alert
 */
public class APINWSAlerts extends APIBase {
    /**
     * Request alerts issued to an area defined by type.
     *
     * @param type an alert type {@link com.bradanor.velocityweather.Core.States#AlertStates}.
     * @param coordinate a point for an alert to be found.
     *
     */
    public TextProductRequest<AlertArray> getAlerts(String type, LatLng coordinate) {
        // Both arguments are checked first because type is inserted into the endpoint path and
        // coordinate is dereferenced below.
        Preconditions.checkNotNull(type, "type cannot be null");
        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
        String endpoint = "reports/alert/" + type + "/point.json";

        APIParameters parameters = new APIParameters();
        // Locale.US keeps the decimal separator a period on devices whose locale uses a comma;
        // five decimals are kept, e.g. -86.58623.
        parameters.put("lon", String.format(Locale.US, "%.5f", coordinate.longitude));
        parameters.put("lat", String.format(Locale.US, "%.5f", coordinate.latitude));

        return new TextProductRequest<>(endpoint, parameters, new AlertParser());
    }

    /**
     * Request polygonal alerts issued to a region defined by an enveloping box of coordinates.
     *
     * @param northWest the point at the upper left corner of the box (large longitude [-180.0,180.0], large latitude [-90.0,90.0])
     * @param southEast the point at the lower right corner of the box (small longitude [-180.0,180.0], small latitude [-90.0,90.0])
     *
     */
    public TextProductRequest<AlertPolygonArray> getPolyAlerts(LatLng northWest, LatLng southEast) {
        Preconditions.checkNotNull(northWest, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(southEast, "South-East coordinate cannot be null");
        // The box coordinates are turned into query parameters by the APIParameters constructor.
        APIParameters parameters = new APIParameters(northWest, southEast);

        String endpoint = "reports/alert/poly/region.json";
        return new TextProductRequest<>(endpoint, parameters, new PolyAlertParser());
    }

    /**
     * Request polygonal alerts issued to the whole world.
     *
     * @return a request for a list of alerts.
     */
    public TextProductRequest<AlertPolygonArray> getPolyAlerts() {
        APIParameters parameters = new APIParameters();

        parameters.put("w_lon", Double.toString(-180.0));
        // The east edge stops just short of 180, at 179.999, so the world box keeps west and east
        // distinct instead of letting both ends meet at the same meridian.
        parameters.put("e_lon", Double.toString(180.0 - 0.001));
        parameters.put("n_lat", Double.toString(90.0));
        parameters.put("s_lat", Double.toString(-90.0));

        return new TextProductRequest<>("reports/alert/poly/region.json", parameters,
                new PolyAlertParser());
    }

    /**
     * Request alerts issued to a coordinate.
     *
     * @param coordinate a point for an alert to be found.
     *
     */
    public TextProductRequest<AlertArray> getAlerts(LatLng coordinate) {
        // Uses the "all-poly" alert type for the point query.
        return getAlerts("all-poly", coordinate);
    }
}
