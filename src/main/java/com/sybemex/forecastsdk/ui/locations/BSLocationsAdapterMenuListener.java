package com.sybemex.forecastsdk.ui.locations;

/**
 * Handles the alerts check boxes and the row buttons of the locations list.
 */
public interface BSLocationsAdapterMenuListener {
    void changedCurrentLocationCheckbox(boolean isChecked);

    void changedFavLocationCheckbox(String uuid, boolean isChecked);

    void defaultUsingID(String uuid);

    void editUsingID(String uuid);

    void deleteUsingID(String uuid);

    void gpsUsingID(String uuid);
}
