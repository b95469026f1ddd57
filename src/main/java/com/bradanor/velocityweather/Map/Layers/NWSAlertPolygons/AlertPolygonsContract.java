package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;

// The purpose of this interface is to define the Loader contract and the
// LoadAlertPolygonsCallback contract for loading the Alert Polygons
public interface AlertPolygonsContract
{
	/**
	 * This interface defines the callback methods that must be executed
	 * when the {@link AlertPolygon alert polygons} have been loaded or
	 * are not available.
	 */
	interface LoadAlertPolygonsCallback
	{
		/**
		 * Notifies the callback that the {@link AlertPolygon alert polygons}
		 * have been loaded. This callback must be correctly executed on the UI Thread.
		 *
		 * @param array contains the data fetched by the loader
		 */
		void onAlertPolygonsLoaded(AlertPolygonArray array);

		/**
		 * Notifies the callback that the {@link AlertPolygon alert polygons} are
		 * not available. This callback must be correctly executed on the UI Thread.
		 */
		void onDataNotAvailable();
	}

	/**
	 * Defines the Loader contract. Any class that implements this interface must have the ability
	 * to load the {@link AlertPolygon alert polygons} and notify the 'callback' when the data has
	 * been loaded or if it is not available.
	 */
	interface Loader
	{
		/**
		 * Cancels any pending loader tasks. Future calls to {@link #getAlertPolygons(LoadAlertPolygonsCallback)}
		 * may execute a new loader task.
		 */
		void cancel();

		/**
		 * Fetches the {@link AlertPolygon alert polygons} and notifies the
		 * callback when the data has successfully loaded or if it is unavailable.
		 * The {@link LoadAlertPolygonsCallback#onAlertPolygonsLoaded(AlertPolygonArray)} and
		 * {@link LoadAlertPolygonsCallback#onDataNotAvailable()} must be executed correctly on the UI Thread.
		 *
		 * @param callback that must be notified when the alert polygon data is available
		 */
		void getAlertPolygons(LoadAlertPolygonsCallback callback);
	}
}
