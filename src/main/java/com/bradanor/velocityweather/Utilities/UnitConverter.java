package com.bradanor.velocityweather.Utilities;

/**
 * Conversions for display.
 */
public final class UnitConverter {

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private UnitConverter() {
    }

    /** The 16-point compass name of a direction in degrees (0 = north, clockwise). */
    public static String degreesToCompass(double degrees) {
        int index = (int) Math.round((((degrees % 360) + 360) % 360) / 22.5) % 16;
        return COMPASS[index];
    }
}
