/*
 * Holds a list of cone forecasts that can be looked up by storm name.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public final class TropicalConeForecastArray extends APIList<TropicalConeForecast> {
    public TropicalConeForecastArray() {
    }

    public TropicalConeForecastArray(List<TropicalConeForecast> list) {
        super(list);
    }

    /**
     * Walks the list in order and returns the first forecast whose name matches, ignoring case. It
     * returns null when none matches and throws when the name is null.
     */
    public TropicalConeForecast getTropicalConeForecast(String name) {
        Preconditions.checkNotNull(name, "name cannot be null");
        for (TropicalConeForecast c : this)
            if (c.name.equalsIgnoreCase(name)) {
                return c;
            }
        return null;
    }
}
