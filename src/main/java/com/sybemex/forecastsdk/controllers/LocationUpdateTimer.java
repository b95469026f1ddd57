package com.sybemex.forecastsdk.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybemex.forecastsdk.utils.Logger;

/**
 * The alarm receiver for location updates.
 * When the repeating alarm goes off, an intent
 * is broadcast so this class can handle the alarm.
 *
 */
public class LocationUpdateTimer extends BroadcastReceiver {
	private static final String TAG = "BaronWx:LocationUpdateTimer";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.iLog(TAG, "Alarm intent received", context);
		loadIfNeeded();

		if(ServerApi.getInstance().getSubscriptionId() == null) {
			ServerApi.getInstance().load();
			GPSManager.getInstance().startRequestedLocationUpdates(true);
		}
	}

	/**
	 * Sets the alarm for GPS location updates
	 *
	 */
	public static void setAlarm(Context context) {
		// Skipping when a matching PendingIntent already exists keeps a second repeating alarm
		// from being stacked.
		if (!isAlarmSet(context)) {
			AlarmManager alarmManager = (AlarmManager) context.
					getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, LocationUpdateTimer.class);
			PendingIntent pendingIntent = PendingIntent.
					getBroadcast(context, 2001, intent, 0);
			// Wall-clock alarm, first firing right away, then every 10 * 60 * 1000 = 600000 ms,
			// which is 10 minutes. RTC does not wake the device.
			alarmManager.setRepeating(AlarmManager.RTC,System.currentTimeMillis(),10 * 60 * 1000, pendingIntent);
			Logger.iLog(TAG, "Location alarm set", context);
		}
	}

	/**
	 * Cancels any set GPS location update alarms
	 */
	public static void cancelAlarm(Context context) {
		if (isAlarmSet(context)) {
			Intent intent = new Intent(context, LocationUpdateTimer.class);
			// Request code 2001 and this receiver's intent must match setAlarm, or cancel will not
			// find the alarm.
			PendingIntent pendingIntent = PendingIntent.
					getBroadcast(context, 2001, intent, 0);
			AlarmManager alarmManager=(AlarmManager) context.
					getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
			Logger.iLog(TAG, "Alarm canceled", context);
		}
	}

	/**
	 * Returns the status of the GPS location update alarms
	 */
	public static boolean isAlarmSet(Context context) {
		// FLAG_NO_CREATE returns null instead of making a new PendingIntent, so this only probes
		// for one. It uses the same code 2001 as setAlarm and cancelAlarm.
		return PendingIntent.getBroadcast(context, 2001,
				new Intent(context, LocationUpdateTimer.class),
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	private void loadIfNeeded(){
		if(!BSDeviceManager.getInstance().hasLoaded())
			BSDeviceManager.getInstance().load();
	}
}
