package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of LightningStrike items that a request delivers.
 */
public class LightningStrikeArray extends APIList<LightningStrike> {
    public LightningStrikeArray(List<LightningStrike> items) {
        super(items);
    }
}
