package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility class.
 */
class MapUtils
{

	private static final String TAG = "BaronWx:Util";

	/**
	 * Get a units conversion object suitable for English units.
	 */
	public static final UnitsConversion ENGLISH_UNITS_CONVERSION = new EnglishUnitsConversion();

	/**
	 * Get a units conversion object suitable for Metric units.
	 */
	public static final UnitsConversion METRIC_UNITS_CONVERSION = new MetricUnitsConversion();

	private static char getUnitsChar(String units)
	{
		if (units.length() == 0)
			return '?';
		// Only the last character of the unit string counts, upper-cased. For example "degC" is
		// treated as 'C'. An empty string gives '?', which no conversion case matches.
		return Character.toUpperCase(units.charAt(units.length() - 1));
	}

	public static String timeStr(Calendar time, boolean useMinutes, boolean useTimezone)
	{
		Context applicationContext = BaronForecast.getInstance().getApplicationContext();

		StringBuilder sb = new StringBuilder();

		// In 24-hour mode minutes are always shown, whatever useMinutes says, and no AM/PM is
		// added.
		if (DateFormat.is24HourFormat(applicationContext))
		{
			sb.append(time.get(Calendar.HOUR_OF_DAY));
			useMinutes = true;
		}
		else
		{
			int hour = time.get(Calendar.HOUR);
			// Calendar.HOUR runs from 0 to 11, so 0 is shown as 12 on the 12-hour clock.
			if (hour == 0)
				hour = 12;
			sb.append(hour);
		}

		if (useMinutes)
			sb.append(String.format(":%02d", time.get(Calendar.MINUTE)));

		if (!DateFormat.is24HourFormat(applicationContext))
		{
			if (useMinutes)
				sb.append(' ');
			int ampm = time.get(Calendar.AM_PM);
			sb.append(String.format("%s", (ampm == 0) ? "AM" : "PM"));
		}

		if (useTimezone)
		{
			TimeZone timezone = time.getTimeZone();
			sb.append(' ');
			// Uses the short daylight-saving zone name only when that instant falls within
			// daylight time.
			sb.append(timezone.getDisplayName(timezone.inDaylightTime(time.getTime()), TimeZone.SHORT));
		}

		return sb.toString();
	}

	static float getFahrenheit(float temperature, String temperatureUnits)
	{
		switch (temperatureUnits)
		{
		// This falls through on purpose: "K" is turned into Celsius first, then the "C" case turns
		// it into Fahrenheit. Any other unit, including "F", is returned unchanged.
		case "K":
			temperature = temperature - 273.15f;
		case "C":
			temperature = (temperature * 9 / 5.0f) + 32.0f;
		}
		return temperature;
	}

	static float getCelsius(float temperature, String temperatureUnits)
	{
		switch (temperatureUnits)
		{
		case "C":
			return temperature;
		case "F":
			return (temperature - 32.0f) * 5 / 9.0f;
		case "K":
			return temperature - 273.15f;
		}
		return temperature;
	}

