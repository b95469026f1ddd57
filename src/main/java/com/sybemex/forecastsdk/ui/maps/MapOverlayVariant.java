package com.sybemex.forecastsdk.ui.maps;

/**
 * One UTC-offset variant of a map product: its offset in hours, its configuration name and its id.
 */
public class MapOverlayVariant {
    public final int utcOffset;
    public final String name;
    public final int productId;

    public MapOverlayVariant(int utcOffset, String name, int productId) {
        this.utcOffset = utcOffset;
        this.name = name;
        this.productId = productId;
    }
}
