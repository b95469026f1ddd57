/*
 * Keeps one shared in-memory list of alert items and downloads it again from the alert table URL
 * once it is more than two minutes old. getAlerts either returns the cached list or first runs a
 * download on the calling thread. After a successful download, lastUpdated holds the time of that
 * download. forceRefresh zeroes that timestamp, so the next non-memory call downloads again.
 */
package com.calvabex.model;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

import java.util.ArrayList;
import java.util.Date;

public class AlertTableModel {
    private boolean isDownloading = false;

    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    private static final int UPDATE_INTERVAL = 2 * 60 * 1000;

    private ArrayList<AlertTableItem> alertTableList;
    private long lastUpdated;

    private static AlertTableModel alertTableHelper;

    private AlertTableModel() {
    }

    public static AlertTableModel getInstance() {
        if (alertTableHelper == null) {
            alertTableHelper = new AlertTableModel();
        }

        return alertTableHelper;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * With getFromMemory true, no network call is made, and the result can be null before the
     * first successful download or after a failed one.
     */
    public ArrayList<AlertTableItem> getAlerts(boolean getFromMemory) {
        if (getFromMemory) {
            return alertTableList;
        } else {
            // A zero timestamp means the list was never loaded or a refresh was forced; for
            // example, a list loaded 90000 ms ago is under 120000, so the cached list is returned
            // unchanged.
            if (lastUpdated == 0
                    || ((new Date().getTime() - lastUpdated) > UPDATE_INTERVAL)) {
                if (!isDownloading && downloadAlertTable()) {
                    return alertTableList;
                }
            }

            return alertTableList;
        }
    }

    private boolean downloadAlertTable() {
        try {
            String jsonString = NetworkHelper.getDataAsString(AppConfig
                    .getAlertTableUrl());

            alertTableList = JsonParserAlertTable
                    .parseAlertTableData(jsonString);

            if (alertTableList != null && alertTableList.size() > 0) {
                lastUpdated = new Date().getTime();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failure or an empty result clears the list but keeps the old timestamp, so callers see
        // null until a later download succeeds.
        alertTableList = null;

        return false;

    }

    public AlertTableModel forceRefresh() {
        lastUpdated = 0;

        return this;
    }
}
