package com.bradanor.velocityweather.Core.Models.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Date;
import java.util.Objects;

/**
 * An HourlyForecast contains the data that is valid during a specific hour.
 */
public class HourlyForecast extends APIModel {

	/**
	 * A flag indicating if daylight is present.
	 */
	public final boolean daylight;

	/**
	 * The beginning of the time period over which this forecast is valid.
	 */
	public final Date validBegin;

	/**
	 * A <code>DataValue</code> representing the temperature.
	 */
	public final DataValue temperature;

	/**
	 * A <code>DataValue</code> representing the dew point.
	 */
	public final DataValue dewPoint;

	/**
	 * A <code>DataValue</code> representing the wind chill forecast.
	 */
	public final DataValue windChill;

	/**
	 * A <code>DataValue</code> representing the heat index forecast.
	 */
	public final DataValue heatIndex;

	/**
	 * A <code>DataValue</code> value describing the forecasted relative humidity.
	 */
	public final DataValue relativeHumidity;

	/**
	 * A value describing the forecasted weather symbol condition.
	 */
	public final String weatherCodeValue;

	/**
	 * A value describing the forecasted weather symbol condition in text form.
	 */
	public final String weatherCodeText;

	/**
	 * A <code>DataValue</code> value describing the forecasted precipitation probability, expressed as a percentage.
	 */
	public final DataValue precipitationProbability;

	/**
	 * A <code>DataValue</code> value describing the forecasted cloud cover condition.
	 */
	public final DataValue cloudCoverValue;

	/**
	 * A value describing the forecasted cloud cover condition in text form.
	 */
	public final String cloudCoverText;

	/**
	 * A <code>DataValue</code> value describing the forecasted wind direction.
	 */
	public final DataValue windDirection;

	/**
	 * A <code>DataValue</code> value describing the forecasted wind speed.
	 */
	public final DataValue windSpeed;

	/**
	 * A <code>DataValue</code> value describing the forecasted wind gust.
	 */
	public final DataValue windGust;

	/**
	 * A <code>DataValue</code> value describing the forecasted pressure.
	 */
	public final DataValue pressure;

	/**
	 * Constructs a new builder with the specified temperature.
	 *
	 * @param temperature DataValue
	 * @return Builder
	 */
	public static Builder builder(DataValue temperature) {
		// Temperature is the only field that must be set. The builder throws on null, and daylight
		// defaults to false.
		return new Builder(temperature);
	}

	/**
	 * Equality compares daylight, validBegin and the measured values, pressure included.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// This tests against HourlyForecast.class, not getClass(). Because the class is not final,
		// an instance of a subclass is never equal to anything, including itself when passed as
		// another reference.
		if (o == null || HourlyForecast.class != o.getClass()) return false;

		HourlyForecast that = (HourlyForecast) o;

		// Daylight is boxed to a Boolean for this call. The result is the same as comparing the
		// two booleans directly.
		if (!Objects.equals(daylight, that.daylight)) return false;
		if (!Objects.equals(validBegin, that.validBegin)) return false;
		if (!Objects.equals(temperature, that.temperature)) return false;
		if (!Objects.equals(dewPoint, that.dewPoint)) return false;
		if (!Objects.equals(heatIndex, that.heatIndex)) return false;
		if (!Objects.equals(windChill, that.windChill)) return false;
		if (!Objects.equals(cloudCoverText, that.cloudCoverText)) return false;
		if (!Objects.equals(cloudCoverValue, that.cloudCoverValue)) return false;
		if (!Objects.equals(weatherCodeText, that.weatherCodeText)) return false;
		if (!Objects.equals(weatherCodeValue, that.weatherCodeValue)) return false;
		if (!Objects.equals(relativeHumidity, that.relativeHumidity)) return false;
		if (!Objects.equals(precipitationProbability, that.precipitationProbability)) return false;
		if (!Objects.equals(windSpeed, that.windSpeed)) return false;
		if (!Objects.equals(windGust, that.windGust)) return false;
		if (!Objects.equals(pressure, that.pressure)) return false;
		return Objects.equals(windDirection, that.windDirection);
	}

	@Override
	public int hashCode() {
		// Holds the same fields as equals, so equal objects hash alike. Any
		// field added to one must be added to the other.
		return Objects.hash(daylight, validBegin, temperature, dewPoint, heatIndex, windChill, cloudCoverText,
				cloudCoverValue, weatherCodeText, weatherCodeValue, relativeHumidity, precipitationProbability,
				windSpeed, windDirection, windGust, pressure);
	}

	/**
	 * Constructs a new, immutable object from the state contained in the specified builder.
	 *
	 * @param builder Builder
	 */
	private HourlyForecast(Builder builder) {
		super();

		// Daylight is copied as a primitive, so a builder that never set it gives false.
		this.daylight = builder.daylight;
		this.validBegin = builder.validBegin;
		this.temperature = builder.temperature;
		this.dewPoint = builder.dewPoint;
		this.heatIndex = builder.heatIndex;
		this.windChill = builder.windChill;
		this.cloudCoverText = builder.cloudCoverText;
		this.cloudCoverValue = builder.cloudCoverValue;
		this.weatherCodeText = builder.weatherCodeText;
		this.weatherCodeValue = builder.weatherCodeValue;
		this.relativeHumidity = builder.relativeHumidity;
		this.precipitationProbability = builder.precipitationProbability;
		this.windSpeed = builder.windSpeed;
		this.windDirection = builder.windDirection;
		this.windGust = builder.windGust;
		this.pressure = builder.pressure;
	}

