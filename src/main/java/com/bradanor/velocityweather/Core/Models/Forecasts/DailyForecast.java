package com.bradanor.velocityweather.Core.Models.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Date;
import java.util.Objects;

/**
 * A DailyForecast contains forecast data describing the conditions of a single day in a modeled forecast.
 */
public final class DailyForecast extends APIModel {

	/**
	 * The day time forecast.
	 */
	public final Forecast daytimeForecast;

	/**
	 * A daily forecast description.
	 */
	public final String description;

	/**
	 * The night time forecast.
	 */
	public final Forecast nighttimeForecast;

	/**
	 * The forecasted maximum temperature over the course of the daily forecast.
	 */
	public final DataValue temperatureMax;

	/**
	 * The forecasted minimum temperature over the course of the daily forecast.
	 */
	public final DataValue temperatureMin;

	/**
	 * Constructs a new builder for a daily forecast with the specified min and max temperatures.
	 *
	 * @param temperatureMin DataValue
	 * @param temperatureMax DataValue
	 * @return Builder
	 */
	public static Builder builder(DataValue temperatureMin, DataValue temperatureMax) {
		// Min and max are the only values a daily forecast must carry, so they are taken here
		// rather than through setters. The builder throws if either is null.
		return new Builder(temperatureMin, temperatureMax);
	}

	/**
	 * Two daily forecasts are equal when all five fields match. Any of them except the two
	 * temperatures may be null on both sides.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact-class check means an instance never equals an instance of another class, even
		// one that shares these fields.
		if (o == null || getClass() != o.getClass()) return false;

		DailyForecast that = (DailyForecast) o;

		// The temperatures are compared first. Because they are never null, a mismatch there is
		// found before the nested forecasts are compared field by field.
		if (!Objects.equals(temperatureMax, that.temperatureMax)) return false;
		if (!Objects.equals(temperatureMin, that.temperatureMin)) return false;
		if (!Objects.equals(nighttimeForecast, that.nighttimeForecast)) return false;
		if (!Objects.equals(daytimeForecast, that.daytimeForecast)) return false;
		return Objects.equals(description, that.description);
	}

	@Override
	public int hashCode() {
		// This hashes the same five fields that equals compares, so equal objects always give the
		// same hash. Keep the two lists in step when adding a field.
		return Objects.hash(temperatureMax, temperatureMin, nighttimeForecast, daytimeForecast, description);
	}

	/**
	 * Constructs a new, immutable object from the state contained in the specified builder.
	 *
	 * @param builder Builder
	 */
	private DailyForecast(Builder builder) {
		// Each field is copied once from the builder. Later changes to the builder do not reach an
		// object that is already built, but any Forecast or DataValue it holds is shared by
		// reference.
		super();

		this.description = builder.description;
		this.nighttimeForecast = builder.nighttimeForecast;
		this.daytimeForecast = builder.daytimeForecast;
		this.temperatureMax = builder.temperatureMax;
		this.temperatureMin = builder.temperatureMin;
	}

	/**
	 * A Forecast contains the data describing the conditions of a period of a day.
	 */
	public static class Forecast {

		/**
		 * The beginning of the time period over which this forecast is valid.
		 */
		public final Date validBegin;

		/**
		 * The description of the forecast.
		 */
		public final String description;

		/**
		 * The end of the time period over which this forecast is valid.
		 */
		public final Date validEnd;

		/**
		 * The forecasted cloud cover condition.
		 */
		public final DataValue cloudCoverValue;

		/**
		 * The forecasted cloud cover condition, in human-readable text form.
		 */
		public final String cloudCoverText;

		/**
		 * The code describing the forecasted weather condition, in alphanumeric form.
		 */
		public final String weatherCodeValue;

		/**
		 * The weather condition text description.
		 */
		public final String weatherCodeText;

		/**
		 * The temperature.
		 */
		public final DataValue temperature;

		/**
		 * The forecasted dew point.
		 */
		public final DataValue dewPoint;

		/**
		 * The forecasted heat index.
		 */
		public final DataValue heatIndex;

		/**
		 * The forecasted relative humidity.
		 */
		public final DataValue relativeHumidity;

		/**
		 * The forecasted precipitation probability during this time period, expressed as a percentage.
		 */
		public final DataValue precipitationProbability;

		/**
		 * The forecasted amount of liquid precipitation during this time period.
		 */
		public final DataValue precipitationLiquid;

		/**
		 * The forecasted amount of snow precipitation during this time period.
		 */
		public final DataValue precipitationSnow;

		/**
		 * The pressure.
		 */
		public final DataValue pressure;

