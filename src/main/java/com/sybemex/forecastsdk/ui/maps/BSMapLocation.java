package com.sybemex.forecastsdk.ui.maps;

import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.pins.PinController;

/**
 * A location as the map shows it: the device's, a favourite or a temporary one, and whether it is
 * the active or the selected one.
 */
public class BSMapLocation {
    public BSLocationModel location;
    public boolean isCurrent;
    public boolean isActive;
    public boolean isSelected;
    public boolean isTemporary;

    public BSMapLocation(BSLocationModel location) {
        this.location = location;
    }

    /** The id of the location's pin: the device pin's for the device location, else the location's. */
    public String getID() {
        return isCurrent ? PinController.DEVICE_LOCATION_PIN_ID : location.getUuid();
    }
}
