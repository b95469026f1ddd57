package com.bradanor.velocityweather.Core.Models.MarineZone;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Collections;
import java.util.List;

/**
 * An MarineForecast represents the text of a marine forecast
 */
public final class MarineForecast extends APIModel {

	/**
	 * The category.
	 */
	public final String category;

	/**
	 * The file header.
	 */
	public final String fileHeader;

	/**
	 * The full text.
	 */
	public final String text;

	/**
	 * List for a forecast for a zone for a given time
	 */
	public final List<ZoneForecast> forecasts;

	/**
	 * The header.
	 */
	public final String blockHeader;

	/**
	 * The issue time.
	 */
	public final String issueTime;

	/**
	 * The issuing office.
	 */
	public final String nwsOffice;

	/**
	 * The Zone ID
	 */
	public final String zoneId;

	/**
	 * provides a builder
	 *
	 * @return a builder
	 */
	public static Builder builder() {
		// No field is required. An empty builder gives an object with null strings and an empty
		// forecast list.
		return new Builder();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact-class check keeps equals symmetric. Each field is then compared with null
		// treated as equal to null.
		if (o == null || getClass() != o.getClass()) return false;

		MarineForecast that = (MarineForecast) o;

		if (category != null ? !category.equals(that.category) : that.category != null)
			return false;
		if (fileHeader != null ? !fileHeader.equals(that.fileHeader) : that.fileHeader != null)
			return false;
		if (zoneId != null ? !zoneId.equals(that.zoneId) : that.zoneId != null)
			return false;
		if (nwsOffice != null ? !nwsOffice.equals(that.nwsOffice) : that.nwsOffice != null)
			return false;
		if (blockHeader != null ? !blockHeader.equals(that.blockHeader) : that.blockHeader != null)
			return false;
		if (text != null ? !text.equals(that.text) : that.text != null) return false;
		// Two lists are equal only when they hold equal ZoneForecast elements in the same order.
		if (forecasts != null ? !forecasts.equals(that.forecasts) : that.forecasts != null)
			return false;
		return issueTime != null ? issueTime.equals(that.issueTime) : that.issueTime == null;
	}

	@Override
	public int hashCode() {
		// This is the 31-multiplier hash over the same eight fields equals uses. A null field adds
		// 0.
		int result = category != null ? category.hashCode() : 0;
		result = 31 * result + (fileHeader != null ? fileHeader.hashCode() : 0);
		result = 31 * result + (zoneId != null ? zoneId.hashCode() : 0);
		result = 31 * result + (nwsOffice != null ? nwsOffice.hashCode() : 0);
		result = 31 * result + (blockHeader != null ? blockHeader.hashCode() : 0);
		result = 31 * result + (text != null ? text.hashCode() : 0);
		result = 31 * result + (forecasts != null ? forecasts.hashCode() : 0);
		result = 31 * result + (issueTime != null ? issueTime.hashCode() : 0);
		return result;
	}

	/**
	 * Constructs a new, immutable object from the state contained in the specified builder.
	 *
	 * @param builder a Builder
	 */
	private MarineForecast(Builder builder) {
		super();
		this.category = builder.category;
		this.fileHeader = builder.fileHeader;
		this.zoneId = builder.zoneId;
		this.nwsOffice = builder.nwsOffice;
		this.blockHeader = builder.blockHeader;
		this.text = builder.text;
		this.issueTime = builder.issueTime;
		// A null list becomes an empty list, so the forecasts field is never null. A non-null list
		// is wrapped in a read-only view, not copied, so later changes to the list passed to the
		// builder still show through.
		this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.<ZoneForecast>emptyList();
	}

	/**
	 * A marine zone forecast.
	 */
	public static final class ZoneForecast {

		public final String period;

		public final String text;

		/**
		 * provides a builder
		 *
		 * @return a builder
		 */
		public static Builder builder() {
			// Both period and text are optional and may be null.
			return new Builder();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ZoneForecast that = (ZoneForecast) o;

			// Null-safe comparison. Two zone forecasts with both fields null are equal.
			if (text != null ? !text.equals(that.text) : that.text != null) return false;
			return period != null ? period.equals(that.period) : that.period == null;
		}

