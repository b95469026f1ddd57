package com.bradanor.velocityweather.Core.Models.NWS;

import com.bradanor.velocityweather.Core.Models.APIList;

import java.util.List;

/**
 * The list of Alert items that a request delivers.
 */
public class AlertArray extends APIList<Alert> {
    public AlertArray(List<Alert> items) {
        super(items);
    }
}
