/*
 * Drives SDK startup as two state machines on one singleton. The base sequence loads managers,
 * checks the network and fetches weather; the registration sequence gets a device token, registers
 * and activates alerts, fetches subscriptions and merges locations. Each step does its work, often
 * in an async callback, and then calls nextStep or nextRegStep. Those methods tell the delegate
 * which step finished, advance the enum and run the new step. checkInternet starts registration,
 * so the two chains run side by side; presentUI ends both and reports completion only when both
 * states are COMPLETE, so whichever chain finishes second triggers it.
 */
package com.sybemex.forecastsdk.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Date;
import java.util.Timer;

import org.json.JSONObject;

public class StartupManager {
    /**
     * Optional listener; every callback is null-checked before use.
     */
    public StartupManagerDelegate delegate;
    /**
     * The order here is the order the transitions follow; NUM_CASES is never assigned by them.
     */
    enum StartupState {
        INITIALIZE,
        LOAD,
        INTERNET,
        FETCH_WEATHER,
        COMPLETE,
        NUM_CASES
    }
    enum RegistrationState {
        WAITING_TO_REGISTER,
        GENERATE_FM,
        REGISTER_ALERTS,
        ENABLE_ALERTS,
        FETCH_SUBSCRIPTIONS,
        MERGE_LOCATIONS,
        COMPLETE,
        NUM_CASES
    }
    private static final String TAG = "StartupMgr";
    /**
     * 60*60*24*30 = 2,592,000 seconds, i.e. 30 days.
     */
    private long refreshTime = 60 * 60 * 24 * 30;
    /**
     * Measured in seconds, to match the Date.getTime()/1000 values compared in fetchSubscriptions.
     */
    private long fixSubsRefreshTime = 60 * 60;  // Check location sub once an hour
    private Activity activity;
    private Timer timer;
    /**
     * Both state fields live on the singleton, so a later beginStartup resumes from wherever the
     * previous run stopped.
     */
    private StartupState state = StartupState.INITIALIZE;
    private RegistrationState regState = RegistrationState.WAITING_TO_REGISTER;
    private Context context;
    /**
     * Set to false in the constructor so isStartupComplete never returns null.
     */
    private Boolean startupIsComplete;
    private Boolean skipAlerts = false;
    private Boolean skipWeatherFetch = false;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile StartupManager instance = null;
    /**
     * Re-entry guard: set by beginStartup, and cleared by presentUI on full completion or by the
     * register and activate failure callbacks.
     */
    private boolean executingStartup = false;
    /**
     * Set while a server subscription fetch is in flight, so a second entry into
     * fetchSubscriptions does nothing.
     */
    private boolean updatingSubs = false;
    public StartupManager() {
        startupIsComplete = false;
    }
    public static StartupManager getInstance() {
        if (instance == null) {
            synchronized (StartupManager.class) {
                // Second check inside the lock: two threads may both see null above, and only the
                // first may create the instance.
                if (instance == null) {
                    instance = new StartupManager();
                }
            }
        }

        return instance;
    }
    public void beginStartup(Activity act) {
        beginStartup(act, false, false);
    }
    public void beginStartup(Activity act, Boolean skipAlerts, Boolean skipWeatherFetch) {
        // A call made while a run is active is dropped, not queued.
        if(executingStartup){
            return;
        }
        executingStartup = true;
        activity = act;
        context = act.getApplicationContext();
        this.skipAlerts = skipAlerts;
        this.skipWeatherFetch = skipWeatherFetch;
        // Recomputed first, so a run that already finished reports complete before any step runs.
        startupIsComplete = ((state == StartupState.COMPLETE) && (regState == RegistrationState.COMPLETE));
        // On a first run this is INITIALIZE, whose chain moves synchronously into LOAD.
        executeBaseStep(state);
        // Only REGISTER_ALERTS onward is re-run here, resuming a registration that stopped at a
        // failure. The earlier two states are entered through checkInternet. regState is read
        // after executeBaseStep, which may already have advanced it.
        if(!startupIsComplete && !(regState == RegistrationState.WAITING_TO_REGISTER) && !(regState == RegistrationState.GENERATE_FM)) {
            executeRegStep(regState);
        }
    }
    public Boolean isStartupComplete() {
        return startupIsComplete;
    }

