package com.bradanor.velocityweather.Map.Layers.FavoritePlaces;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.Core.Methods.METARHelper;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.NWS.AlertArray;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Resources;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.ConditionInfo.ConditionInfoLayout;
import com.bradanor.velocityweather.Utilities.Geocoder;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Layer that displays markers on the map for a collection of favorite places.
 */

public class FavoritePlacesLayer extends Layer {
	/**
	 * Markers exist only after both loads finish, so a place being loaded is not here yet and a
	 * repeat add in that window loads it twice.
	 */
	private final Map<Marker, FavoritePlace> markerPlaces = new HashMap<>();
	private FavoritePlacesListener listener;
	private final List<AsyncTask<Void, Void, PlaceData>> loadTasks = new ArrayList<>();

	private void clearMarkers() {
		for (AsyncTask<Void, Void, PlaceData> task : loadTasks) {
			task.cancel(true);
		}
		loadTasks.clear();
		for (Marker marker : markerPlaces.keySet()) {
			removeMarker(marker);
		}
		markerPlaces.clear();
	}

	/**
	 * Adds the point to the map if not already present.
	 * <p>
	 * Performs reverse geocoding using the point's coordinate to find a placemark to use.
	 * </p>
	 *
	 * @param coordinate the coordinate of the favorite place
	 */
	public void addFavoritePlace(LatLng coordinate) {
		// expensive: perform reverse geocode if we have to...
		Map.Entry<Marker, FavoritePlace> entry = findEntry(coordinate);
		// A marker within 10 metres counts as the same place, so it is shown again instead of
		// being geocoded.
		if (entry != null) {
			showPlace(entry.getKey(), entry.getValue());
			return;
		}

		Geocoder.reverseGeocodeCoordinate(coordinate, new Geocoder.OnGeocodeCompletionCallback() {
			@Override
			public void onComplete(PlacemarkArray placemarks) {
				// Takes the first result only; an empty array would throw here, so the geocoder
				// must report no match through onDataNotAvailable instead.
				Placemark placemark = placemarks.get(0);
				addPlaceMarker(placemark);
			}

			@Override
			public void onDataNotAvailable() {
			}
		});
	}

	/**
	 * Each placemark starts its own background load; markers appear in load completion order.
	 */
	public void addFavoritePlaces(List<Placemark> placemarks) {
		for (Placemark placemark : placemarks) {
			addPlaceMarker(placemark);
		}
	}

