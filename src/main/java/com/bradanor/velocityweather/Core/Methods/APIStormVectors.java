/*
 * Builds storm-vector requests in three scopes (Baron, NWS, and combined) selected by a radius
 * around a point, a latitude/longitude box, a station, or no filter at all. Every builder adds
 * extended=1 and pairs its endpoint with a StormVectorParser, so each one yields a
 * StormVectorArray. Radius builders reject a radius below 1 before checking the coordinate, and
 * the NWS and combined box builders adjust their longitudes when the box crosses the antimeridian.
 */
package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Parsers.StormVectors.StormVectorParser;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

public class APIStormVectors extends APIBase {

    /**
     * Passes the extended flag through the two-argument APIParameters constructor rather than put.
     */
    public TextProductRequest<StormVectorArray> getBaronStormVectors() {
        APIParameters parameters = new APIParameters("extended", "1");

        return new TextProductRequest<>("reports/stormvector/baron/all.json", parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getNWSStormVectors() {
        APIParameters parameters = new APIParameters();
        parameters.put("extended", "1");

        return new TextProductRequest<>("reports/stormvector/nws/all.json", parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getStormVectors() {
        APIParameters parameters = new APIParameters();
        parameters.put("extended", "1");

        return new TextProductRequest<>("reports/stormvector/all.json", parameters, new StormVectorParser());
    }

    /**
     * The radius check runs before the null check, so a radius of 0 throws
     * IllegalArgumentException even when the coordinate is also null.
     */
    public TextProductRequest<StormVectorArray> getBaronStormVectors(LatLng coordinate, int radius) {
        if (radius < 1) {
            throw new IllegalArgumentException("radius can't be < 1");
        }

        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        // Double.toString keeps full precision here, unlike the five-decimal formatting used by
        // the forecast builders.
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));
        parameters.put("radius", Integer.toString(radius));
        parameters.put("extended", "1");

        return new TextProductRequest<>("stormvector/baron/radius", parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getNWSStormVectors(LatLng coordinate, int radius) {
        if (radius < 1) {
            throw new IllegalArgumentException("radius can't be < 1");
        }

        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));
        parameters.put("radius", Integer.toString(radius));
        parameters.put("extended", "1");

        return new TextProductRequest<>("stormvector/nws/radius", parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getStormVectors(LatLng coordinate, int radius) {
        if (radius < 1) {
            throw new IllegalArgumentException("radius can't be < 1");
        }

        Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

        APIParameters parameters = new APIParameters();
        parameters.put("lat", Double.toString(coordinate.latitude));
        parameters.put("lon", Double.toString(coordinate.longitude));
        parameters.put("radius", Integer.toString(radius));
        parameters.put("extended", "1");

        return new TextProductRequest<>("stormvector/radius", parameters, new StormVectorParser());
    }

    /**
     * The two corners are handed straight to the APIParameters(LatLng, LatLng) constructor,
     * without the longitude adjustment applied by the NWS and combined box builders.
     */
    public TextProductRequest<StormVectorArray> getBaronStormVectors(LatLng start, LatLng end) {
        Preconditions.checkNotNull(start, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(end, "South-East coordinate cannot be null");

        APIParameters parameters = new APIParameters(start, end);
        parameters.put("extended", "1");

        return new TextProductRequest<>("reports/stormvector/baron/region", parameters, new StormVectorParser());
    }

    /**
     * start is the north-west corner and end the south-east one; the longitudes are copied so they
     * can be clamped before being sent.
     */
    public TextProductRequest<StormVectorArray> getNWSStormVectors(LatLng start, LatLng end) {
        Preconditions.checkNotNull(start, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(end, "South-East coordinate cannot be null");

        double startLng = start.longitude;
        double endLng = end.longitude;

        // A west edge greater than the east edge means the box crosses the antimeridian; the code
        // keeps the wider piece and clamps the other edge just inside the line. With west 175 and
        // east -160, the east piece is 20 degrees and the west piece 5, so west becomes -179.999;
        // with west 170 and east -170, both are 10, the test fails, and east becomes 179.999.
        if(startLng > endLng) {
            if(Math.abs(-180 - endLng) > Math.abs(start.longitude - 180)){
                startLng = -179.999;
            } else {
                endLng = 179.999;
            }
        }

        APIParameters parameters = new APIParameters();
        parameters.put("w_lon", Double.toString(startLng));
        parameters.put("e_lon", Double.toString(endLng));
        // Latitudes need no adjustment: start supplies the northern edge and end the southern one.
        parameters.put("n_lat", Double.toString(start.latitude));
        parameters.put("s_lat", Double.toString(end.latitude));
        parameters.put("extended", "1");

        return new TextProductRequest<>("reports/stormvector/nws/region", parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getStormVectors(LatLng start, LatLng end) {
        Preconditions.checkNotNull(start, "North-West coordinate cannot be null");
        Preconditions.checkNotNull(end, "South-East coordinate cannot be null");

        double startLng = start.longitude;
        double endLng = end.longitude;

        if(startLng > endLng) {
            // Same antimeridian clamp as the NWS box builder, so a ties-go-west case clamps the
            // east edge to 179.999.
            if(Math.abs(-180 - endLng) > Math.abs(start.longitude - 180)){
                startLng = -179.999;
            } else {
                endLng = 179.999;
            }
        }

        APIParameters parameters = new APIParameters();
        parameters.put("w_lon", Double.toString(startLng));
        parameters.put("e_lon", Double.toString(endLng));
        parameters.put("n_lat", Double.toString(start.latitude));
        parameters.put("s_lat", Double.toString(end.latitude));
        parameters.put("extended", "1");

        return new TextProductRequest<>("reports/stormvector/region", parameters, new StormVectorParser());
    }

    /**
     * The station text is placed directly into the path, so station ABC requests
     * reports/stormvector/baron/station/ABC.json.
     */
    public TextProductRequest<StormVectorArray> getBaronStormVectors(String station) {
        Preconditions.checkNotNull(station, "stationName cannot be null");

        String endpoint = String.format("reports/stormvector/baron/station/%s.json", station);
        APIParameters parameters = new APIParameters();
        parameters.put("extended", "1");

        return new TextProductRequest<>(endpoint, parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getNWSStormVectors(String station) {
        Preconditions.checkNotNull(station, "stationName cannot be null");

        String endpoint = String.format("reports/stormvector/nws/station/%s.json", station);
        APIParameters parameters = new APIParameters();
        parameters.put("extended", "1");

        return new TextProductRequest<>(endpoint, parameters, new StormVectorParser());
    }

    public TextProductRequest<StormVectorArray> getStormVectors(String station) {
        Preconditions.checkNotNull(station, "stationName cannot be null");

        // Same path construction as the Baron and NWS station builders, without the scope segment.
        String endpoint = String.format("reports/stormvector/station/%s.json", station);
        APIParameters parameters = new APIParameters();
        parameters.put("extended", "1");

        return new TextProductRequest<>(endpoint, parameters, new StormVectorParser());
    }

}
