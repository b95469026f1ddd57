/*
 * Holds one favorite place: its placemark with the observed condition and alerts fetched for it.
 */
package com.bradanor.velocityweather.Map.Layers.FavoritePlaces;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;

import java.util.List;

/**
 * Contains data for a single favorite place.
 */
public class FavoritePlace {
	public final Placemark placemark;
	public final Condition condition;
	/**
	 * Null when the alert request failed; readers treat a null list as no alerts.
	 */
	public final List<Alert> alerts;

	public FavoritePlace(Placemark placemark, Condition condition, List<Alert> alerts) {
		this.placemark = placemark;
		this.condition = condition;
		this.alerts = alerts;
	}
}
