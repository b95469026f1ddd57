package com.bradanor.velocityweather.Core.Models.StormVectors;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of StormVector items that a request delivers.
 */
public class StormVectorArray extends APIList<StormVector> {
    public StormVectorArray(List<StormVector> items) {
        super(items);
    }
}
