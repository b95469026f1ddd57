package com.bradanor.velocityweather.Utilities;

import android.graphics.Color;

/**
 * Colours as the API writes them.
 */
public final class ColorHelper {

    private ColorHelper() {
    }

    /**
     * Reads "#RRGGBBAA" (or "#RRGGBB", opaque) into an Android colour.
     *
     * @throws IllegalArgumentException for any other form
     */
    public static int colorFromRGBA(String rgba) {
        String hex = rgba.startsWith("#") ? rgba.substring(1) : rgba;
        if (hex.length() != 6 && hex.length() != 8) {
            throw new IllegalArgumentException("not an RGBA colour: " + rgba);
        }
        long value = Long.parseLong(hex, 16);
        if (hex.length() == 6) {
            return Color.rgb((int) (value >> 16) & 0xFF, (int) (value >> 8) & 0xFF, (int) value & 0xFF);
        }
        return Color.argb((int) value & 0xFF, (int) (value >> 24) & 0xFF, (int) (value >> 16) & 0xFF, (int) (value >> 8) & 0xFF);
    }
}