		/**
		 * The forecasted maximum pressure over the course of the forecast time period.
		 */
		public final DataValue pressureMax;

		/**
		 * The forecasted minimum pressure over the course of the forecast time period.
		 */
		public final DataValue pressureMin;

		/**
		 * The forecasted wind chill.
		 */
		public final DataValue windChill;

		/**
		 * The forecasted wind direction.
		 */
		public final DataValue windDirection;

		/**
		 * The forecasted wind gust.
		 */
		public final DataValue windGust;

		/**
		 * The forecasted wind speed.
		 */
		public final DataValue windSpeed;

		/**
		 * The text describing the forecasted conditions.
		 */
		public final String text;

		/**
		 * Constructs a new builder with the specified temperature.
		 *
		 * @param temperature DataValue
		 * @return Builder
		 */
		public static Builder builder(DataValue temperature) {
			// Temperature is the one value a period forecast must have. The builder rejects null,
			// and every other field may stay null.
			return new Builder(temperature);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Forecast that = (Forecast) o;

			return Objects.equals(validBegin, that.validBegin)
					&& Objects.equals(description, that.description)
					&& Objects.equals(validEnd, that.validEnd)
					&& Objects.equals(cloudCoverValue, that.cloudCoverValue)
					&& Objects.equals(cloudCoverText, that.cloudCoverText)
					&& Objects.equals(weatherCodeValue, that.weatherCodeValue)
					&& Objects.equals(weatherCodeText, that.weatherCodeText)
					&& Objects.equals(temperature, that.temperature)
					&& Objects.equals(dewPoint, that.dewPoint)
					&& Objects.equals(heatIndex, that.heatIndex)
					&& Objects.equals(relativeHumidity, that.relativeHumidity)
					&& Objects.equals(precipitationProbability, that.precipitationProbability)
					&& Objects.equals(precipitationLiquid, that.precipitationLiquid)
					&& Objects.equals(precipitationSnow, that.precipitationSnow)
					&& Objects.equals(pressure, that.pressure)
					&& Objects.equals(pressureMax, that.pressureMax)
					&& Objects.equals(pressureMin, that.pressureMin)
					&& Objects.equals(windChill, that.windChill)
					&& Objects.equals(windDirection, that.windDirection)
					&& Objects.equals(windGust, that.windGust)
					&& Objects.equals(windSpeed, that.windSpeed)
					&& Objects.equals(text, that.text);
		}

		@Override
		public int hashCode() {
			return Objects.hash(validBegin, description, validEnd, cloudCoverValue, cloudCoverText,
					weatherCodeValue, weatherCodeText, temperature, dewPoint, heatIndex, relativeHumidity,
					precipitationProbability, precipitationLiquid, precipitationSnow, pressure, pressureMax,
					pressureMin, windChill, windDirection, windGust, windSpeed, text);
		}

		/**
		 * Constructs a new, immutable object from the state contained in the specified builder.
		 *
		 * @param builder Builder
		 */
		private Forecast(Builder builder) {
			// Every field is a straight copy from the builder with no checks. The valid range is
			// not ordered, so validBegin may be after validEnd or may be null.
			super();

			this.description = builder.description;
			this.validBegin = builder.validBegin;
			this.validEnd = builder.validEnd;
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
			this.precipitationSnow = builder.precipitationSnow;
			this.precipitationLiquid = builder.precipitationLiquid;
			this.windSpeed = builder.windSpeed;
			this.windDirection = builder.windDirection;
			this.windGust = builder.windGust;
			this.pressure = builder.pressure;
			this.pressureMax = builder.pressureMax;
			this.pressureMin = builder.pressureMin;
			this.text = builder.text;
		}

		/**
		 * Builds instances of type {@link DailyForecast.Forecast Forecast}.
		 */
		public static final class Builder {

			private String cloudCoverText;
			private String description;
			private DataValue cloudCoverValue;
			private DataValue dewPoint;
			private DataValue heatIndex;
			private String weatherCodeText;
			private String weatherCodeValue;
			private DataValue pressure;
			private DataValue pressureMax;
			private DataValue pressureMin;
			private DataValue relativeHumidity;
			private DataValue windChill;
			private DataValue windDirection;
			private DataValue windGust;
			private DataValue windSpeed;
			private DataValue precipitationProbability;
			private DataValue precipitationSnow;
			private DataValue precipitationLiquid;
			private String text;
			private Date validBegin;
			private Date validEnd;
			private DataValue temperature;

			/**
			 * Constructs a new builder with the specified temperature.
			 *
			 * @param temperature DataValue
			 */
			public Builder(DataValue temperature) {
				super();

				// Fails here, not at build, so a Forecast never exists without a temperature.
				this.temperature = Preconditions.checkNotNull(temperature, "temperature cannot be null");
			}

