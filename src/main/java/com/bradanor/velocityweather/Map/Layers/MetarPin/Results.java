package com.bradanor.velocityweather.Map.Layers.MetarPin;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;

import java.util.List;

/**
 * An object to store the intermediate results of the {@link MetarPinLoader}.
 */
class Results
{
	/**
	 * Written by request callbacks and read after the latch wait; a field stays null when its
	 * request failed.
	 */
	Placemark placemark;
	Condition condition;
	List<Alert> alerts;
}
