/*
 * Supplies storm-vector layer options preset for the Baron source: the no-argument form fills
 * displayTypes with nine fixed type names, and the other forms pass a site, a type list or both to
 * the base options.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors.Baron;

import com.bradanor.velocityweather.Map.Layers.StormVectors.StormVectorsLayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class BaronStormVectorsLayerOptions extends StormVectorsLayerOptions {
  public BaronStormVectorsLayerOptions() {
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
    }});
  }

  public BaronStormVectorsLayerOptions(String nexradSite) {
    // Start from the default type list, then require and store the site.
    this();

    Preconditions.checkNotNull(nexradSite, "nexradSite cannot be null");

    this.nexradSite = nexradSite;
  }

  public BaronStormVectorsLayerOptions(List<String> displayTypes) {
    super(displayTypes);
  }

  public BaronStormVectorsLayerOptions(String nexradSite, List<String> displayTypes) {
    super(nexradSite, displayTypes);
  }
}
