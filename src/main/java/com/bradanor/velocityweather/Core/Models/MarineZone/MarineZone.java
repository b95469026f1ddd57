package com.bradanor.velocityweather.Core.Models.MarineZone;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * An MarineZone represents the data of an marine zone
 */
public final class MarineZone extends APIModel {

	/**
	 * The zone's coordinate.
	 */
	public final LatLng coordinate;

	/**
	 * The zone's nws office.
	 */
	public final String nwsOfficeId;

	public final String nwsOfficeName;

	public final List<String> zones;

	/**
	 * provides a builder
	 *
	 * @return a builder
	 */
	public static Builder builder() {
		// No field is required. An empty builder gives null strings, a null coordinate and an
		// empty zones list.
		return new Builder();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact-class check is used. Fields are compared null-safely, and coordinate relies on
		// LatLng.equals.
		if (o == null || getClass() != o.getClass()) return false;

		MarineZone that = (MarineZone) o;

		if (nwsOfficeId != null ? !nwsOfficeId.equals(that.nwsOfficeId) : that.nwsOfficeId != null)
			return false;
		if (coordinate != null ? !coordinate.equals(that.coordinate) : that.coordinate != null)
			return false;
		if (nwsOfficeName != null ? !nwsOfficeName.equals(that.nwsOfficeName) : that.nwsOfficeName != null)
			return false;
		// Never null after construction, but the null branch mirrors the other fields. The lists
		// are equal only with the same zone IDs in the same order.
		return zones != null ? zones.equals(that.zones) : that.zones == null;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields as equals, with null counting as 0.
		int result = nwsOfficeId != null ? nwsOfficeId.hashCode() : 0;
		result = 31 * result + (coordinate != null ? coordinate.hashCode() : 0);
		result = 31 * result + (nwsOfficeName != null ? nwsOfficeName.hashCode() : 0);
		result = 31 * result + (zones != null ? zones.hashCode() : 0);
		return result;
	}

	/**
	 * Constructs a new, immutable object from the state contained in the specified builder.
	 *
	 * @param builder a Builder
	 */
	private MarineZone(Builder builder) {
		super();
		this.nwsOfficeId = builder.nwsOfficeId;
		this.coordinate = builder.coordinate;
		this.nwsOfficeName = builder.nwsOfficeName;
		// A null list becomes an empty list, so zones is never null. Otherwise the list is wrapped
		// read-only, not copied, so changes to the list passed to the builder stay visible.
		this.zones = builder.zones != null ? Collections.unmodifiableList(builder.zones) : Collections.<String>emptyList();
	}

	/**
	 * Builds instances of type {@link MarineZone MarineZone}.
	 */
	public static final class Builder {

		private String nwsOfficeId;
		private LatLng coordinate;
		private String nwsOfficeName;
		private List<String> zones;

		/**
		 * Constructs an object by injecting the state accumulated inside this builder.
		 *
		 * @return a MarineZone
		 */
		public MarineZone build() {
			return new MarineZone(this);
		}

		/**
		 * Fills this builder with the specified coordinate.
		 *
		 * @param coordinate a LatLng
		 * @return a Builder
		 */
		public Builder coordinate(final LatLng coordinate) {
			this.coordinate = coordinate;
			return this;
		}

		/**
		 * Fills this builder with the specified nwsOfficeId.
		 *
		 * @param nwsOfficeId a String
		 * @return a Builder
		 */
		public Builder nwsOfficeId(final String nwsOfficeId) {
			this.nwsOfficeId = nwsOfficeId;
			return this;
		}

		/**
		 * Fills this builder with the specified nwsOfficeName.
		 *
		 * @param nwsOfficeName a String
		 * @return a Builder
		 */
		public Builder nwsOfficeName(final String nwsOfficeName) {
			this.nwsOfficeName = nwsOfficeName;
			return this;
		}

		/**
		 * Fills this builder with the specified zones.
		 *
		 * @param zones a List
		 * @return a Builder
		 */
		public Builder zones(final List<String> zones) {
			// Stored by reference. The list should not be changed after build if the zones must
			// stay fixed.
			this.zones = zones;
			return this;
		}
	}
}
