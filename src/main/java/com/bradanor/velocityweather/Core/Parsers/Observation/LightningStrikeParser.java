/*
 * Parses lightning strike JSON into LightningStrike objects. A coordinates array is required,
 * while intensity and time are optional. Arrays go through the base Parser into a
 * LightningStrikeArray.
 */
package com.bradanor.velocityweather.Core.Parsers.Observation;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Models.Observation.LightningStrikeArray;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for parsing Lightning Strikes into Objects.
 */
public class LightningStrikeParser extends Parser
{
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter from this
	 * ThreadLocal, created on first use.
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected SimpleDateFormat initialValue()
		{
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			// The pattern treats Z as a literal character, so the zone must be set here for times
			// to be read as GMT: "2014-02-01T22:25:00.000Z" is read as 22:25 GMT.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}
	};

	@Override
	public LightningStrike parseDataItem(JSONObject jsonObject)
	{
		JSONArray jsonCoord = jsonObject.optJSONArray("coordinates");
		if (jsonCoord == null)
		{
			return null;
		}

		LatLng coordinate = new LatLng(jsonCoord.optDouble(1), jsonCoord.optDouble(0));
		LightningStrike.Builder builder = LightningStrike.builder(coordinate);
		// A missing intensity reads as 0.
		builder.intensity(jsonObject.optInt("intensity"));

		try
		{
			// A missing time yields an empty string, which fails to parse and leaves the date
			// unset.
			String date = jsonObject.optString("time");
			builder.date(dateFormat.get().parse(date));
		}
		catch (final ParseException e)
		{
			// do nothing - the date is left unset
		}

		return builder.build();
	}

	@Override
	public LightningStrike parse(JSONObject jsonObject)
	{
		return this.parseDataItem(jsonObject);
	}

	@Override
	public LightningStrikeArray parse(JSONArray jsonArray)
	{
		APIList lightningStrikes = super.parse(jsonArray);
		return new LightningStrikeArray(lightningStrikes);
	}
}
