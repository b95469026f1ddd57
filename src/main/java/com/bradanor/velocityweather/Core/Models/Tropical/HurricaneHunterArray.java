package com.bradanor.velocityweather.Core.Models.Tropical;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of HurricaneHunter items that a request delivers.
 */
public class HurricaneHunterArray extends APIList<HurricaneHunter> {
    public HurricaneHunterArray(List<HurricaneHunter> items) {
        super(items);
    }
}
