/*
 * A WorkManager job that downloads the alert table from the configured URL and returns the raw
 * response text as output data under "ALERT-TABLE-DATA".
 */
package com.calvabex.myhome_section;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

public class MyHomeWorker extends Worker {

    public MyHomeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String response = NetworkHelper.getDataAsString(AppConfig.getAlertTableUrl());
            Data output = new Data.Builder().putString("ALERT-TABLE-DATA", response).build();
            return Result.success(output);
        }catch (Exception e){
            e.printStackTrace();
        }
        return Result.failure();
    }
}
