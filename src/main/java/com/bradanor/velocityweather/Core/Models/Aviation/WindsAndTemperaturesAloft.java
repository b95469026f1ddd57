/*
 * Holds the winds and temperatures aloft forecasts for one zone as an immutable list of raw
 * forecast entries, each with an issue time and a validity window. Both classes are built only
 * through nested builders whose private constructors are reached via the static builder() methods.
 * build() copies the fields and wraps the forecast list as a read-only view, substituting an empty
 * list for null.
 */
package com.bradanor.velocityweather.Core.Models.Aviation;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class WindsAndTemperaturesAloft extends APIModel
{
	public final List<Forecast> forecasts;
	public final String zoneId;

	private WindsAndTemperaturesAloft(Builder builder)
	{
		this.zoneId = builder.zoneId;
		// The caller's list is wrapped, not copied, so it should not be changed after build().
		this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.emptyList();
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static final class Builder {
		private List<Forecast> forecasts;
		private String zoneId;

		public WindsAndTemperaturesAloft build() {
			return new WindsAndTemperaturesAloft(this);
		}

		public Builder forecasts(final List<Forecast> forecasts) {
			this.forecasts = forecasts;
			return this;
		}

		public Builder zoneId(final String zoneId) {
			this.zoneId = zoneId;
			return this;
		}

		private Builder() {}
	}

	/**
	 * Overrides neither equals nor hashCode, so Forecast instances compare by identity.
	 */
	public static final class Forecast
	{
		public final String issueTime;
		public final String rawText;
		/**
		 * validBegin and validEnd are the Date instances given to the builder, and nothing here
		 * checks that begin precedes end.
		 */
		public final Date validBegin;
		public final Date validEnd;

		private Forecast(Builder builder)
		{
			this.issueTime = builder.issueTime;
			this.validBegin = builder.validBegin;
			this.validEnd = builder.validEnd;
			this.rawText = builder.rawText;
		}

		public static Builder builder()
		{
			return new Builder();
		}

		public static final class Builder {
			private String issueTime;
			private String rawText;
			private Date validBegin;
			private Date validEnd;

			public Forecast build() {
				return new Forecast(this);
			}

			public Builder issueTime(final String issueTime) {
				this.issueTime = issueTime;
				return this;
			}

			public Builder rawText(final String rawText) {
				this.rawText = rawText;
				return this;
			}

			public Builder validBegin(final Date validBegin) {
				this.validBegin = validBegin;
				return this;
			}

			public Builder validEnd(final Date validEnd) {
				this.validEnd = validEnd;
				return this;
			}

			private Builder() {}
		}
	}
}