	/**
	 * Builds instances of type {@link HourlyForecast HourlyForecast}.
	 */
	public static final class Builder {

		private boolean daylight;
		private String cloudCoverText;
		private DataValue cloudCoverValue;
		private DataValue dewPoint;
		private DataValue heatIndex;
		private String weatherCodeText;
		private String weatherCodeValue;
		private DataValue pressure;
		private DataValue relativeHumidity;
		private DataValue windChill;
		private DataValue windDirection;
		private DataValue windGust;
		private DataValue windSpeed;
		private DataValue precipitationProbability;
		private Date validBegin;
		private DataValue temperature;

		/**
		 * Constructs a new builder with the specified temperature.
		 *
		 * @param temperature DataValue
		 */
		public Builder(DataValue temperature) {
			super();

			// Rejects null here, so every built HourlyForecast has a non-null temperature.
			this.temperature = Preconditions.checkNotNull(temperature, "temperature cannot be null");
		}

		/**
		 * Constructs an object by injecting the state accumulated inside this builder.
		 *
		 * @return HourlyForecast
		 */
		public HourlyForecast build() {
			// Can be called more than once. Each call makes a new instance from the builder's
			// current state.
			return new HourlyForecast(this);
		}

		/**
		 * Fills this builder with the specified cloudCoverText.
		 *
		 * @param cloudCoverText String
		 * @return Builder
		 */
		public Builder cloudCoverText(String cloudCoverText) {
			// Setters store their argument as given, null included, and return this builder for
			// chaining.
			this.cloudCoverText = cloudCoverText;
			return this;
		}

		/**
		 * Fills this builder with the specified cloudCoverValue.
		 *
		 * @param cloudCoverValue DataValue
		 * @return Builder
		 */
		public Builder cloudCoverValue(DataValue cloudCoverValue) {
			this.cloudCoverValue = cloudCoverValue;
			return this;
		}

		/**
		 * Fills this builder with the specified daylight.
		 *
		 * @param daylight boolean
		 * @return Builder
		 */
		public Builder daylight(boolean daylight) {
			this.daylight = daylight;
			return this;
		}

		/**
		 * Fills this builder with the specified dewPoint.
		 *
		 * @param dewPoint DataValue
		 * @return Builder
		 */
		public Builder dewPoint(DataValue dewPoint) {
			this.dewPoint = dewPoint;
			return this;
		}

		/**
		 * Fills this builder with the specified heatIndex.
		 *
		 * @param heatIndex DataValue
		 * @return Builder
		 */
		public Builder heatIndex(DataValue heatIndex) {
			this.heatIndex = heatIndex;
			return this;
		}

		/**
		 * Fills this builder with the specified precipitationProbability.
		 *
		 * @param precipitationProbability DataValue
		 * @return Builder
		 */
		public Builder precipitationProbability(DataValue precipitationProbability) {
			this.precipitationProbability = precipitationProbability;
			return this;
		}

		/**
		 * Fills this builder with the specified pressure.
		 *
		 * @param pressure DataValue
		 * @return Builder
		 */
		public Builder pressure(DataValue pressure) {
			this.pressure = pressure;
			return this;
		}

		/**
		 * Fills this builder with the specified relativeHumidity.
		 *
		 * @param relativeHumidity DataValue
		 * @return Builder
		 */
		public Builder relativeHumidity(DataValue relativeHumidity) {
			this.relativeHumidity = relativeHumidity;
			return this;
		}

		/**
		 * Fills this builder with the specified validBegin.
		 *
		 * @param validBegin Date
		 * @return Builder
		 */
		public Builder validBegin(Date validBegin) {
			this.validBegin = validBegin;
			return this;
		}

		/**
		 * Fills this builder with the specified weatherCodeText.
		 *
		 * @param weatherCodeText String
		 * @return Builder
		 */
		public Builder weatherCodeText(String weatherCodeText) {
			this.weatherCodeText = weatherCodeText;
			return this;
		}

		/**
		 * Fills this builder with the specified weatherCodeValue.
		 *
		 * @param weatherCodeValue String
		 * @return Builder
		 */
		public Builder weatherCodeValue(String weatherCodeValue) {
			this.weatherCodeValue = weatherCodeValue;
			return this;
		}

		/**
		 * Fills this builder with the specified windChill.
		 *
		 * @param windChill DataValue
		 * @return Builder
		 */
		public Builder windChill(DataValue windChill) {
			this.windChill = windChill;
			return this;
		}

		/**
		 * Fills this builder with the specified windDirection.
		 *
		 * @param windDirection DataValue
		 * @return Builder
		 */
		public Builder windDirection(DataValue windDirection) {
			this.windDirection = windDirection;
			return this;
		}

		/**
		 * Fills this builder with the specified windGust.
		 *
		 * @param windGust DataValue
		 * @return Builder
		 */
		public Builder windGust(DataValue windGust) {
			this.windGust = windGust;
			return this;
		}

		/**
		 * Fills this builder with the specified windSpeed.
		 *
		 * @param windSpeed DataValue
		 * @return Builder
		 */
		public Builder windSpeed(DataValue windSpeed) {
			this.windSpeed = windSpeed;
			return this;
		}
	}
}