    private void moveToBaseNextStep() {
        // The delegate is told about the step that just finished, before state moves on; COMPLETE
        // hits default and stays put.
        notifyUpdate(state);
        switch (state) {
            case INITIALIZE:
                state = StartupState.LOAD;
                break;

            case LOAD:
                state = StartupState.INTERNET;
                break;

            case INTERNET:
                state = StartupState.FETCH_WEATHER;
                break;

            case FETCH_WEATHER:
                state = StartupState.COMPLETE;
                break;
            default:
                break;
        }
    }
    private void nextStep()
    {
        moveToBaseNextStep();
        executeBaseStep(state);
    }
    /**
     * The parameter shadows the field; steps run for the value passed in.
     */
    private void executeBaseStep(StartupState state) {
        switch (state) {
            case INITIALIZE:
                initializeManagers(context);
                break;
            case LOAD:
                loadManagers();
                break;
            case INTERNET:
                checkInternet();
                break;
            case FETCH_WEATHER:
                fetchWeather();
                break;

            case COMPLETE:
                presentUI();
                break;
            default:
                break;
        }
    }
    private void notifyUpdate(StartupState state)
    {
        switch (state)
        {
            case INITIALIZE:
                if(delegate != null)
                    delegate.initComplete();
                break;
            case LOAD:
                if(delegate != null)
                    delegate.loadComplete();
                break;
            case INTERNET:
                if(delegate != null)
                    delegate.checkInternetComplete();
                break;
            case FETCH_WEATHER:
                if(delegate != null)
                    delegate.weatherFetchComplete();
                break;
            default:
                break;
        }
    }
    /**
     * Advances right away, so INITIALIZE goes to LOAD in the same call.
     */
    private void initializeManagers(Context context)
    {
        //Nothing to initialize here; move on to the next step.
        nextStep();
    }
    private void loadManagers()
    {
        Logger.iLog(TAG, "-- StartupManager: Load Managers", context);

        // The four loads above are called in sequence before the favorites load, which is the only
        // one whose completion is awaited.
        ServerApi.getInstance().load();
        BSDeviceManager.getInstance().load();
        BSActiveLocationManager.getInstance().load();
        BSAlertSubscriptionManager.getInstance().load();
        // Success and failure both advance, so a failed favorites load does not stop startup.
        BSFavLocManager.getInstance().load(new CompletionHandler() {
            @Override
            public void onSuccess() {
                nextStep();
            }

            @Override
            public void onFailure(Throwable e) {
                nextStep();
            }
        });
    }
    public void checkInternet() {
        if(isNetworkAvailable()) {
            // nextStep runs first, setting state to FETCH_WEATHER, and possibly on to COMPLETE if
            // the fetch is skipped, so the state check in beginRegistration passes.
            nextStep();
            // Registration starts only once, while it is still in its initial state.
            if(regState == RegistrationState.WAITING_TO_REGISTER){
                beginRegistration();
            }
        } else {
            // Nothing advances here; state stays INTERNET.
            if(delegate != null){
                delegate.noInternetFound();
            }
        }
    }
    private void fetchWeather() {
        // Weather fetching is skipped when velocity is off or the caller asked to skip; the chain
        // still moves to COMPLETE.
        if(!ServerApi.getInstance().usingVelocity() || skipWeatherFetch) {
            Logger.iLog(TAG, "fetchWeather using velocity = false", context);

            nextStep();
            return;
        }

        // Either outcome advances, so fetch errors only show up in the log.
        BSFavLocManager.getInstance().fetchWeatherForLocations(new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.iLog(TAG, "fetchWeather success", context);
                nextStep();
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.iLog(TAG, "fetchWeather failure", context);
                nextStep();
            }
        });
    }

    private void nextRegStep() {
        moveToRegistrationNextStep();
        executeRegStep(regState);
    }
    /**
     * WAITING_TO_REGISTER and COMPLETE fall to default in notifyUpdate, so no delegate callback
     * fires for them.
     */
    private void moveToRegistrationNextStep() {
        notifyUpdate(regState);
        switch (regState) {
            case WAITING_TO_REGISTER:
                regState = RegistrationState.GENERATE_FM;
                break;
            case GENERATE_FM:
                regState = RegistrationState.REGISTER_ALERTS;
                break;
            case REGISTER_ALERTS:
                regState = RegistrationState.ENABLE_ALERTS;
                break;
            case ENABLE_ALERTS:
                regState = RegistrationState.FETCH_SUBSCRIPTIONS;
                break;
            case FETCH_SUBSCRIPTIONS:
                regState = RegistrationState.MERGE_LOCATIONS;
                break;
            case MERGE_LOCATIONS:
                regState = RegistrationState.COMPLETE;
                break;
            default:
                break;
        }
    }
    private void executeRegStep(RegistrationState state) {
        switch (state) {
            case WAITING_TO_REGISTER:
                beginRegistration();
                break;

            case GENERATE_FM:
                generateFM();
                break;

            case REGISTER_ALERTS:
                registerForAlerts();
                break;

            case ENABLE_ALERTS:
                enableAlerts();
                break;

            case FETCH_SUBSCRIPTIONS:
                fetchSubscriptions();
                break;

            case MERGE_LOCATIONS:
                mergeLocationsIfNeeded();
                break;
            // Ending the registration chain here lets presentUI fire once the base chain is also
            // COMPLETE.
            case COMPLETE:
                presentUI();
                break;
            default:
                break;
        }
    }
    private void notifyUpdate(RegistrationState state)
    {
        switch (state)
        {
            case GENERATE_FM:
                if(delegate != null)
                    delegate.fmComplete();
                break;
            case REGISTER_ALERTS:
                if(delegate != null)
                    delegate.registerComplete();
                break;
            case ENABLE_ALERTS:
                if(delegate != null)
                    delegate.enableAlertsComplete();
                break;
            case FETCH_SUBSCRIPTIONS:
                if(delegate != null)
                    delegate.fetchSubscriptionsComplete();
                break;
            case MERGE_LOCATIONS:
                if(delegate != null)
                    delegate.mergeLocationsComplete();
                break;
            default:
                break;
        }
    }
    //Registration Step
    private void beginRegistration() {

        // With alerts unused or skipped, regState jumps to COMPLETE; nextRegStep then leaves it
        // there and runs presentUI.
        if(!ServerApi.getInstance().usingAlerts() || skipAlerts) {
            regState = RegistrationState.COMPLETE;
            nextRegStep();
            return;
        }
        // Registration moves to GENERATE_FM only after the base chain has reached FETCH_WEATHER or
        // COMPLETE; otherwise regState stays WAITING_TO_REGISTER.
        if(state == StartupState.FETCH_WEATHER || state == StartupState.COMPLETE){
            nextRegStep();
        }
    }
    private void generateFM() {
        // A token failure is logged and registration continues anyway.
        ServerApi.getInstance().generateDeviceToken(new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.iLog(TAG, "-- StartupManager:Generate Token: Success", context);
                nextRegStep();
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.iLog(TAG, "-- StartupManager:Generate Token: Error", context);
                nextRegStep();
            }
        });
    }
    private void registerForAlerts() {

        // Checked again because a resumed run may pass a different skipAlerts than the one that
        // started registration.
        if(!ServerApi.getInstance().usingAlerts() || skipAlerts) {
            Logger.iLog(TAG, "-- StartupManager:Register for Alerts: Skipped", context);
            nextRegStep();
            return;
        }

        // A device that already has a subscription id skips the registration call.
        if(!ServerApi.getInstance().hasSubscriptionId()) {
            Logger.iLog(TAG, "-- StartupManager:Register for Alerts", context);
            ServerApi.getInstance().register(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog(TAG, "-- StartupManager:Register for Alerts: Success", context);
                    nextRegStep();
                }

                @Override
                public void onFailure(Throwable e) {
                    Logger.iLog(TAG, "-- StartupManager:Register for Alerts: Error", context);
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // regState stays REGISTER_ALERTS and the guard is cleared, so the next
                    // beginStartup retries this step through the resume check.
                    executingStartup = false;
                }
            });
        } else {
            nextRegStep();
        }
    }
    private void enableAlerts() {

        if(!ServerApi.getInstance().usingAlerts() || skipAlerts) {
            Logger.iLog(TAG, "-- StartupManager:Enable Alerts: Skipped", context);
            nextRegStep();
            return;
        }
        // Activation is requested only when alerts are not already active.
        if(!ServerApi.getInstance().isAlertsActive()) {
            Logger.iLog(TAG, "-- StartupManager:Enable Alerts", context);
            ServerApi.getInstance().activate(new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject object) {
                    Logger.iLog(TAG, "-- StartupManager:Enable Alerts: Success " , context);
                    nextRegStep();
                }

                @Override
                public void onFailure(Throwable e) {
                    Logger.iLog(TAG, "-- StartupManager:Enable Alerts: Error", context);
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // As with registration, regState stays ENABLE_ALERTS so a later beginStartup
                    // can retry.
                    executingStartup = false;
                }
            });
        } else {
            nextRegStep();
        }
    }
    private void fetchSubscriptions() {

        if(!ServerApi.getInstance().usingAlerts()) {
            Logger.iLog(TAG, "-- StartupManager:Fetch Subscriptions: Skipped", context);
            nextRegStep();
            return;
        }

        // Returns without advancing, so the in-flight fetch's callback alone moves registration
        // on.
        if(updatingSubs)
            return;

        updatingSubs = true;

        //check sharedPrefs Here.
        //If already updated in last hour, don't run again.

        final SharedPreferences myPrefs = context.
                getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = myPrefs.edit();

        // Seconds since the epoch, the same unit as the stored timestamp.
        final long dateInSeconds = new Date().getTime()/1000;
        long lastUpdateSeconds =  myPrefs.getLong("lastUpdateSubscriptions", 0);

        // Example: 5 stored subscriptions, last update 1,000,000, now 1,002,000 gives 2,000 ≤
        // 3,600, so the fetch is skipped; at 1,004,000 the gap is 4,000 and it fetches. No
        // subscriptions, or a timestamp of 0 (never saved), always fetches; Math.abs also counts a
        // clock set back by up to an hour as recent.
        if( (BSAlertSubscriptionManager.getInstance().countSubscriptions() != 0)
                && lastUpdateSeconds != 0 && Math.abs(dateInSeconds - lastUpdateSeconds) <= fixSubsRefreshTime) {
            updatingSubs = false;
            nextRegStep();
            return;
        }

        BSAlertSubscriptionManager.getInstance().loadSubscriptionsFromServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.iLog(TAG, "-- StartupManager:Fetch Subscriptions: Completed", context);
                updatingSubs = false;
                // The time recorded is when the request began, and it is saved only on success, so
                // a failure is retried on the next run.
                editor.putLong("lastUpdateSubscriptions", dateInSeconds);
                editor.commit();
                nextRegStep();
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.iLog(TAG, "-- StartupManager:Fetch Subscriptions: Error", context);
                updatingSubs = false;
                nextRegStep();
            }
        });
    }
    private void updateSubscriptions() {

        if(!ServerApi.getInstance().usingAlerts()) {
            Logger.iLog(TAG, "-- StartupManager:Update Subscriptions: Skipped", context);
            nextRegStep();
        }
        nextRegStep();
    }
    private void mergeLocationsIfNeeded() {

        if(!ServerApi.getInstance().usingAlerts()) {
            Logger.iLog(TAG, "-- StartupManager:Fetch Subscriptions: Skipped", context);
            nextRegStep();
            return;
        }

        // Merging runs only when the saved location count disagrees with the server.
        if(BSFavLocManager.getInstance().hasLocationCountMismatch()) {
            Logger.iLog(TAG, "-- StartupManager:Detected Mismatch in saved location count.", context);
            BSFavLocManager.getInstance().mergeLocationsFromServer(context, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog(TAG, "-- StartupManager:Merge Locations: Completed", context);
                    // Resetting to INTERNET makes nextStep report checkInternetComplete, move to
                    // FETCH_WEATHER and re-fetch weather after the merge; nextRegStep then takes
                    // registration to COMPLETE.
                    state = StartupState.INTERNET;
                    nextStep();
                    nextRegStep();
                }

                @Override
                public void onFailure(Throwable e) {
                    Logger.iLog(TAG, "-- StartupManager:Merge Locations: Error", context);
                    // A failed merge still completes registration.
                    nextRegStep();
                }
            });
        } else {
            nextRegStep();
        }
    }
    private void presentUI() {
        Logger.iLog(TAG, "presentUI", context);
        // Both chains call this, so it acts only once both states are COMPLETE.
        startupIsComplete = ((state == StartupState.COMPLETE) && (regState == RegistrationState.COMPLETE));
        if (delegate != null && startupIsComplete) {
            Logger.iLog(TAG, "presentUI delegate != null", context);
            delegate.startupComplete();
            // The guard is cleared only when a delegate exists to be told.
            executingStartup = false;
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts as available; this performs no reachability test.
        return activeNetworkInfo != null;
    }
}
