package com.sybemex.forecastsdk.controllers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

/**
 * This class is responsible for to run some code when the app is brought to the foreground after coming back from the background.  
 *
 */
class AppLifecycleListener implements LifecycleObserver {
	
	/**
	 * Observes the lifecycle event for when the app is brought to the foreground.
	 */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
		// app moved to foreground
    	Logger.iLog("LifecycleListener Move to foreground", ApplicationContextManager.getInstance().getAppContext());
		// Only resumes tracking and refreshes weather once startup has finished, so a foreground
		// event arriving during startup leaves tracking off until startup completes.
		if (StartupManager.getInstance().isStartupComplete()) {
			BaronForecast.getInstance().startLocationTracking();

			// A failed refresh is ignored here, so a later foreground event is the next chance to
			// refresh.
			BSFavLocManager.getInstance().fetchWeatherForLocations(new CompletionHandler() {
				@Override
				public void onSuccess() {
					Logger.iLog("LifecycleListener Move to foreground - Updated weather for locations", ApplicationContextManager.getInstance().getAppContext());
				}

				@Override
				public void onFailure(Throwable throwable) {}
			});
		}
    }
    
    /**
     * Observes the lifecycle event for when the app is put into the background or closed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
		// Tracking may keep running in the background when the device has alerts; only the manager
		// decides whether to stop it.
		BaronForecast.getInstance().stopLocationTrackingIfNoAlertsForDevice();
        Logger.iLog("LifecycleListener Move to background", ApplicationContextManager.getInstance().getAppContext());
    }
}
