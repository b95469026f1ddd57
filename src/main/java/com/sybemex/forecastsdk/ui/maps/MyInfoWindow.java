/*
 * Adapts Google Maps info windows by filling one inflated balloon view with the selected pin's
 * place name, temperature and wind text, weather icon and first alert type, then returning that
 * same view as the whole window. getInfoWindow looks the marker's pin up in the map fragment and
 * passes it to updateCurrentConditions, which writes every child view and ends by asking the
 * fragment to update its progress bar. The same view is reused for every marker, so a visibility
 * set for one pin carries over to the next unless the next update changes it.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.UnitConverter;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.ui.maps.pins.PlacePin;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MyInfoWindow extends FrameLayout implements GoogleMap.InfoWindowAdapter{
	private AdvancedMapFragment tiledMapFragment;
	private PlacePin myPin;
	private TextView caption;
	private TextView text1;
	private TextView text2;
	private ImageView icon;
	
	private ImageView arrowIcon;
	private ImageView triangleIcon;
	
	/**
	 * Inflates the balloon layout into this frame with the activity's inflater and keeps the child
	 * views for later updates; the arrow starts hidden.
	 */
	public MyInfoWindow(Context context, Activity activity, AdvancedMapFragment tiledMapFragment) {
		super(context);
		this.tiledMapFragment = tiledMapFragment;
		LayoutInflater inflater=activity.getLayoutInflater();
        inflater.inflate(R.layout.location_conditions_balloon, this);
        caption=(TextView)findViewById(R.id.caption);
        text1=(TextView)findViewById(R.id.textView1);
        text2=(TextView)findViewById(R.id.textView2);
        icon=(ImageView)findViewById(R.id.weatherIcon);		
        
        arrowIcon=(ImageView)findViewById(R.id.arrowIcon);		
        triangleIcon=(ImageView)findViewById(R.id.triangleIconForAlerts);		
        
        arrowIcon.setVisibility(View.INVISIBLE);
        
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// When no pin matches the marker, the view keeps the text and icons of the last pin shown.
		myPin = tiledMapFragment.getPinForMarker(marker);
    	if(myPin != null)
    	{
    		updateCurrentConditions(myPin);
    	}
		this.setBackgroundColor(Color.BLACK);
		return this;
	}

	protected void updateCurrentConditions(PlacePin pin) {
		caption.setText(pin.loc.getNickName());

        // Nothing in this method hides the arrow again, so once it is shown it stays visible for
        // later pins.
        if (pin.loc.getUuid().contains("tempDevice")) {
            arrowIcon.setVisibility(View.VISIBLE);
        }

		// update current conditions

		Condition currentObs = pin.loc.getCondition();
		// This stays "--" only when the pin has no alert list; an empty list sets it to null,
		// which hides text2 below.
		String alertText = "--"; // initial value
		
		if (currentObs != null) {
			Units windUnit = BaronForecast.getInstance().getWindUnits();
			Units tempUnit = BaronForecast.getInstance().getTemperatureUnits();
			Double currentObsWindSpeed;
			String currentObsWindDirection;
			String currentTemperature, windInfoString;

			// store wind info
			if (currentObs.windSpeed != null) {
				currentObsWindSpeed = (Double) currentObs.windSpeed.getValue(windUnit, windUnit);
			} else {
				// -1000.0 marks a missing wind speed; the check below unboxes the Double and
				// compares the numbers.
				currentObsWindSpeed = -1000.0;
			}
			if (currentObs.windDirection != null) {
				currentObsWindDirection = UnitConverter.degreesToCompass(currentObs.windDirection.getSourceValue());
			} else {
				currentObsWindDirection = "";
			}			
			if (currentObsWindSpeed != -1000.0) {
				// Example: a speed of 12.6 with a direction of "NW" becomes "13 " plus the wind
				// label plus " NW".
				windInfoString = String.valueOf(Math.round(currentObsWindSpeed)) + " " + BaronForecast.getInstance().getWindLabel() + " " + currentObsWindDirection;
			}
			else windInfoString = "";

			// store temp info
			if (currentObs.temperature != null) {
				// Example: a temperature of 71.4 in the chosen unit becomes "71º".
				currentTemperature = String.valueOf(Math.round(currentObs.temperature.getValue(tempUnit, tempUnit))) + "\u00ba";
			}
			else currentTemperature = "";
			
			// update current temperature and wind info
			String currentConditions;
			// Example: "71º" and a wind string of "13 mph NW" combine into "71º, Wind 13 mph NW";
			// with no wind, only "71º" is shown.
			if (windInfoString.length() > 0) {
				currentConditions = currentTemperature + ", Wind " + windInfoString;
			}
			else {
				currentConditions = currentTemperature;
			}
			text1.setText(currentConditions);

            // The second argument is true at night; a result of -1 means there is no icon for this
            // weather code, so the image view is hidden.
            int iconId = ImageUtil.getSybeMexIcon(currentObs.weatherCodeValue, currentObs.daylight == false);

            if (iconId == -1) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(iconId);
            }
		}
		else {
			icon.setVisibility(View.INVISIBLE);
			text1.setText("--");			
		}

		List<Alert> alerts = null;
		alerts = pin.loc.getAlerts();
		
		if (alerts != null){
			if (alerts != null && alerts.size() > 0) {
				Alert myAlert = alerts.get(0);				
				alertText = myAlert.type;
				triangleIcon.setVisibility(View.VISIBLE);
				// A pin that has alerts also shows the arrow.
				arrowIcon.setVisibility(View.VISIBLE);
				
			}
			else{
				triangleIcon.setVisibility(View.GONE);
				alertText = null;
			}
		}
		else{
			triangleIcon.setVisibility(View.GONE);
		}

		if (alertText != null) {
			text2.setText(alertText);
			text2.setVisibility(View.VISIBLE);
		}
		else {
			text2.setVisibility(View.GONE);

		}
		// end update current conditions

		tiledMapFragment.updateProgressBar();

	}

}
