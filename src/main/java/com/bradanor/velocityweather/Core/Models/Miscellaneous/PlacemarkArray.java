package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of Placemark items that a request delivers.
 */
public class PlacemarkArray extends APIList<Placemark> {
    public PlacemarkArray(List<Placemark> items) {
        super(items);
    }
}
