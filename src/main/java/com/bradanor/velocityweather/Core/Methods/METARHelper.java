package com.bradanor.velocityweather.Core.Methods;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Parsers.Observation.ConditionParser;
import com.bradanor.velocityweather.Core.Requests.METARRequest;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Static builders for METAR requests. Coordinates are formatted to five decimals with Locale.US so
 * the decimal separator is always a dot.
 */
public class METARHelper {

	/**
	 * Gets a metar from the nearest station to the coordinate, using the following parameters;
	 * 		within_radius 500
	 * 		max_age		  360
	 *
	 * @param coordinate The coordinate to use.
	 */
	public static METARRequest<Condition> getMETAR(LatLng coordinate) {
		Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

		APIParameters params = new APIParameters();
		params.put("lon", String.format(Locale.US,"%.5f", coordinate.longitude));
		params.put("lat", String.format(Locale.US,"%.5f", coordinate.latitude));

		params.put("within_radius", "500");
		params.put("max_age", "360");

		return new METARRequest<>("reports/metar/nearest", params, new ConditionParser());
	}

	/**
	 * Gets a metar for the stations within radius of coordinate.
	 *
	 * @param coordinate The coordinate to use.
	 * @param radius radius around the coordinate; its absolute value is used
	 */
	public static METARRequest<Condition> getMETAR(LatLng coordinate, float radius) {
		Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

		APIParameters params = new APIParameters();
		params.put("lon", String.format(Locale.US,"%.5f", coordinate.longitude));
		params.put("lat", String.format(Locale.US,"%.5f", coordinate.latitude));

		// Negative radii are made positive rather than rejected.
		params.put("radius", String.format(Locale.US,"%.5f", Math.abs(radius)));

		return new METARRequest<>("reports/metar/radius", params, new ConditionParser());
	}

	/**
	 * Gets a metar from the closest station to coordinate.  This can be used to set a different max_age than the
	 * default.
	 *
	 * @param coordinate The coordinate to use.
	 * @param max_age A max_age value you wish to use.
	 */
	public static METARRequest<Condition> getMETAR(LatLng coordinate, int max_age) {
		Preconditions.checkNotNull(coordinate, "coordinate cannot be null");

		APIParameters params = new APIParameters();
		params.put("lon", String.format(Locale.US,"%.5f", coordinate.longitude));
		params.put("lat", String.format(Locale.US,"%.5f", coordinate.latitude));

		// max_age is sent as given without a range check, and no within_radius is sent, unlike the
		// one-argument overload.
		params.put("max_age", String.valueOf(max_age));

		return new METARRequest<>("reports/metar/nearest", params, new ConditionParser());
	}
}