			/**
			 * Constructs an object by injecting the state accumulated inside this builder.
			 *
			 * @return DailyForecast.Forecast
			 */
			public Forecast build() {
				// Can be called more than once. Each call makes a new Forecast from the builder's
				// current state.
				return new Forecast(this);
			}

			/**
			 * Fills this builder with the specified cloudCoverText.
			 *
			 * @param cloudCoverText String
			 * @return Builder
			 */
			public Builder cloudCoverText(String cloudCoverText) {
				// Every setter below stores its argument as given, null included, and returns this
				// builder so calls can be chained.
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
			 * Fills this builder with the specified description.
			 *
			 * @param description String
			 * @return Builder
			 */
			public Builder description(String description) {
				this.description = description;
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
			 * Fills this builder with the specified precipitationLiquid.
			 *
			 * @param precipitationLiquid DataValue
			 * @return Builder
			 */
			public Builder precipitationLiquid(DataValue precipitationLiquid) {
				this.precipitationLiquid = precipitationLiquid;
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
			 * Fills this builder with the specified precipitationSnow.
			 *
			 * @param precipitationSnow DataValue
			 * @return Builder
			 */
			public Builder precipitationSnow(DataValue precipitationSnow) {
				this.precipitationSnow = precipitationSnow;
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
			 * Fills this builder with the specified pressureMax.
			 *
			 * @param pressureMax DataValue
			 * @return Builder
			 */
			public Builder pressureMax(DataValue pressureMax) {
				this.pressureMax = pressureMax;
				return this;
			}

			/**
			 * Fills this builder with the specified pressureMin.
			 *
			 * @param pressureMin DataValue
			 * @return Builder
			 */
			public Builder pressureMin(DataValue pressureMin) {
				this.pressureMin = pressureMin;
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
			 * Fills this builder with the specified text.
			 *
			 * @param text String
			 * @return Builder
			 */
			public Builder text(String text) {
				this.text = text;
				return this;
			}

			/**
			 * Fills this builder with the specified validBegin.
			 *
			 * @param validBegin Date
			 * @return Builder
			 */
			public Builder validBegin(Date validBegin) {
				// Nothing here checks that the range runs forward. An inverted range passes
				// through unchanged.
				this.validBegin = validBegin;
				return this;
			}

			/**
			 * Fills this builder with the specified validEnd.
			 *
			 * @param validEnd Date
			 * @return Builder
			 */
			public Builder validEnd(Date validEnd) {
				this.validEnd = validEnd;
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

	/**
	 * Builds instances of type {@link DailyForecast DailyForecast}.
	 */
	public static final class Builder {

		private String description;
		private DataValue temperatureMax;
		private DataValue temperatureMin;
		private Forecast daytimeForecast;
		private Forecast nighttimeForecast;

		/**
		 * Constructs a new builder for a daily forecast with the specified min and max temperatures.
		 *
		 * @param temperatureMin DataValue
		 * @param temperatureMax DataValue
		 */
		public Builder(DataValue temperatureMin, DataValue temperatureMax) {
			super();

			// Both temperatures are checked in this order, so a null min is reported even when max
			// is null too. Nothing here checks that min is at or below max.
			this.temperatureMin = Preconditions.checkNotNull(temperatureMin, "temperatureMin cannot be null");
			this.temperatureMax = Preconditions.checkNotNull(temperatureMax, "temperatureMax cannot be null");
		}

		/**
		 * Constructs an object by injecting the state accumulated inside this builder.
		 *
		 * @return DailyForecast
		 */
		public DailyForecast build() {
			// Each call gives a new DailyForecast. Forecasts passed to the setters are shared, not
			// copied.
			return new DailyForecast(this);
		}

		/**
		 * Fills this builder with the specified daytimeForecast.
		 *
		 * @param daytimeForecast Forecast
		 * @return Builder
		 */
		public Builder daytimeForecast(Forecast daytimeForecast) {
			// Null is accepted, so a day may have no daytime part.
			this.daytimeForecast = daytimeForecast;
			return this;
		}

		/**
		 * Fills this builder with the specified description.
		 *
		 * @param description String
		 * @return Builder
		 */
		public Builder description(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Fills this builder with the specified nighttimeForecast.
		 *
		 * @param nighttimeForecast Forecast
		 * @return Builder
		 */
		public Builder nighttimeForecast(Forecast nighttimeForecast) {
			// Null is accepted, so a day may have no nighttime part.
			this.nighttimeForecast = nighttimeForecast;
			return this;
		}
	}
}
