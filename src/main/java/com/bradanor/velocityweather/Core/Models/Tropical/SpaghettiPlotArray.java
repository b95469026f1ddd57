package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of SpaghettiPlot items that a request delivers.
 */
public class SpaghettiPlotArray extends APIList<SpaghettiPlot> {
    public SpaghettiPlotArray(List<SpaghettiPlot> items) {
        super(items);
    }
}