		@Override
		public int hashCode() {
			int result = text != null ? text.hashCode() : 0;
			result = 31 * result + (period != null ? period.hashCode() : 0);
			return result;
		}

		/**
		 * Constructs a new, immutable object from the state contained in the specified builder.
		 *
		 * @param builder a Builder
		 */
		private ZoneForecast(final MarineForecast.ZoneForecast.Builder builder) {
			super();
			this.text = builder.text;
			this.period = builder.period;
		}

		/**
		 * Builds instances of type {@link MarineForecast.ZoneForecast MarineForecast.ZoneForecast}.
		 */
		public static final class Builder {

			private String period;
			private String text;

			/**
			 * Constructs an object by injecting the state accumulated inside this builder.
			 *
			 * @return a ZoneForecast
			 */
			public MarineForecast.ZoneForecast build() {
				// Each call makes a new ZoneForecast from the builder's current values.
				return new ZoneForecast(this);
			}

			/**
			 * Fills this builder with the specified period.
			 *
			 * @param period a String
			 * @return a Builder
			 */
			public MarineForecast.ZoneForecast.Builder period(final String period) {
				this.period = period;
				return this;
			}

			/**
			 * Fills this builder with the specified text.
			 *
			 * @param text a String
			 * @return a Builder
			 */
			public MarineForecast.ZoneForecast.Builder text(final String text) {
				this.text = text;
				return this;
			}
		}
	}

	/**
	 * Builds instances of type {@link MarineForecast MarineForecast}.
	 */
	public static final class Builder {

		private String category;
		private String fileHeader;
		private String text;
		private List<ZoneForecast> forecasts;
		private String blockHeader;
		private String issueTime;
		private String nwsOffice;
		private String zoneId;

		/**
		 * Constructs an object by injecting the state accumulated inside this builder.
		 *
		 * @return a MarineForecast
		 */
		public MarineForecast build() {
			// Can be called again after more setters. Each build reads the list reference the
			// builder holds at that moment.
			return new MarineForecast(this);
		}

		/**
		 * Fills this builder with the specified category.
		 *
		 * @param category a String
		 * @return a Builder
		 */
		public Builder category(final String category) {
			this.category = category;
			return this;
		}

		/**
		 * Fills this builder with the specified fileHeader.
		 *
		 * @param fileHeader a String
		 * @return a Builder
		 */
		public Builder fileHeader(final String fileHeader) {
			this.fileHeader = fileHeader;
			return this;
		}

		/**
		 * Fills this builder with the specified forecasts.
		 *
		 * @param forecasts a List
		 * @return a Builder
		 */
		public Builder forecasts(final List<ZoneForecast> forecasts) {
			// The list is kept by reference. Passing null leads to an empty list in the built
			// object.
			this.forecasts = forecasts;
			return this;
		}

		/**
		 * Fills this builder with the specified blockHeader.
		 *
		 * @param blockHeader a String
		 * @return a Builder
		 */
		public Builder blockHeader(final String blockHeader) {
			this.blockHeader = blockHeader;
			return this;
		}

		/**
		 * Fills this builder with the specified issueTime.
		 *
		 * @param issueTime a String
		 * @return a Builder
		 */
		public Builder issueTime(final String issueTime) {
			this.issueTime = issueTime;
			return this;
		}

		/**
		 * Fills this builder with the specified nwsOffice.
		 *
		 * @param nwsOffice a String
		 * @return a Builder
		 */
		public Builder nwsOffice(final String nwsOffice) {
			this.nwsOffice = nwsOffice;
			return this;
		}

		/**
		 * Fills this builder with the specified text.
		 *
		 * @param text a String
		 * @return a Builder
		 */
		public Builder text(final String text) {
			this.text = text;
			return this;
		}

		/**
		 * Fills this builder with the specified zoneId.
		 *
		 * @param zoneId a String
		 * @return a Builder
		 */
		public Builder zoneId(final String zoneId) {
			this.zoneId = zoneId;
			return this;
		}
	}
}
