package com.bradanor.velocityweather.Map.Layers.StormVectors.NWS;

import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@code NWSStormVectorsLayerOptions} holds the options of a layer that shows NWS storm vectors.
 */
public final class NWSStormVectorsLayerOptions extends StormVectorsLayerOptions {
    /**
     * Creates a new {@code NWSStormVectorsLayerOptions} with
     * the following types of storm vectors shown:
     * <p>
     * <ul>
     *  <li>Tornado High</li>
     *  <li>Tornado Low</li>
     *  <li>High winds</li>
     *  <li>Extreme Hail</li>
     *  <li>Hail</li>
     *  <li>TVS</li>
     *  <li>MESO</li>
     *  <li>Severe Hail</li>
     *  <li>NWS Hail</li>
     *  <li>Storm</li>
     * </ul>
     * </p>
     */
    public NWSStormVectorsLayerOptions() {
        // The default list is built with an anonymous ArrayList subclass; the super constructor
        // receives it as the shown types, in this order.
        super(new ArrayList<String>() {{
            add("Tornado High");
            add("Tornado Low");
            add("High winds");
            add("Extreme Hail");
            add("Hail");
            add("TVS");
            add("MESO");
            add("Severe Hail");
            add("NWS Hail");
            add("Storm");
        }});
    }

    /**
     * Creates a new {@code NWSStormVectorsLayerOptions} with the specified types of
     * storm vectors shown.
     *
     * @param types the type of storm vectors to show.
     */
    public NWSStormVectorsLayerOptions(List<String> types) {
        super(types);
    }

    /**
     * Creates a new {@code NWSStormVectorsLayerOptions} with the specified types of
     * storm vectors shown.
     *
     * @param site the nexrad site code used to query for nws storm vectors.
     * @param types the type of storm vectors to show.
     */
    public NWSStormVectorsLayerOptions(String site, List<String> types) {
        super(site, types);
    }

    /**
     * Creates a new {@code NWSStormVectorsLayerOptions} with the default types of
     * storm vectors shown, for the given nexrad site.
     *
     * @param nexradSite the nexrad site code used to query for nws storm vectors.
     */
    public NWSStormVectorsLayerOptions(String nexradSite) {
        // Delegating to the no-arg constructor first gives the default type list; the site is
        // assigned afterwards and rejected if null.
        this();
        Preconditions.checkNotNull(nexradSite, "nexradSite cannot be null");
        // nexradSite is inherited from StormVectorsLayerOptions and overwritten here, after the
        // super constructor has run.
        this.nexradSite = nexradSite;
    }
}