	public static String dateStr(Calendar date)
	{
		// Formats the date as month/day/year with no zero padding. Calendar months start at 0,
		// hence the +1.
		return String.format("%1$d/%2$d/%3$d", date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR));
	}

	// A global 'degrees' symbol.
	private static final String DegreesSymbol = "\u00B0";
	private static final String DegreesCelsiusSymbol = DegreesSymbol + "C";
	private static final String DegreesFahrenheitSymbol = DegreesSymbol + "F";

	// Direction names.
	public static final String[] dirNames = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N" };

	/**
	 * Creates a new TabListener for a tab.
	 * <p>
	 * The tab will manage creating the {@link Fragment} and changing the visibility between {@link Fragment#attach} and {@link Fragment#detach}.
	 * This does not preserve any fragment state.
	 * The created fragment must have a default-argument constructor.
	 * <p>
	 * This should be called for every tab created in the action bar {@link ActionBar#newTab}.
	 *
	 * @param activity The activity active.
	 * @param tag      The tag to identify this fragment.
	 * @param cls      The class type of the fragment.
	 * @param args     The fragment arguments.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener
	{
		private final AppCompatActivity activity;
		private final String tag;
		private final Class<T> cls;
		private final Bundle args;
		private Fragment fragment;

		/**
		 * Creates a new {@link TabListener} for a tab.
		 * <p>
		 * The tab will manage creating the {@link Fragment} and changing the visibility between {@link Fragment#attach} and {@link Fragment#detach}.
		 * This does not preserve any fragment state.
		 * The created fragment must have a default-argument constructor.
		 * <p>
		 * This should be called for every tab created in the action bar {@link ActionBar#newTab}.
		 *
		 * @param activity The activity active.
		 * @param tag      The tag to identify this fragment.
		 * @param cls      The class type of the fragment.
		 */
		public TabListener(AppCompatActivity activity, String tag, Class<T> cls)
		{
			this(activity, tag, cls, null);
		}

		/**
		 * Creates a new {@link TabListener} for a tab.
		 * <p>
		 * The tab will manage creating the {@link Fragment} and changing the visibility between {@link Fragment#attach} and {@link Fragment#detach}.
		 * This does not preserve any fragment state.
		 * The created fragment must have a default-argument constructor.
		 * <p>
		 * This should be called for every tab created in the action bar {@link ActionBar#newTab}.
		 *
		 * @param activity The activity active.
		 * @param tag      The tag to identify this fragment.
		 * @param cls      The class type of the fragment.
		 * @param args     The fragment arguments.
		 */
		public TabListener(AppCompatActivity activity, String tag, Class<T> cls, Bundle args)
		{
			this.activity = activity;
			this.tag = tag;
			this.cls = cls;
			this.args = args;

			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state. If so, detach it because by default
			// the initial state of a tab is detached.
			FragmentManager fm = activity.getSupportFragmentManager();
			this.fragment = fm.findFragmentByTag(tag);

			// Detaches the fragment straight away so every tab starts detached. onTabSelected will
			// attach it again.
			if ((this.fragment != null) && !fragment.isDetached())
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.detach(this.fragment);
				ft.commit();
			}
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			if (this.fragment == null)
			{
				// If not, instantiate and add it to the activity.
				this.fragment = Fragment.instantiate(activity, cls.getName(), args);
				ft.add(android.R.id.content, fragment, tag);
			}
			else
			{
				// If it exists, simply attach it in order to show it.
				ft.attach(this.fragment);
			}
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			if (this.fragment != null)
			{
				// Detach the fragment, because another one is being attached.
				ft.detach(this.fragment);
			}
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Ignored.
		}
	}

	/**
	 * Interface to encapsulate the conversions between English Units and Metric Units.
	 */
	public static interface UnitsConversion
	{
		/**
		 * Converts a temperature from any units to English or Metric, and returns the string of data.
		 *
		 * @param temperature     The temperature to convert.
		 * @param temperatureUnit The units to convert to.
		 * @param includeDegrees  Flag for a degrees suffix.
		 * @return The converted temperature suitably formatted.
		 */
		public String getTemperature(float temperature, String temperatureUnit, boolean includeDegrees);

		/**
		 * Converts a speed from any units to English or Metric, and returns the string of data.
		 *
		 * @param speed     The speed to convert.
		 * @param speedUnit The units to convert to.
		 * @return The converted speed suitably formatted.
		 */
		public String getSpeed(float speed, String speedUnit);

		/**
		 * Converts a distance from any units to English or Metric, and returns the string of data.
		 *
		 * @param distance     The distance to convert.
		 * @param distanceUnit The units to convert to.
		 * @return The converted distance suitably formatted.
		 */
		public String getDistance(float distance, String distanceUnit);

		/**
		 * Converts a pressure from any units to English or Metric, and returns the string of data.
		 *
		 * @param pressure     The pressure to convert.
		 * @param pressureUnit The units to convert to.
		 * @return The converted pressure suitably formatted.
		 */
		public String getPressure(float pressure, String pressureUnit);
	}

	/**
	 * Class to encapsulate the conversions between English Units and Metric Units.
	 */
	public static class EnglishUnitsConversion implements UnitsConversion
	{
		/**
		 * {@inheritDoc}.
		 */
		@Override
		public String getTemperature(float temperature, String temperatureUnit, boolean includeDegrees)
		{
			// If the unit is not recognised, the value is left unconverted and the raw unit string
			// is used as the suffix.
			String degreesSuffix = temperatureUnit;

			/* Get temperature in Fahrenheit and append degrees symbol. */
			switch (MapUtils.getUnitsChar(temperatureUnit))
			{
			case 'C':
				temperature = temperature * 9 / 5.0f + 32.0f;
				degreesSuffix = DegreesFahrenheitSymbol;
				break;
			case 'K':
				temperature -= 273.15f;
				temperature = temperature * 9 / 5.0f + 32.0f;
				degreesSuffix = DegreesFahrenheitSymbol;
				break;
			case 'F':
				degreesSuffix = DegreesFahrenheitSymbol;
				break;
			}

			return includeDegrees ? String.format("%1$.0f%2$s", temperature, degreesSuffix) : String.format("%1$.0f", temperature);
		}

		/**
		 * Converts a speed from any units to English, and returns the string of data.
		 *
		 * @param speed     The speed to convert.
		 * @param speedUnit The units to convert to.
		 * @return The converted speed suitably formatted.
		 */
		@Override
		public String getSpeed(float speed, String speedUnit)
		{
			// Convert m/s to english speed
			if (speedUnit.equals("m/s"))
			{
				// Only "m/s" is converted; any other unit is printed as it is. Example: 10 m/s
				// comes out as "22 mph".
				speed = (float) (speed * 2.23693629);
				speedUnit = "mph";
			}
			return String.format("%1$.0f %2$s", speed, speedUnit);
		}

		/**
		 * Converts a distance from any units to English, and returns the string of data.
		 *
		 * @param distance     The distance to convert.
		 * @param distanceUnit The units to convert to.
		 * @return The converted distance suitably formatted.
		 */
		@Override
		public String getDistance(float distance, String distanceUnit)
		{
			if (distanceUnit.equals("m"))
			{
				distance = (float) (distance * 0.000621371192);
				distanceUnit = "mi";
			}
			return String.format("%1$.0f %2$s", distance, distanceUnit);
		}

		/**
		 * Converts a pressure from any units to English, and returns the string of data.
		 *
		 * @param pressure     The pressure to convert.
		 * @param pressureUnit The units to convert to.
		 * @return The converted pressure suitably formatted.
		 */
		@Override
		public String getPressure(float pressure, String pressureUnit)
		{
			// hPa to in pressure conversion.
			if (pressureUnit.equals("hPa"))
			{
				// Example: 1013.25 hPa comes out as "29.92 in". Any other unit passes through
				// unchanged.
				pressure = (float) (pressure * 0.0295299830714);
				pressureUnit = "in";
			}
			return String.format("%1$.2f %2$s", pressure, pressureUnit);
		}
	}

	/**
	 * Class to encapsulate the conversions between English Units and Metric Units.
	 */
	public static class MetricUnitsConversion implements UnitsConversion
	{
		/**
		 * {@inheritDoc}.
		 */
		public String getTemperature(float temperature, String temperatureUnit, boolean includeDegrees)
		{
			String degreesSuffix = temperatureUnit;

			/* Get temperature in Celsius and append degrees symbol. */
			switch (MapUtils.getUnitsChar(temperatureUnit))
			{
			case 'C':
				degreesSuffix = DegreesCelsiusSymbol;
				break;
			case 'K':
				temperature = temperature - 273.15f;
				degreesSuffix = DegreesCelsiusSymbol;
				break;
			case 'F':
				temperature = (temperature - 32.0f) * 5 / 9.0f;
				degreesSuffix = DegreesCelsiusSymbol;
				break;
			}

			return includeDegrees ? String.format("%1$.0f%2$s", temperature, degreesSuffix) : String.format("%1$.0f", temperature);
		}

		/**
		 * Converts a speed from any units to Metric, and returns the string of data.
		 *
		 * @param speed     The speed to convert.
		 * @param speedUnit The units to convert to.
		 * @return The converted speed suitably formatted.
		 */
		public String getSpeed(float speed, String speedUnit)
		{
			// Convert english speed to m/s
			if (speedUnit.equals("mph"))
			{
				speed = (float) (speed * 0.4470400004);
				speedUnit = "m/s";
			}
			return String.format("%1$.0f %2$s", speed, speedUnit);
		}

		/**
		 * Converts a distance from any units to Metric, and returns the string of data.
		 *
		 * @param distance     The distance to convert.
		 * @param distanceUnit The units to convert to.
		 * @return The converted distance suitably formatted.
		 */
		public String getDistance(float distance, String distanceUnit)
		{
			// Convert miles to kilometers.
			if (distanceUnit.equals("mi"))
			{
				distance = (float) (distance * 1.609344);
				distanceUnit = "km";
			}
			// Convert meters to kilometers.
			else if (distanceUnit.equals("m"))
			{
				// Metric distances are printed with no decimal places, so anything under 500 m
				// shows as "0 km".
				distance = (float) (distance * 0.001);
				distanceUnit = "km";
			}
			return String.format("%1$.0f %2$s", distance, distanceUnit);
		}

		/**
		 * Converts a pressure from any units to Metric, and returns the string of data.
		 *
		 * @param pressure     The pressure to convert.
		 * @param pressureUnit The units to convert to.
		 * @return The converted pressure suitably formatted.
		 */
		public String getPressure(float pressure, String pressureUnit)
		{
			// in to hPa pressure conversion.
			if (pressureUnit.equals("in"))
			{
				pressure = (float) (pressure * 33.8638866667);
				pressureUnit = "hPa";
			}
			return String.format("%1$.0f %2$s", pressure, pressureUnit);
		}
	}

	/**
	 * TaskGate class is a threading helper class for executing a list of {@link Runnable} tasks in such a way that only a specified maximum number are running simultaneously.
	 * <p>
	 * Tasks are queued; while fewer than the limit of launchers are active, a new launcher Runnable is submitted to the delegate executor, and each launcher keeps taking and running tasks from the gate queue until it is empty.
	 */
	public static class TaskGate implements Executor
	{
		/**
		 * Constructor.
		 *
		 * @param executor                The executor to for executing the task launcher runnables.
		 * @param maxSimultaneousExecutes The maximum number of tasks to allow to run simultaneously by this gate.
		 */
		public TaskGate(ScheduledThreadPoolExecutor executor, int maxSimultaneousExecutes)
		{
			this.executor = executor;
			this.limit = maxSimultaneousExecutes;
		}

		/**
		 * Enqueue a task to be run at some future time.
		 */
		public synchronized void execute(Runnable task)
		{
			// The task is queued first, then a new launcher starts only if fewer than `limit` are
			// running. Otherwise a launcher that is already running will pick the task up.
			pendingTasks.add(task);
			if (active < limit)
			{
				executor.execute(new TaskLauncher());
				// `active` counts launchers, not tasks. It goes up here and down only in getTask
				// when the queue is found empty, and both happen under this object's lock.
				active += 1;
			}
		}

		/**
		 * Enqueue a task to be enqueued for running at some future time.
		 */
		public void schedule(final Runnable task, int delay, TimeUnit unit)
		{
			executor.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					// After the delay, the task goes through the gate like any other, so the limit
					// still applies.
					execute(task);
				}
			}, delay, unit);
		}

		/**
		 * An "inversion of control" sort of object.
		 * <p>
		 * Up to the limit of this enclosing TaskGate number of these launchers
		 * may be running simultaneously, and each of these launches items from the queue until it is empty.
		 */
		private class TaskLauncher implements Runnable
		{
			@Override
			public void run()
			{
				// Keeps taking tasks until getTask returns null. That return has already reduced
				// `active`, so the launcher must stop straight away.
				for (Runnable task = getTask(); task != null; task = getTask())
				{
					try
					{
						task.run();
					}
					catch (Exception e)
					{
						// An exception in one task is logged and the launcher carries on, so a
						// failing task does not stop `active` being reduced later.
						Logger.eLog(TAG, "Background task failed", e, null);
					}
				}
			}
		}

		/**
		 * Get the next task from the queue.
		 * <p>
		 * If the queue is empty, this will return null and decrement the active count.
		 * When the active count is zero, the processing is complete.
		 *
		 * @return the next {@link Runnable} or null.
		 */
		private synchronized Runnable getTask()
		{
			if (pendingTasks.isEmpty())
			{
				active -= 1;
				return null;
			}
			else
			{
				return pendingTasks.pop();
			}
		}

		private final ScheduledThreadPoolExecutor executor;
		private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
		private final int limit;
		private int active = 0;
	}
}
