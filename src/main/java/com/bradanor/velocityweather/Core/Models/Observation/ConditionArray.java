package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of Condition items that a request delivers.
 */
public class ConditionArray extends APIList<Condition> {
    public ConditionArray(List<Condition> items) {
        super(items);
    }
}
