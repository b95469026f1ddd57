package com.bradanor.velocityweather.Core.Models.Astronomy;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of MoonEvent items that a request delivers.
 */
public class MoonEventArray extends APIList<MoonEvent> {
    public MoonEventArray(List<MoonEvent> items) {
        super(items);
    }
}
