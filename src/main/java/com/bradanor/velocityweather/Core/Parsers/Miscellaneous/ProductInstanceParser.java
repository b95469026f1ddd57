package com.bradanor.velocityweather.Core.Parsers.Miscellaneous;

import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Models.ProductInstanceArray;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for creating ProductInstance components
 */

public class ProductInstanceParser
{
	/**
	 * A limit of 0 or less means no cap on the number of instances returned.
	 */
	private final int limit;
	/**
	 * An hours value of 0 turns off the time window filter.
	 */
	private final int hours;

	public ProductInstanceParser(int hours, int limit)
	{
		this.limit = limit;
		this.hours = hours;
	}

	/**
	 * Parses Products that return a single time and a list of valid times
	 *
	 * @param jsonValidTimes JSON array of time strings
	 * @return List of valid times sorted in ascending order with only future times included
	 */
	private List<ProductInstance> parseValidTimes(JSONArray jsonValidTimes)
	{
		Preconditions.checkNotNull(jsonValidTimes, "jsonValidTimes cannot be null");

		final Date now = new Date();
		// Example: 3 hours gives 3 * 3,600,000 = 10,800,000 ms. The product is computed in long.
		final long range = this.hours * 60L * 60 * 1000;    // hours converted to milleseconds

		List<ProductInstance> productInstances = new ArrayList<>();
		for (int i = 0; i < jsonValidTimes.length(); i++)
		{
			try
			{
				String date = jsonValidTimes.getString(i);

				ProductInstance instance = new ProductInstance(date, date);
				// Keeps a time only if it is later than now and, unless hours is 0, within the
				// window either side of now.
				if ((this.hours == 0 || Math.abs(now.getTime() - instance.date.getTime()) < range)
						&& instance.date.after(now))    // only add time in the future
				{
					productInstances.add(instance);
				}
			}
			catch (JSONException | ParseException e)
			{
				e.printStackTrace();
			}
		}

		// sort the times in ascending order
		Collections.sort(productInstances, (lhs, rhs) -> compareByDate(lhs, rhs));

		// Truncates after sorting, so the cap keeps the earliest future times.
		int maxInstances = (this.limit > 0) ? Math.min(this.limit, productInstances.size()) : productInstances.size();
		// subList returns a view that shares storage with the list built here.
		return productInstances.subList(0, maxInstances);
	}

	/**
	 * Parses a JSON array of time objects with created and time dates. This structure looks
	 * something like this.
	 * [
	 * {
	 * "time": "2014-02-01T22:25:00.000Z",
	 * "created": "2014-02-01T22:30:00.000Z"
	 * },
	 * {
	 * "time": "2014-02-01T21:20:00.000Z",
	 * "created": "2014-02-01T22:19:00.000Z"
	 * }
	 * ]
	 *
	 * @param jsonArray JSON array of time objects
	 * @return List of product instances in the order of the array
	 */
	private List<ProductInstance> parseTimeObjects(JSONArray jsonArray)
	{
		Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");

		final Date now = new Date();
		final long range = this.hours * 60L * 60 * 1000;    // hours converted to milleseconds

		List<ProductInstance> productInstances = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String time = jsonObject.getString("time");
				String created = jsonObject.getString("created");

				ProductInstance instance = new ProductInstance(time, created);

				// Uses the absolute difference, so times before and after now are both kept when
				// within the window.
				if (this.hours == 0 || Math.abs(now.getTime() - instance.date.getTime()) < range)
				{
					productInstances.add(instance);
				}
			}
			catch (JSONException | ParseException e)
			{
				e.printStackTrace();
			}
		}

		int maxInstances = (this.limit > 0) ? Math.min(this.limit, productInstances.size()) : productInstances.size();
		return productInstances.subList(0, maxInstances);
	}

	public ProductInstanceArray parse(JSONArray jsonArray)
	{
		Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");

		JSONObject timeData = jsonArray.optJSONObject(0);
		// The valid-times layout is recognized only when the first element is an object with
		// exactly three keys. Any other shape falls through to the time-object layout.
		if (timeData != null && timeData.length() == 3)
		{
			// a single date string and then an array of strings for the valid times
			JSONArray jsonValidTimes = timeData.optJSONArray("valid_times");
			String jsonTime = timeData.optString("time");

			if (jsonValidTimes != null && jsonTime != null)
			{
				List<ProductInstance> instances = parseValidTimes(jsonValidTimes);
				return new ProductInstanceArray(instances, jsonTime);
			}

			// A three-key object without a "valid_times" array gives null rather than an empty
			// result.
			return null;
		}

		// otherwise all of the times are objects with created/time pairs
		List<ProductInstance> instances = parseTimeObjects(jsonArray);
		return new ProductInstanceArray(instances);
	}

	private static int compareByDate(ProductInstance lhs, ProductInstance rhs)
	{
		return lhs.date.compareTo(rhs.date);
	}
}
