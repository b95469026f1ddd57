package com.bradanor.velocityweather.Map.Layers.MetarPin;

import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.Methods.METARHelper;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.Geocoder;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.CountDownLatch;

/**
 * An implementation of the {@link MetarPinContract.Loader} that can fetch the {@link MetarPinData data}
 * for the METAR pin.
 */
public class MetarPinLoader implements MetarPinContract.Loader
{
	/**
	 * Only the most recent fetch thread is kept; starting a new request does not stop an earlier
	 * one, but only the most recent one calls back.
	 */
	private Thread thread;

	@Override
	public void cancel()
	{
		if(thread != null)
		{
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void getMetarPinData(LatLng coordinate, MetarPinContract.LoadMetarPinDataCallback callback)
	{
		Preconditions.checkNotNull(coordinate, "coordinate cannot be null");
		Preconditions.checkNotNull(callback, "LoadMetarPinDataCallback cannot be null");
		// Each request starts its own thread so the blocking wait below stays off the UI thread.
		thread = new Thread(() -> fetch(coordinate, callback)); // fetch the data on a background Thread
		thread.start();
	}


	private void fetch(final LatLng coordinate, final MetarPinContract.LoadMetarPinDataCallback callback)
	{
		// One count per request: METAR, alerts and reverse geocode. Each callback counts down
		// exactly once, success or failure.
		final CountDownLatch latch = new CountDownLatch(3);
		final Results results = new Results();

		METARHelper.getMETAR(coordinate).executeAsync(new APICallback<Condition>()
		{
			@Override
			public void onResponse(Condition condition)
			{
				results.condition = condition;
				latch.countDown();
			}

			@Override
			public void onError(Error error)
			{
				latch.countDown();
			}
		});

		VelocityWeatherAPI.nwsAlerts().getAlerts(coordinate).executeAsync(new APICallback<AlertArray>()
		{
			@Override
			public void onResponse(AlertArray alerts)
			{
				results.alerts = alerts;
				latch.countDown();
			}

			@Override
			public void onError(Error error)
			{
				latch.countDown();
			}
		});

		Geocoder.reverseGeocodeCoordinate(coordinate, new Geocoder.OnGeocodeCompletionCallback()
		{
			@Override
			public void onComplete(PlacemarkArray placemarks)
			{
				// Takes the first placemark without a size check.
				results.placemark = placemarks.get(0);
				latch.countDown();
			}

			@Override
			public void onDataNotAvailable()
			{
				// When geocoding yields nothing, a placemark built from the coordinate alone is
				// used so the pin can still load.
				final Placemark placemark = Placemark.builder(coordinate).build();
				results.placemark = placemark;
				latch.countDown();
			}
		});

		try
		{
			// On interrupt the wait ends early and nothing is posted.
			latch.await();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return;
		}

		// notify the callback on the UI Thread, unless a newer request has replaced this one
		final Thread current = Thread.currentThread();
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if(thread == current)
			{
				notifyResult(results, callback);
			}
		});
	}

	private static void notifyResult(Results results, MetarPinContract.LoadMetarPinDataCallback callback)
	{
		// Placemark and condition are both required; missing alerts do not stop the load.
		if(results.placemark != null && results.condition != null)
		{
			final MetarPinData data = new MetarPinData(results.placemark, results.condition);
			data.setAlerts(results.alerts);
			callback.onMetarPinDataLoaded(data);
		}
		else
		{
			callback.onDataNotAvailable();
		}
	}
}
