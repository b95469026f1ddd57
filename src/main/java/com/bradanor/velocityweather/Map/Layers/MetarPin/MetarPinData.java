/*
 * Holds the data behind one METAR pin: a place and an observed condition, both required, plus an
 * optional list of alerts that stays null until setAlerts is called.
 */
package com.bradanor.velocityweather.Map.Layers.MetarPin;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;

public class MetarPinData
{
	private Placemark placemark;
	private Condition condition;
	private List<Alert> alerts;

	public MetarPinData(Placemark placemark, Condition condition)
	{
		// Both required values are checked here, so getPlacemark and getCondition never return
		// null.
		this.placemark = Preconditions.checkNotNull(placemark, "placemark cannot be null");
		this.condition = Preconditions.checkNotNull(condition, "condition cannot be null");
	}

	public List<Alert> getAlerts()
	{
		return alerts;
	}

	public Condition getCondition()
	{
		return condition;
	}

	public Placemark getPlacemark()
	{
		return placemark;
	}

	/**
	 * Alerts may be null or empty; the pin's info window treats both as having no alerts.
	 */
	public void setAlerts(List<Alert> alerts)
	{
		this.alerts = alerts;
	}
}
