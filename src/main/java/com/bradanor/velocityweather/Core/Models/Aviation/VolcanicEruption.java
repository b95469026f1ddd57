/*
 * Holds one volcanic ash advisory for aviation as an immutable value. It carries the advisory text
 * and metadata, the volcano's identity, position and summit elevation, and lists of observed and
 * forecast ash areas, each outlined by a polygon of LatLng points. Every class here is created
 * only through its nested fluent builder: setters store values, and build() hands the builder to a
 * private constructor that copies the fields across and wraps any list as a read-only view. Unset
 * lists become empty lists, so readers never need a null check on them. Equality and hashing go
 * field by field and include the nested lists.
 */
package com.bradanor.velocityweather.Core.Models.Aviation;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class VolcanicEruption extends APIModel
{
	public final String advisoryAviationColorCode;
	public final String advisoryEruptionRawText;
	/**
	 * Held by reference, so this is the same Date instance that was passed to the builder.
	 */
	public final Date advisoryEruptionTime;
	public final String advisoryNext;
	public final String advisoryNumber;
	public final String advisoryRemarks;
	public final String advisorySource;
	/**
	 * Never null after construction; empty when the builder got no list or a null one.
	 */
	public final List<Forecast> forecasts;
	public final List<Observation> observations;
	public final String volcanoArea;
	public final LatLng volcanoCoordinate;
	public final String volcanoName;
	/**
	 * An int has no unset state, so an advisory built without volcanoNumber(int) carries 0 here.
	 */
	public final int volcanoNumber;
	public final DataValue volcanoSummitElevation;

	/**
	 * Only Builder.build() reaches this constructor, so the builder's state at that moment fixes
	 * the instance; Date, LatLng and DataValue references are shared, not copied.
	 */
	private VolcanicEruption(Builder builder)
	{
		this.advisoryNumber = builder.advisoryNumber;
		this.advisorySource = builder.advisorySource;
		this.advisoryAviationColorCode = builder.advisoryAviationColorCode;
		this.advisoryEruptionRawText = builder.advisoryEruptionRawText;
		this.advisoryEruptionTime = builder.advisoryEruptionTime;
		this.advisoryRemarks = builder.advisoryRemarks;
		this.advisoryNext = builder.advisoryNext;
		this.volcanoName = builder.volcanoName;
		this.volcanoNumber = builder.volcanoNumber;
		this.volcanoArea = builder.volcanoArea;
		this.volcanoCoordinate = builder.volcanoCoordinate;
		this.volcanoSummitElevation = builder.volcanoSummitElevation;
		// A null list becomes the immutable empty list; otherwise the caller's list is wrapped,
		// not copied, so later changes to that list show through this field and a list handed over
		// should no longer be modified.
		this.observations = builder.observations != null ? Collections.unmodifiableList(builder.observations) : Collections.emptyList();
		this.forecasts = builder.forecasts != null ? Collections.unmodifiableList(builder.forecasts) : Collections.emptyList();
	}

	/**
	 * Returns a fresh builder with every reference field null and volcanoNumber 0; calling build()
	 * on it straight away yields an advisory with empty observation and forecast lists.
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public boolean equals(final Object o) {
		//Check for object identity.
		if (this == o) {
			return true;
		}
		//type check and cast
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// After the cast, the int volcanoNumber is compared first as a cheap check that can end
		// the chain early; each reference field then counts as equal when both sides are null or
		// equals() holds.
		final VolcanicEruption that = (VolcanicEruption) o;
		// The observation and forecast lists take part here, and both element types compare by
		// value.
		return volcanoNumber == that.volcanoNumber
				&& (advisoryNumber != null ? advisoryNumber.equals(that.advisoryNumber) : that.advisoryNumber == null)
				&& (advisorySource != null ? advisorySource.equals(that.advisorySource) : that.advisorySource == null)
				&& (advisoryAviationColorCode != null ? advisoryAviationColorCode.equals(that.advisoryAviationColorCode) : that.advisoryAviationColorCode == null)
				&& (advisoryEruptionRawText != null ? advisoryEruptionRawText.equals(that.advisoryEruptionRawText) : that.advisoryEruptionRawText == null)
				&& (advisoryEruptionTime != null ? advisoryEruptionTime.equals(that.advisoryEruptionTime) : that.advisoryEruptionTime == null)
				&& (advisoryRemarks != null ? advisoryRemarks.equals(that.advisoryRemarks) : that.advisoryRemarks == null)
				&& (advisoryNext != null ? advisoryNext.equals(that.advisoryNext) : that.advisoryNext == null)
				&& (volcanoName != null ? volcanoName.equals(that.volcanoName) : that.volcanoName == null)
				&& (volcanoArea != null ? volcanoArea.equals(that.volcanoArea) : that.volcanoArea == null)
				&& (volcanoCoordinate != null ? volcanoCoordinate.equals(that.volcanoCoordinate) : that.volcanoCoordinate == null)
				&& (volcanoSummitElevation != null ? volcanoSummitElevation.equals(that.volcanoSummitElevation) : that.volcanoSummitElevation == null)
				&& (observations != null ? observations.equals(that.observations) : that.observations == null)
				&& (forecasts != null ? forecasts.equals(that.forecasts) : that.forecasts == null);
	}

	@Override
	public int hashCode() {
		// Combines the same fourteen fields that equals() compares, so equal advisories hash
		// alike; a null field adds 0, and each step multiplies the running value by 31 before
		// adding the next field. For a default-built advisory every field up to
		// volcanoSummitElevation adds 0, the empty observations list adds 1 giving 1, and
		// forecasts gives 31*1+1 = 32.
		int result = (advisoryNumber != null ? advisoryNumber.hashCode() : 0);
		result = 31 * result + (advisorySource != null ? advisorySource.hashCode() : 0);
		result = 31 * result + (advisoryAviationColorCode != null ? advisoryAviationColorCode.hashCode() : 0);
		result = 31 * result + (advisoryEruptionRawText != null ? advisoryEruptionRawText.hashCode() : 0);
		result = 31 * result + (advisoryEruptionTime != null ? advisoryEruptionTime.hashCode() : 0);
		result = 31 * result + (advisoryRemarks != null ? advisoryRemarks.hashCode() : 0);
		result = 31 * result + (advisoryNext != null ? advisoryNext.hashCode() : 0);
		result = 31 * result + (volcanoName != null ? volcanoName.hashCode() : 0);
		// The int adds its raw value, so an unset number (0) adds nothing at this step.
		result = 31 * result + (volcanoNumber);
		result = 31 * result + (volcanoArea != null ? volcanoArea.hashCode() : 0);
		result = 31 * result + (volcanoCoordinate != null ? volcanoCoordinate.hashCode() : 0);
		result = 31 * result + (volcanoSummitElevation != null ? volcanoSummitElevation.hashCode() : 0);
		result = 31 * result + (observations != null ? observations.hashCode() : 0);
		result = 31 * result + (forecasts != null ? forecasts.hashCode() : 0);
		return result;
	}

	/**
	 * Mutable, unsynchronized accumulator for one advisory; setters overwrite without checks and
	 * return the builder for chaining. Each build() call makes a new advisory from the current
	 * state, so one builder can produce several instances, but any list passed in is then shared
	 * by all of them.
	 */
	public static final class Builder {
		private String advisoryAviationColorCode;
		private String advisoryEruptionRawText;
		private Date advisoryEruptionTime;
		private String advisoryNext;
		private String advisoryNumber;
		private String advisoryRemarks;
		private String advisorySource;
		private List<Forecast> forecasts;
		private List<Observation> observations;
		private String volcanoArea;
		private LatLng volcanoCoordinate;
		private String volcanoName;
		private int volcanoNumber;
		private DataValue volcanoSummitElevation;

		public Builder advisoryAviationColorCode(final String advisoryAviationColorCode) {
			this.advisoryAviationColorCode = advisoryAviationColorCode;
			return this;
		}

		public Builder advisoryEruptionRawText(final String advisoryEruptionRawText) {
			this.advisoryEruptionRawText = advisoryEruptionRawText;
			return this;
		}

		public Builder advisoryEruptionTime(final Date advisoryEruptionTime) {
			this.advisoryEruptionTime = advisoryEruptionTime;
			return this;
		}

		public Builder advisoryNext(final String advisoryNext) {
			this.advisoryNext = advisoryNext;
			return this;
		}

		public Builder advisoryNumber(final String advisoryNumber) {
			this.advisoryNumber = advisoryNumber;
			return this;
		}

		public Builder advisoryRemarks(final String advisoryRemarks) {
			this.advisoryRemarks = advisoryRemarks;
			return this;
		}

		public Builder advisorySource(final String advisorySource) {
			this.advisorySource = advisorySource;
			return this;
		}

		/**
		 * Does no validation: any field left unset arrives as null, or 0 for volcanoNumber.
		 */
		public VolcanicEruption build() {
			return new VolcanicEruption(this);
		}

		/**
		 * Stored by reference and only wrapped at build time; passing null gives an empty list in
		 * the built advisory.
		 */
		public Builder forecasts(final List<Forecast> forecasts) {
			this.forecasts = forecasts;
			return this;
		}

		public Builder observations(final List<Observation> observations) {
			this.observations = observations;
			return this;
		}

		public Builder volcanoArea(final String volcanoArea) {
			this.volcanoArea = volcanoArea;
			return this;
		}

		public Builder volcanoCoordinate(final LatLng volcanoCoordinate) {
			this.volcanoCoordinate = volcanoCoordinate;
			return this;
		}

		public Builder volcanoName(final String volcanoName) {
			this.volcanoName = volcanoName;
			return this;
		}

		public Builder volcanoNumber(final int volcanoNumber) {
			this.volcanoNumber = volcanoNumber;
			return this;
		}

		public Builder volcanoSummitElevation(final DataValue volcanoSummitElevation) {
			this.volcanoSummitElevation = volcanoSummitElevation;
			return this;
		}
	}

	/**
	 * One forecast ash area: raw text, a validity time kept as a string, and the polygon outline,
	 * built the same way as the enclosing advisory.
	 */
	public static final class Forecast {
		public final String rawText;
		public final List<LatLng> polygon;
		public final String validTime;

		private Forecast(Builder builder)
		{
			this.rawText = builder.rawText;
			this.validTime = builder.validTime;
			// As in the enclosing class, a null polygon becomes an empty list and a given one is
			// wrapped as a read-only view of the caller's list.
			this.polygon = builder.polygon != null ? Collections.unmodifiableList(builder.polygon) : Collections.emptyList();
		}

		public static Builder builder()
		{
			return new Builder();
		}

		@Override
		public boolean equals(final Object o) {
			//Check for object identity.
			if (this == o) {
				return true;
			}
			//type check and cast
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final Forecast forecast = (Forecast) o;
			return (rawText != null ? rawText.equals(forecast.rawText) : forecast.rawText == null)
					&& (validTime != null ? validTime.equals(forecast.validTime) : forecast.validTime == null)
					&& (polygon != null ? polygon.equals(forecast.polygon) : forecast.polygon == null);
		}

		@Override
		public int hashCode() {
			// Hashes the three fields equals() uses; a forecast built with nothing set hashes to
			// 31*(31*0+0)+1 = 1, because the empty polygon list hashes to 1.
			int result = (rawText != null ? rawText.hashCode() : 0);
			result = 31 * result + (validTime != null ? validTime.hashCode() : 0);
			result = 31 * result + (polygon != null ? polygon.hashCode() : 0);
			return result;
		}

		public static final class Builder {
			private String rawText;
			private List<LatLng> polygon;
			private String validTime;

			public Forecast build() {
				return new Forecast(this);
			}

			public Builder polygon(final List<LatLng> polygon) {
				this.polygon = polygon;
				return this;
			}

			public Builder rawText(final String rawText) {
				this.rawText = rawText;
				return this;
			}

			public Builder validTime(final String validTime) {
				this.validTime = validTime;
				return this;
			}

			/**
			 * The private constructor leaves Forecast.builder() as the only way to obtain this
			 * builder.
			 */
			private Builder() {}
		}
	}

	/**
	 * Observation compares by value like Forecast, so lists of them compare by content.
	 */
	public static final class Observation {
		public final String rawText;
		/**
		 * A plain string, unlike the enclosing advisory's Date-typed advisoryEruptionTime.
		 */
		public final String issueTime;
		public final List<LatLng> polygon;

		private Observation(Builder builder)
		{
			this.rawText = builder.rawText;
			this.issueTime = builder.issueTime;
			this.polygon = builder.polygon != null ? Collections.unmodifiableList(builder.polygon) : Collections.emptyList();
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final Observation observation = (Observation) o;
			return (rawText != null ? rawText.equals(observation.rawText) : observation.rawText == null)
					&& (issueTime != null ? issueTime.equals(observation.issueTime) : observation.issueTime == null)
					&& (polygon != null ? polygon.equals(observation.polygon) : observation.polygon == null);
		}

		@Override
		public int hashCode() {
			// Same scheme as Forecast.hashCode() with issueTime in the middle slot, so an
			// observation and a forecast with matching text, time string and polygon hash alike
			// yet never compare equal, because the getClass() check in equals() rejects the pair.
			int result = (rawText != null ? rawText.hashCode() : 0);
			result = 31 * result + (issueTime != null ? issueTime.hashCode() : 0);
			result = 31 * result + (polygon != null ? polygon.hashCode() : 0);
			return result;
		}

		public static Builder builder()
		{
			return new Builder();
		}

		public static final class Builder {
			private String rawText;
			private String issueTime;
			private List<LatLng> polygon;

			/**
			 * Unset rawText and issueTime arrive as null; an unset or null polygon arrives as an
			 * empty list.
			 */
			public Observation build() {
				return new Observation(this);
			}

			public Builder issueTime(final String issueTime) {
				this.issueTime = issueTime;
				return this;
			}

			public Builder polygon(final List<LatLng> polygon) {
				this.polygon = polygon;
				return this;
			}

			public Builder rawText(final String rawText) {
				this.rawText = rawText;
				return this;
			}
		}
	}

}
