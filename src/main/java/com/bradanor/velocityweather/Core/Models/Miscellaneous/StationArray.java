package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The list of Station items that a request delivers.
 */
public class StationArray extends APIList<Station> {
}