	@Override
	protected View getInfoWindow(Context context, Marker marker) {
		// if we don't know about the marker for some reason
		if (!markerPlaces.keySet().contains(marker)) {
			return null;
		}

		FavoritePlace place = markerPlaces.get(marker);
		if (place == null) {
			return null;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.wm_info_window_layout, null);

		v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wm_pin_info_window_bg));

		TextView titleText = (TextView) v.findViewById(R.id.wm_infoWindow_TextView_title);
		TextView subtitleText = (TextView) v.findViewById(R.id.wm_infoWindow_TextView_subtitle);
		ImageView weatherImage = (ImageView) v.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
		ImageView arrowImage = (ImageView) v.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);

		titleText.setTextColor(Color.WHITE);
		subtitleText.setTextColor(Color.WHITE);
		arrowImage.setColorFilter(Color.WHITE);

		Condition cond = place.condition;
		if (cond == null) {
			titleText.setText("Location not found");
			subtitleText.setText("No data");

			weatherImage.setVisibility(View.GONE);
			arrowImage.setVisibility(View.GONE);
		} else {

			// The condition check above does not cover placemark, which must be non-null here.
			String title = place.placemark.fullName;
			if (TextUtils.isEmpty(title) && place.condition.station != null && place.condition.station.name != null) {
				title = place.condition.station.name;
			}
			title = TextUtils.isEmpty(title) ? "Location not found" : title;

			titleText.setText(title);
			subtitleText.setText("No data");

			DataValue temp = place.condition.temperature;
			if (temp != null) {
				subtitleText.setText(temp.getDescription(Units.Celsius, Units.Fahrenheit));
			}

			// Alerts take the subtitle slot ahead of the weather text; a null alerts list, left by
			// a failed alert request, counts as none.
			int alertCount = place.alerts == null ? 0 : place.alerts.size();
			if (alertCount == 1) {
				subtitleText.setText(subtitleText.getText() + " " + place.alerts.get(0).type);
			} else if (alertCount > 1) {
				subtitleText.setText(subtitleText.getText() + " " + place.alerts.get(0).type + " and others");
			} else if (place.condition.weatherCodeText != null) {
				subtitleText.setText(subtitleText.getText() + " " + place.condition.weatherCodeText);
			}

			// The image is hidden rather than showing a stale or default icon when no weather code
			// is known.
			if (place.condition.weatherCodeValue == null) {
				weatherImage.setVisibility(View.GONE);
			} else {
				weatherImage.setImageBitmap(MediaManager.getInstance().getBitmap(context,
						Resources.getConditionImageId(place.condition.weatherCodeValue, place.condition.daylight)));
			}

			// The arrow marks that there are alerts to open from the window.
			if (alertCount > 0) {
				arrowImage.setVisibility(View.VISIBLE);
			} else {
				arrowImage.setVisibility(View.GONE);
			}
		}
		return v;
	}

	@Override
	protected void onCreate(LayerOptions options) {
		this.refresh();
	}

	@Override
	protected void onDestroy() {
		this.clearMarkers();
		listener = null;
	}

	@Override
	protected void onInfoWindowClick(Marker marker) {
		// if we don't know about the marker for some reason, return
		if (!markerPlaces.keySet().contains(marker)) {
			return;
		}

		// Place may be null here; the containment check above only proves the key is present.
		FavoritePlace place = markerPlaces.get(marker);
		ConditionInfoLayout infoLayout = new ConditionInfoLayout(getContext());
		infoLayout.setTitle(place.placemark.fullName);
		infoLayout.setParameters(place.condition, place.alerts);
	}

	@Override
	protected boolean onSelectMarker(Marker marker) {
		FavoritePlace place = markerPlaces.get(marker);
		if (place != null) {
			showPlace(marker, place);
		}
		// Always true, so the map does not also run its own marker click handling.
		return true;
	}

	@Override
	public void refresh() {
		// Clears without reloading; callers must add places again after a refresh.
		this.clearMarkers();
	}

	public void removeAllFavoritePlaces() {
		clearMarkers();
	}

	/**
	 * Removes a single point on the map.
	 *
	 * @param location the location of the pin to remove
	 */
	public void removeFavoritePlace(LatLng location) {
		Map.Entry<Marker, FavoritePlace> entry = findEntry(location);
		if (entry == null) {
			return;
		}
		// The map entry is dropped before the marker so nothing later finds a removed marker.
		markerPlaces.remove(entry.getKey());
		removeMarker(entry.getKey());
	}

	public void selectFavoritePlace(LatLng location) {
		Map.Entry<Marker, FavoritePlace> entry = findEntry(location);
		if (entry != null && entry.getValue() != null) {
			onSelectMarker(entry.getKey());
		}
	}

	public void setFavoritePlacesListener(FavoritePlacesListener listener) {
		this.listener = listener;
	}

	/**
	 * Retrieves data for a {@link Placemark} on a background thread, passing the data to a
	 * callback when all requests are complete.
	 *
	 * @param placemark the placemark to find relevant data for
	 * @param callback  the callback to use on completion
	 */

	private void loadPlaceData(final Placemark placemark, final PlaceLoadCallback callback) {

		// Serial executor makes loads run one at a time, so each place's two requests finish
		// before the next place starts.
		AsyncTask<Void, Void, PlaceData> task = new AsyncTask<Void, Void, PlaceData>() {
			@Override
			protected void onPostExecute(PlaceData data) {
				super.onPostExecute(data);
				loadTasks.remove(this);

				// A cancelled task does not add a marker.
				if (callback != null && !isCancelled())
					callback.onPlaceLoaded(data);
			}

			@Override
			protected PlaceData doInBackground(Void... Voids) {
				final PlaceData data = new PlaceData(placemark);

				// single count down latch so that we continue once both API callbacks are complete
				final CountDownLatch latch = new CountDownLatch(2);

				// retrieve alert data
				VelocityWeatherAPI.nwsAlerts().getAlerts(placemark.coordinate).executeAsync(new APICallback<AlertArray>() {
					@Override
					public void onResponse(AlertArray alerts) {
						data.alerts = alerts;
						latch.countDown();
					}

					@Override
					public void onError(Error error) {
						latch.countDown();
					}
				});

				// retrieve metar data
				METARHelper.getMETAR(placemark.coordinate).executeAsync(new APICallback<Condition>() {
					@Override
					public void onResponse(Condition metar) {
						data.condition = metar;
						latch.countDown();
					}

					@Override
					public void onError(Error error) {
						latch.countDown();
					}
				});

				// wait for latch to count down
				try {
					// If interrupted, the data may be partly filled and is still returned.
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// return the data collected from both API calls
				return data;
			}
		};
		loadTasks.add(task);
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Adds the point to the map if not already present.
	 *
	 * @param place the favorite place to add, preferably with all data set
	 */

	public void addFavoritePlace(Placemark place) {
		Map.Entry<Marker, FavoritePlace> entry = findEntry(place.coordinate);

		// don't retrieve data again, we already have it...
		if (entry != null && TextUtils.equals(entry.getValue().placemark.fullName, place.fullName)) {
			showPlace(entry.getKey(), entry.getValue());
			return;
		}
		// if we don't know about it, add the place...
		addPlaceMarker(place);
	}

	private void addPlaceMarker(final Placemark placemark) {

		PlaceLoadCallback callback = new PlaceLoadCallback() {
			@Override
			public void onPlaceLoaded(PlaceData data) {
				// Runs on the main thread from onPostExecute, where map markers must be created.
				Marker marker = addMarker(new MarkerOptions()
						.position(placemark.coordinate)
						.icon(FavoritePlaceMarkerIcon.getIcon(getContext()))
						.draggable(false)
						.visible(true)
						.anchor(0.35f, 1.0f)
						.zIndex(getZIndex()));
				FavoritePlace place = new FavoritePlace(data.placemark, data.condition, data.alerts);
				markerPlaces.put(marker, place);
			}
		};

		loadPlaceData(placemark, callback);
	}

	private void showPlace(Marker marker, FavoritePlace place) {
		if (isUseInfoWindow()) {
			marker.showInfoWindow();
		}
		if (listener != null) {
			listener.onClickFavoritePlace(place);
		}
	}

	private Map.Entry<Marker, FavoritePlace> findEntry(LatLng location) {
		if (location != null) {
			for (Map.Entry<Marker, FavoritePlace> entry : markerPlaces.entrySet()) {
				// Distance limit of 10F; the first match in HashMap order wins when several are
				// that close.
				if (MapHelper.distanceBetween(location, entry.getKey().getPosition()) <= 10F) {
					return entry;
				}
			}
		}
		return null;
	}

	public interface FavoritePlacesListener {
		void onClickFavoritePlace(FavoritePlace place);
	}

	interface PlaceLoadCallback {
		void onPlaceLoaded(PlaceData data);
	}

	/**
	 * Filled from two API callbacks on other threads; the latch await makes those writes visible
	 * before it is returned.
	 */
	class PlaceData {
		Placemark placemark;
		Condition condition;
		List<Alert> alerts;

		public PlaceData(Placemark placemark) {
			this.placemark = placemark;
		}
	}
}
