/*
 * Holds one map product's settings, all final and set once by the constructor.
 * MapProductController reads these fields to pick the product's layers, timing, opacity and pan
 * target.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.util.SparseArray;

public class MapProductEntry {

    final public String displayName;
    final public String code;
    final public String config;
    final public String legend;
    /**
     * A percentage. The controller turns it into opacity as 1 - transparency/100, so 30 gives 0.7.
     * It is used only when the caller passes -1.
     */
    final public int transparency;
    /**
     * A value of 0 or less makes the controller fall back to 5 minutes between frames; 600 gives
     * 10.
     */
    final public int deltaSeconds;
    /**
     * With a 5-minute delta, 12 frames give maxAge round(12*5/60) = 1 and an instance limit of 12.
     */
    final public int pastFrames;
    /**
     * Any value above 0 marks a forecast. It is used directly as maxAge and takes precedence over
     * pastFrames.
     */
    final public int futureFrames;
    /**
     * The controller pans only when neither panLat nor panLon is -1000.
     */
    final public double panLat;
    final public double panLon;
    final public int zoomLevel;
    final public boolean defaultProduct;
    final public ProductType productType;
    final public boolean lapseSync;
    final public boolean showPolygons;
    final public SparseArray<MapOverlayVariant> variants;
    final public int id;

    public enum ProductType { OVERLAY, SEVERE }

    public MapProductEntry(int id,
                           final String displayName,
                           final String code,
                           final String config,
                           final String legend,
                           final int transparency,
                           final int deltaSeconds,
                           final int pastFrames,
                           final int futureFrames,
                           final double panLat,
                           final double panLon,
                           final int zoom,
                           final boolean defaultProduct,
                           final ProductType productType,
                           final boolean lapseSync,
                           final boolean showPolygons,
                           final SparseArray<MapOverlayVariant> variants) {

        this.id = id;
        this.displayName = displayName;
        this.code = code;
        this.config = config;
        this.legend = legend;
        this.transparency = transparency;
        this.deltaSeconds = deltaSeconds;
        this.pastFrames = pastFrames;
        this.futureFrames = futureFrames;
        this.panLat = panLat;
        this.panLon = panLon;
        this.zoomLevel = zoom;
        this.defaultProduct = defaultProduct;
        this.lapseSync = lapseSync;
        this.productType = productType;
        this.variants = variants;
        this.showPolygons = showPolygons;

    }
    
    @Override
    public String toString() {
        // The text form is the display name alone.
        return this.displayName;
    }
}
