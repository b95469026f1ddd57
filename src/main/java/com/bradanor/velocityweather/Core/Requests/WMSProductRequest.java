package com.bradanor.velocityweather.Core.Requests;

import android.graphics.PointF;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Utilities.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Use this class to make web map service (WMS) product requests.
 */
public final class WMSProductRequest extends DataProductRequest {

    public final String code;
    public final String config;
    public final String forecastTime;


    /**
     * Creates a new WMSProductRequest with the specified parameters.
     *
     * @param code          the product code
     * @param category      the product configuration
     * @param upperRight    the mercator coordinates of the map bounding box upper right
     * @param lowerLeft     the mercator coordinates of the map bounding box lower left
     * @param sizeX         the x size of the image requested
     * @param sizeY         the y size of the image requested
     * @param timestamp     the timestamp of the Instance
     */
    public WMSProductRequest(String code, String category, final PointF upperRight,
                             final PointF lowerLeft, final int sizeX, final int sizeY,
                             String timestamp) {

        this(code, category, upperRight, lowerLeft, sizeX, sizeY, timestamp, null);
    }

    /**
     * Creates a new WMSProductRequest with the specified parameters.
     *
     * @param code          the product code
     * @param category      the product configuration
     * @param upperRight    the mercator coordinates of the map bounding box upper right
     * @param lowerLeft     the mercator coordinates of the map bounding box lower left
     * @param sizeX         the x size of the image requested
     * @param sizeY         the y size of the image requested
     * @param timestamp     the timestamp of the Instance
     * @param forecastTime  the forecast time used as layer instead of the timestamp when not empty
     */
    public WMSProductRequest(String code, String category, final PointF upperRight,
                             final PointF lowerLeft, final int sizeX, final int sizeY,
                             String timestamp, String forecastTime) {

        // No null checks here; a null code or category turns into "null" in the path.
        super(SDKConfiguration.getAPIHostController(),
                String.format(Locale.US, "wms/%s/%s", code, category),
                new APIParameters(new HashMap<String, String>(9) {{
                    put("version", "1.3.0");
                    put("service", "WMS");
                    put("request", "GetMap");
                    put("crs", "EPSG:3857");
                    // The box is lower-left then upper-right in EPSG:3857 metres, rounded to whole
                    // units.
                    put("bbox", String.format(Locale.US, "%.0f,%.0f,%.0f,%.0f", lowerLeft.x, lowerLeft.y, upperRight.x, upperRight.y));
                    put("width", String.valueOf(sizeX));
                    put("height", String.valueOf(sizeY));
                    // As in the tile request, empty and null forecastTime both fall back to the
                    // timestamp.
                    put("layers", TextUtils.isEmpty(forecastTime) ? timestamp : forecastTime);
                    put("time", timestamp);
                }}));

        this.code = code;
        this.config = category;
        this.forecastTime = forecastTime;
    }
}
