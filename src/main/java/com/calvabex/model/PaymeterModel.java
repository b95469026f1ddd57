package com.calvabex.model;

import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The paymeter: a monthly count of free views of paid content, measured against the thresholds of
 * the config's paymeter_config_android ({"paymeter_config":[{"count":8,…},{"count":12,…},{"count":15,…}]};
 * the last count is the month's free total). The count starts again each month.
 */
public class PaymeterModel {
    private static PaymeterModel sInstance;

    public static synchronized PaymeterModel getInstance() {
        if (sInstance == null) {
            sInstance = new PaymeterModel();
        }
        return sInstance;
    }

    /** Whether a paymeter is configured; without one, paid content needs a login. */
    public boolean canUsePaymeter() {
        return !getThresholds().isEmpty();
    }

    /** Whether free views are left this month. */
    public boolean canUseFreeContent() {
        List<Integer> thresholds = getThresholds();
        return !thresholds.isEmpty() && getFreeContentUsedCount() < thresholds.get(thresholds.size() - 1);
    }

    /**
     * Whether the paymeter is shown for this view: one view before each threshold is reached, and on
     * every view once the last one is, unless the app turns the popup off (bool/showPaymeterPopup).
     */
    public boolean shallShowPaymeter() {
        List<Integer> thresholds = getThresholds();
        if (thresholds.isEmpty() || !MFApp.getContext().getResources().getBoolean(R.bool.showPaymeterPopup)) {
            return false;
        }
        int used = getFreeContentUsedCount();
        return thresholds.contains(used + 1) || used >= thresholds.get(thresholds.size() - 1);
    }

    public void incrementFreeContentUsedCount() {
        UserPrefs.setFreeStoryViewedCount(getFreeContentUsedCount() + 1);
    }

    /** This month's free views; the stored count is reset when the month has changed. */
    private int getFreeContentUsedCount() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        if (UserPrefs.getLastFreeStoryViewedInMonth() != month) {
            UserPrefs.setFreeStoryViewedCount(0);
            UserPrefs.setLastFreeStoryViewedInMonth(month);
        }
        return UserPrefs.getFreeStoryViewedCount();
    }

    /** The configured counts in order; empty when there is no paymeter or its config is malformed. */
    private List<Integer> getThresholds() {
        List<Integer> thresholds = new ArrayList<>();
        String config = AppConfig.getPaymeterConfig();
        if (TextUtils.isEmpty(config)) {
            return thresholds;
        }
        try {
            JSONArray entries = new JSONObject(config).getJSONArray("paymeter_config");
            for (int i = 0; i < entries.length(); i++) {
                if (!entries.isNull(i)) {
                    thresholds.add(entries.getJSONObject(i).getInt("count"));
                }
            }
        } catch (Exception e) {
            thresholds.clear();
        }
        return thresholds;
    }
}
