package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The list of TropicalCyclone items that a request delivers.
 */
public class TropicalCycloneArray extends APIList<TropicalCyclone> {
    public TropicalCycloneArray() {
    }
}
