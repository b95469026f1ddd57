/*
 * Holds the settings shared by storm-vector layers: a required list of type names to show and an
 * optional radar site, with the layer drawn at z-index 998. The one-argument form leaves
 * nexradSite null, which BaronStormVectorsLoader treats as no site.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public abstract class StormVectorsLayerOptions extends LayerOptions {
  //region Properties

  public List<String> displayTypes;

  public String nexradSite;

  //endregion

  //region Initiators

  public StormVectorsLayerOptions(List<String> displayTypes) {
    Preconditions.checkNotNull(displayTypes, "displaysTypes cannot be null");

    this.displayTypes = displayTypes;

    zIndex(998.0f);
  }

  public StormVectorsLayerOptions(String nexradSite, List<String> displayTypes) {
    this(displayTypes);

    Preconditions.checkNotNull(nexradSite, "nexradSite cannot be null");

    this.nexradSite = nexradSite;
  }

  //endregion
}
