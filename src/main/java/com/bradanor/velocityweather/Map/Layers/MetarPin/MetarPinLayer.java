/*
 * Shows one draggable pin on the map and loads the observation, place and alerts for its position
 * through a MetarPinLoader created in onCreate. showMetarPin replaces any existing pin and
 * requests data, and dragging the pin requests data again for the new position. When the loader
 * reports data on the UI thread, the layer stores it, opens the info window if enabled and passes
 * the data to the show listener. getInfoWindow builds its popup from the stored data.
 * requestMetarPinData depends on the loader, so it works only between onCreate and onDestroy.
 */
package com.bradanor.velocityweather.Map.Layers.MetarPin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Station;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Resources;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.ConditionInfo.ConditionInfoLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * A Layer that can render a METAR pin on a map canvas
 */
public class MetarPinLayer extends Layer implements MetarPinContract.LoadMetarPinDataCallback
{
	/**
	 * The OnMetarPinShowListener can be set to notify when the METAR pin data has been loaded
	 * or the METAR pin is selected.
	 */
	public interface OnMetarPinShowListener
	{
		/**
		 * Notifies when the metar pin data has been loaded and is ready to be shown to the user.
		 *
		 * @param data the loaded data for the metar pin
		 */
		void onShow(MetarPinData data);
	}

	/**
	 * The single pin this layer owns, or null when none is shown. Marker events also arrive for
	 * other markers, so handlers compare against this field.
	 */
	private Marker marker;
	/**
	 * Last loaded data, null until the first load. It is not cleared when the pin moves or is
	 * hidden, so it can describe an earlier position until the new result arrives.
	 */
	private MetarPinData data;
	private OnMetarPinShowListener listener;
	private MetarPinContract.Loader loader;

	public LatLng getPosition()
	{
		// Returns null when no pin is shown.
		return marker != null ? marker.getPosition() : null;
	}

	public void hideMetarPin()
	{
		if(marker != null)
		{
			// Only the pin is removed; a pending request still runs and still notifies the
			// listener when it completes.
			removeMarker(marker);
			marker = null;
		}
	}

	@Override
	protected void onCreate(LayerOptions options)
	{
		loader = new MetarPinLoader();
	}

	@Override
	protected void onDestroy()
	{
		// Interrupts a pending fetch, so its result is not posted to this layer.
		loader.cancel();
		loader = null;

		if(marker != null)
		{
			removeMarker(marker);
			marker = null;
		}
	}

	@Override
	public void onDataNotAvailable()
	{
		// ignore
	}

	@Override
	protected void onInfoWindowClick(Marker marker)
	{
		// Ignores info window clicks on markers that belong to other layers.
		if(marker.equals(this.marker))
		{
			final ConditionInfoLayout layout = new ConditionInfoLayout(getContext());
			layout.setTitle(data.getPlacemark().fullName);
			layout.setParameters(data.getCondition(), data.getAlerts());
		}
	}

	@Override
	protected void onMarkerDragEnd(Marker marker)
	{
		if(marker.equals(this.marker))
		{
			// The loader delivers only its most recent request, so a result still pending for the
			// old position is discarded.
			requestMetarPinData(marker.getPosition()); // reload the data for the new position
		}
	}

	@Override
	public void onMetarPinDataLoaded(MetarPinData data)
	{
		this.data = data;
		// The pin may have been hidden while the data was loading, so the info window is only
		// shown if a marker still exists.
		if(isUseInfoWindow() && marker != null)
		{
			marker.showInfoWindow();
		}

		if(listener != null)
		{
			listener.onShow(data); // notify the listener when the data loads
		}
	}

	@Override
	protected boolean onSelectMarker(Marker marker)
	{
		if(isUseInfoWindow())
		{
			marker.showInfoWindow();
		}

		// notify the listener when the metar pin is selected
		if(listener != null)
		{
			// If the pin is selected before its first load completes, the listener receives null.
			listener.onShow(data);
		}

		return true;
	}

	public void requestMetarPinData(LatLng coordinate)
	{
		loader.getMetarPinData(coordinate, this);
	}

	public void setOnMetarPinShowListener(OnMetarPinShowListener listener)
	{
		this.listener = listener;
	}

	public void showMetarPin(LatLng coordinate)
	{
		// Other weather markers are deselected before the new pin appears.
		deselectWeatherMapMarkers();

		if(marker != null)
		{
			// Removing the previous pin keeps at most one pin on the map.
			removeMarker(marker);
		}

		// add a new metar pin
		marker = addMarker(new MarkerOptions()
				.position(coordinate)
				.icon(MetarPinIcon.create(getContext()))
				.draggable(true)
				.visible(true)
				.zIndex(getZIndex())
				.anchor(0.5f, 1.0f));

		requestMetarPinData(coordinate);
	}

	@Override
	protected View getInfoWindow(Context context, Marker marker)
	{
		// only provide the custom info window for our own marker
		if(marker.equals(this.marker) && data != null)
		{
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View popup = inflater.inflate(R.layout.wm_info_window_layout, null);
			popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wm_pin_info_window_bg));

			final TextView titleView = popup.findViewById(R.id.wm_infoWindow_TextView_title);
			final TextView subtitleView = popup.findViewById(R.id.wm_infoWindow_TextView_subtitle);
			final ImageView weatherImageView = popup.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
			final ImageView arrowImageView = popup.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

			titleView.setTextColor(Color.WHITE);
			subtitleView.setTextColor(Color.WHITE);
			arrowImageView.setColorFilter(Color.WHITE);

			final Placemark placemark = data.getPlacemark();
			final Condition condition = data.getCondition();
			final List<Alert> alerts = data.getAlerts();

			// The title falls back in order: place name, then station name, then "Location not
			// found". For example, an empty place name with a station whose name is null gives
			// "Location not found".
			String title = placemark.fullName;
			if(TextUtils.isEmpty(title))
			{
				final Station station = condition.station;
				if(station != null)
				{
					title = station.name;
					if(title == null)
					{
						title = "Location not found";
					}
				}
				else
				{
					title = "Location not found";
				}
			}

			titleView.setText(title);

			subtitleView.setText("No data");
			// The subtitle starts with the temperature. One alert appends its type. Two or more
			// alerts append the first type plus " and others". The weather text is appended only
			// when there are no alerts.
			subtitleView.setText(condition.temperature.getDescription(Units.Celsius, Units.Fahrenheit));
			if(alerts != null && alerts.size() == 1)
			{
				subtitleView.setText(subtitleView.getText() + " " + alerts.get(0).type);
			}
			else if(alerts != null && alerts.size() > 1)
			{
				subtitleView.setText(subtitleView.getText() + " " + alerts.get(0).type + " and others");
			}
			else if(condition.weatherCodeText != null)
			{
				subtitleView.setText(condition.temperature.getDescription(Units.Celsius, Units.Fahrenheit) + " " + condition.weatherCodeText);
			}

			// With no weather code the icon is hidden. Otherwise the image is chosen from the code
			// together with the daylight flag.
			if(condition.weatherCodeValue == null)
			{
				weatherImageView.setVisibility(View.GONE);
			}
			else
			{
				final Bitmap weatherBitmap = MediaManager.getInstance().getBitmap(context, Resources.getConditionImageId(condition.weatherCodeValue, condition.daylight));
				weatherImageView.setImageBitmap(weatherBitmap);
			}

			// The arrow is shown only when there is at least one alert.
			if(alerts != null && alerts.size() > 0)
			{
				arrowImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				arrowImageView.setVisibility(View.GONE);
			}

			return popup;
		}

		return null;
	}
}
