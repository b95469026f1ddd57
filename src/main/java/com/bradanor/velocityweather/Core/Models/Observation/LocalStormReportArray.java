package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of LocalStormReport items that a request delivers.
 */
public class LocalStormReportArray extends APIList<LocalStormReport> {
    public LocalStormReportArray(List<LocalStormReport> items) {
        super(items);
    }
}
