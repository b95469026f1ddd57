/*
 * Requests the polygon alerts from the NWS alerts API and relays the response or error to the
 * callback through a UIThreadAPICallback, which by the contract runs on the UI thread. The latest
 * request is kept so it can be cancelled.
 */
package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import com.bradanor.velocityweather.Core.Models.NWS.AlertPolygonArray;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;

/**
 * An implementation of the {@link AlertPolygonsContract.Loader} that can load the alert polygons.
 */
public class AlertPolygonsLoader implements AlertPolygonsContract.Loader
{
	/**
	 * Each getAlertPolygons call replaces this field, so cancel reaches only the most recent
	 * request.
	 */
	public TextProductRequest<AlertPolygonArray> mLoadingTask;

	@Override
	public void cancel()
	{
		// The field is not cleared after cancelling, so repeated calls cancel the same request
		// again.
		if(mLoadingTask != null)
		{
			mLoadingTask.cancel();
		}
	}

	@Override
	public void getAlertPolygons(final AlertPolygonsContract.LoadAlertPolygonsCallback callback)
	{
		mLoadingTask = VelocityWeatherAPI.nwsAlerts().getPolyAlerts();
		mLoadingTask.executeAsync(new UIThreadAPICallback<AlertPolygonArray>()
		{
			@Override
			public void onResponse(AlertPolygonArray data)
			{
				callback.onAlertPolygonsLoaded(data);
			}

			@Override
			public void onError(Error error)
			{
				// Any error is reported as unavailable data, and the error details are not passed
				// on.
				callback.onDataNotAvailable();
			}
		});
	}
}
