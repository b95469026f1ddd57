package com.bradanor.velocityweather.Core.Requests;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Locale;

/**
 * Use this class to make tile product requests.
 */
public final  class TileProductRequest extends DataProductRequest {

    public final String code;
    public final String config;
    public final String forecastTime;

    /**
     * Creates a new TileProductRequest with the specified parameters.
     *
     * @param code          the product code
     * @param category      the product configuration
     * @param zoom          the current zoom
     * @param x             the x point
     * @param y             the y point
     * @param timestamp     the timestamp of the Instance
     */
    public TileProductRequest(String code, String category, int zoom, int x, int y,
                       String timestamp) {
        this(code, category, zoom, x, y, timestamp, null);
    }

    /**
     * Creates a new TileProductRequest with the specified parameters.
     *
     * @param code          the product code
     * @param category      the product configuration
     * @param zoom          the current zoom
     * @param x             the x point
     * @param y             the y point
     * @param timestamp     the timestamp of the Instance
     * @param forecastTime  the forecast time used in the tile path instead of the timestamp when set
     */
    public TileProductRequest(String code, String category, int zoom, int x, int y,
                              String timestamp, String forecastTime) {

        // When forecastTime is set it goes in the path and the timestamp moves to valid_time; for
        // example code A, config B, timestamp t, forecast f gives
        // "/tms/1.0.0/A+B+f/z/x/y.png?valid_time=t".
        super(SDKConfiguration.getAPIHostController(),
                String.format(Locale.US, "/tms/1.0.0/%s+%s+%s/%d/%d/%d.png", code, category, forecastTime == null || forecastTime.isEmpty() ? timestamp : forecastTime, zoom, x, y),
                buildParameters(timestamp, forecastTime));

        Preconditions.checkNotNull(code, "code cannot be null");
        Preconditions.checkNotNull(category, "config cannot be null");
        Preconditions.checkNotNull(timestamp, "timestamp cannot be null");

        this.code = code;
        this.config = category;
        this.forecastTime = forecastTime;
    }

    private static APIParameters buildParameters(String timestamp, String forecastTime) {

        // An empty forecastTime adds no parameter, and the path above uses the timestamp
        // instead.
        if (forecastTime == null || forecastTime.isEmpty()) {
            return new APIParameters();
        }

        return new APIParameters("valid_time", timestamp);
    }

}
