package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.calvabex.activity.RequestCode;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppUpdateHelper {

    public static final String ACTION_APP_UPDATE_DOWNLOADED = "ACTION_APP_UPDATE_DOWNLOADED";

    private final int RETRY_ON_FAILURE = 3;
    private final int APP_UPDATE_CHECK_INTERVAL = 1; // in days
    private int updateRequestNumber = 0;
    private AppUpdateManager appUpdateManager = null;

    /**
     * Checks if app update date has elapsed either than 1 day (default) or
     * remote configured value.
     */
    private boolean shallCheckAppUpdate(Context context) {
        long dateCheckedLast = new UserPrefs(context).getAppUpdateCheckedDate();
        // A remote value of 0, the usual value when the key is unset, falls back to the 1-day
        // default.
        long checkIntervalInDays = RemoteConfig.getLong("AppUpdateCheckInterval");
        checkIntervalInDays = checkIntervalInDays == 0 ? APP_UPDATE_CHECK_INTERVAL : checkIntervalInDays;
        long millis = new Date().getTime() - dateCheckedLast;
        // Whole days are truncated. For example, 47 hours gives 1 day, which passes a 1-day
        // interval but not a 2-day one.
        return (TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS) >= checkIntervalInDays);
    }

    /**
     * Checks if any app update is available, if so, start app update using
     * flexible (non blocking) option unless it is blocking update.
     */
    public void checkForUpdate(final Context context) {

        // App update is only required in Section front activity
        if (!(context instanceof SectionFrontActivity)) {
            return;
        }

        if (!shallCheckAppUpdate(context)) {
            return;
        }

        appUpdateManager = AppUpdateManagerFactory.create(context);
        // The context must implement InstallStateUpdatedListener, or this cast throws. The
        // instanceof check above ensures a SectionFrontActivity.
        appUpdateManager.registerListener((InstallStateUpdatedListener) context);

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            try {
                if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)) {

                    Utils.log("Update is available");
                    int updateType = (isBlockingUpdate(appUpdateInfo)) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

                    // The check date is recorded only when an update flow starts. With no update,
                    // the check repeats on every call.
                    if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                        Utils.log("Downloading update");
                        // request code APP_UPDATE_REQUEST_CODE_BLOCKING for blocking, APP_UPDATE_REQUEST_CODE for non blocking update
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                updateType,
                                (Activity) context,
                                (updateType == AppUpdateType.IMMEDIATE) ? RequestCode.APP_UPDATE_REQUEST_CODE_BLOCKING : RequestCode.APP_UPDATE_REQUEST_CODE);

                        // Set the date and time of checked app update
                        UserPrefs userPrefs = new UserPrefs(context);
                        userPrefs.setAppUpdateCheckedDate(new Date().getTime());
                    }
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Checks if the update is blocking type. If remote config is empty or 0,
     * flexible update is used. Else, the app update version is compared with
     * the configured version code to use blocking update.
     */
    private boolean isBlockingUpdate(AppUpdateInfo appUpdateInfo) {
        int availableVersionCode = appUpdateInfo.availableVersionCode();
        String remoteMinimumVersionCode = RemoteConfig.getString("AndroidBlockingUpdateVersionCode");
        int minVersionCode = 0;
        if (!TextUtils.isEmpty(remoteMinimumVersionCode)) {
            try {
                minVersionCode = Integer.parseInt(remoteMinimumVersionCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        boolean isUpdateTypeAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        // Blocking applies when the available version is at or below the configured code. For
        // example, a configured 120 with an available 118 gives blocking. An empty or unparseable
        // value leaves 0, so only a version code of 0 or less would block.
        return ((availableVersionCode <= minVersionCode) && isUpdateTypeAllowed);
    }

    /**
     * Checks if any update is pending. A blocking update that is already in
     * progress is resumed. For flexible update, a snackbar is displayed for the
     * downloaded update.
     */
    public void checkIfAppUpdateIsPending(final Context context, View viewForSnackbar) {
        // Creates the manager if checkForUpdate never did. That path registers no install
        // listener.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            try {
                boolean isBlockingUpdate = isBlockingUpdate(appUpdateInfo);

                // If a blocking update is already in progress, resume the update flow
                if (isBlockingUpdate) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // Only an immediate flow already started by the app is resumed. Flexible
                        // downloads fall through to the snackbar branch.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, (Activity) context, RequestCode.APP_UPDATE_REQUEST_CODE_BLOCKING);
                    }
                }
                // For flexible update, show a snackbar for completed installation of downloaded update
                else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate(context, viewForSnackbar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Show snackbar for completed installation of downloaded update.
     */
    public void popupSnackbarForCompleteUpdate(Context context, View viewResId) {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }
        // Posting defers the snackbar until the view is attached. The indefinite length keeps it
        // shown until the user taps INSTALL.
        viewResId.post(() -> {
            String message = context.getString(R.string.install_update_message);
            Snackbar snackbar = Snackbar.make(viewResId, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("INSTALL", view -> {
                appUpdateManager.completeUpdate();
            });
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.setBackgroundTint(Color.argb(238, 52, 120, 23));
            snackbar.show();
        });
    }

}
