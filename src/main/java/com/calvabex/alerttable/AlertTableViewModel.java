/*
 * Keeps the alert table for the screen and feeds it from a periodic background job. The first
 * getAlertTableList call creates the LiveData and calls startAutoUpdate, which enqueues the
 * network-bound worker under its class name and then watches that unique work. When a WorkInfo
 * reports a finished state, its ALERT-TABLE-DATA string is parsed and set as the new list.
 * onCleared detaches the watcher, since observeForever has no lifecycle to end it.
 */
package com.calvabex.alerttable;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlertTableViewModel extends AndroidViewModel {

    /**
     * Null until the first getAlertTableList call; creating it is what triggers scheduling, so
     * later calls reuse it without enqueuing again.
     */
    private MutableLiveData<ArrayList<AlertTableItem>> alertTableList;
    private LiveData<List<WorkInfo>> workInfoLiveData;
    private Observer<List<WorkInfo>> workInfoObserver;

    public AlertTableViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ArrayList<AlertTableItem>> getAlertTableList() {
        if ( alertTableList == null ) {
            alertTableList =  new MutableLiveData<ArrayList<AlertTableItem>>();
            startAutoUpdate();
        }
        return alertTableList;
    }

    public void startAutoUpdate() {

        // Run every 2 minutes, when network available only
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(AlertTableWorker.class, 2, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();
        // KEEP leaves an already enqueued job of the same name in place and drops this request, so
        // a new view model does not reset the schedule.
        WorkManager.getInstance(getApplication()).
                enqueueUniquePeriodicWork(AlertTableWorker.class.getName(), ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);

        // publish the parsed worker output once the work has finished
        if (workInfoObserver != null) {
            // Detaches the watcher from an earlier call so two observers never publish the same
            // result.
            workInfoLiveData.removeObserver(workInfoObserver);
        }
        workInfoLiveData = WorkManager.getInstance(getApplication())
                .getWorkInfosForUniqueWorkLiveData(AlertTableWorker.class.getName());
        workInfoObserver = ( workInfos ) -> {
                  for (WorkInfo weatherInfo : workInfos) {
                    // A periodic request never reaches a finished state while it keeps running, so
                    // this branch only fires once the work has ended. The observer is removed
                    // when this view model is cleared.
                    if (weatherInfo != null) {
                        if ( weatherInfo.getState().isFinished()) {
                            // The parser returns null for an empty array or unparsable JSON, so
                            // observers can receive null here.
                            ArrayList<AlertTableItem> dataObject = JsonParserAlertTable.parseAlertTableData(weatherInfo.getOutputData().getString("ALERT-TABLE-DATA"));
                            alertTableList.setValue(dataObject);
                        }
                    }
                  }
                };
        workInfoLiveData.observeForever(workInfoObserver);
    }

    @Override
    protected void onCleared() {
        if (workInfoObserver != null) {
            workInfoLiveData.removeObserver(workInfoObserver);
        }
        super.onCleared();
    }

}
