/*
 * Background job that fetches the alert table text from the configured URL and returns it under
 * the ALERT-TABLE-DATA key that the view model reads; any exception, including one from the
 * download, becomes a failed result with no output.
 */
package com.calvabex.alerttable;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

public class AlertTableWorker extends Worker {

    public AlertTableWorker(@NonNull Context context, @NonNull WorkerParameters workerParams ) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            String result = NetworkHelper.getDataAsString(AppConfig.getAlertTableUrl());
            Data outputData = new Data.Builder().putString("ALERT-TABLE-DATA", result).build();
            return Result.success(outputData);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return Result.failure();

    }
}
