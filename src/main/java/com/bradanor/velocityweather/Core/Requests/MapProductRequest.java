package com.bradanor.velocityweather.Core.Requests;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Locale;

/**
 * Use this class for making requests to the MAP tiles endpoint.
 */
public final class MapProductRequest extends DataProductRequest {

    /**
     * Creates a new MapProductRequest for the specified product code, zoom and point (x,y).
     *
     * @param code the product code
     * @param zoom the current zoom
     * @param x    the x point
     * @param y    the y point
     */
    public MapProductRequest(String code, int zoom, int x, int y) {

        // The path is built before the null check can run; with a null code, format writes "null"
        // into the path.
        super(SDKConfiguration.getMapsHostController(), String
                .format(Locale.US, "/%s/%d/%d/%d.png",code, zoom, x, y), null);

        Preconditions.checkNotNull(code, "code cannot be null");
    }
}
