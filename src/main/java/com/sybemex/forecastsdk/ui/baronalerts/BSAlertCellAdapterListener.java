package com.sybemex.forecastsdk.ui.baronalerts;

import com.sybemex.forecastsdk.models.BSWeatherAlert;

/**
 * Handles the buttons and the "delete after 7 days" option of the alerts inbox rows.
 */
public interface BSAlertCellAdapterListener {
    void selectedAlerts(BSWeatherAlert alert, int position);

    void changedDeleteSevenDays(boolean isDelete);

    void selectedShare(BSWeatherAlert alert, int position);

    void selectedDelete(BSWeatherAlert alert, int position);

    void selectedMap(BSWeatherAlert alert, int position);
}
