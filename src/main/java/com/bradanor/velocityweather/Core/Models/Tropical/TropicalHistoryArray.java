package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public final class TropicalHistoryArray extends APIList<TropicalHistory> {
    public TropicalHistoryArray(List<TropicalHistory> list) {
        super(list);
    }

    /**
     * Returns the first history whose name matches, ignoring case, or null when there is none.
     */
    public TropicalHistory getTropicalHistory(String name) {
        Preconditions.checkNotNull(name, "name cannot be null");
        for (TropicalHistory c : this)
            if (c.name.equalsIgnoreCase(name)) {
                return c;
            }
        return null;
    }

    public TropicalHistoryArray() {
    }
}
