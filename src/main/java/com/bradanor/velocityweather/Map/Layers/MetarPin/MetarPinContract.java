package com.bradanor.velocityweather.Map.Layers.MetarPin;

import com.google.android.gms.maps.model.LatLng;

/**
 * The purpose of this interface is to define the Loader contract and LoadMetarPinDataCallback
 * contract for loading the metar pin data for the MetarPinLayer.
 */
public interface MetarPinContract
{
	/**
	 * Defines the Loader contract. Any class that implements this interface must have the ability
	 * to fetch the metar pin data for the specified coordinate and notify when the data has been
	 * loaded or if it is not available.
	 */
	interface Loader
	{
		/**
		 * Cancels any pending loader task. Future calls to {@link #getMetarPinData(LatLng, LoadMetarPinDataCallback)}
		 * must execute a new loader task.
		 */
		void cancel();

		/**
		 * Fetches the {@link MetarPinData} for the specified coordinate and notifies the
		 * callback when the metar pin data has successfully loaded or if it is unavailable.
		 * The {@link LoadMetarPinDataCallback#onMetarPinDataLoaded(MetarPinData)} or
		 * the {@link LoadMetarPinDataCallback#onDataNotAvailable()} must be called on the UI Thread.
		 *
		 * @param coordinate the {@link LatLng coordinate} of the metar pin data
		 * @param callback the callback to notify when the metar pin data has loaded
		 */
		void getMetarPinData(LatLng coordinate, LoadMetarPinDataCallback callback);
	}

	/**
	 * Defines the LoadMetarPinDataCallback contract. Any class that implements this contract
	 * must handle the onMetarPinDataLoaded(),and onDataNotAvailable() callbacks correctly.
	 * These callbacks must be executed on the UI Thread.
	 */
	interface LoadMetarPinDataCallback
	{
		/**
		 * Notifies the callback that the metar pin data has loaded.
		 * This callback must be correctly executed on the UI Thread.
		 *
		 * @param data the data fetched by the Loader
		 */
		void onMetarPinDataLoaded(MetarPinData data);

		/**
		 * Notifies the callback that the metar pin data is not available.
		 * This callback must be correctly executed on the UI Thread.
		 */
		void onDataNotAvailable();
	}
}
