package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.Map.WeatherMapFragment;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBar;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBarModel;
import com.bradanor.velocityweather.UI.LegendsBar.LegendsBarView;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManagerListener;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.sybemex.forecastsdk.ui.maps.pins.MarkerFactory;
import com.sybemex.forecastsdk.ui.maps.pins.PinController;
import com.sybemex.forecastsdk.ui.maps.pins.PinControllerDelegate;
import com.sybemex.forecastsdk.ui.maps.pins.PinFactory;
import com.sybemex.forecastsdk.ui.maps.pins.PlacePin;
import com.sybemex.forecastsdk.ui.maps.pins.interfaces.MarkerFactoryInterface;
import com.sybemex.forecastsdk.ui.maps.pins.interfaces.PinFactoryInterface;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AdvancedMapFragment extends SimpleMapFragment implements PinControllerDelegate {
	private static final String TAG = "BaronWx:Map";

	protected LegendsBarView legendsBarView;
	protected LegendsBar mLegendsBar;
	protected LegendsBarModel mLegendBarModel;

	private int numberOfSavedLocations;
	

	protected PinController pinController = null;
	protected BSMapLocationController mapLocationController = null;

	protected SharedPreferences sharedPrefs;
	private boolean centeredMapOnAlertLocations = false;
	private final SimpleDateFormat shortFormat = new SimpleDateFormat("h:mm aa", Locale.US);

    private boolean showInfoWindowOnResume = false;

   	private Util.ProgressBarManager progressBar;

	private BSFavLocManagerListener locManagerListener;
	private BSDeviceManagerListener deviceManagerListener;
	private BSActiveLocationManagerListener activeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pinController = new PinController(getContext());
		pinController.delegate = this;

		progressBar = new Util.ProgressBarManager();
		mapLocationController = new BSMapLocationController();

		sharedPrefs = getActivity().getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE);
	}


	// CALLBACKS AND INITIALIZATION CODE

	// Saves current camera position to shared preferences
	@Override
	public void onPause() {
		super.onPause();

		// Listeners are removed on pause and re-added in onResume so the managers never call back
		// into a paused fragment. The getters return the same cached instance each time, which is
		// what lets removal match the earlier add.
		BSFavLocManager.getInstance().removeLocationChangeListener(getLocManagerListener());
		BSDeviceManager.getInstance().removeDeviceChangeListener(getDeviceManagerListener());
		BSActiveLocationManager.getInstance().removeLocationChangeListener(getActiveLocListener());

		// Save map position + zoom level
		if (mapController.getMap() != null) {
			CameraPosition cps = mapController.getMap().getCameraPosition();
			if (cps != null && cps.target != null) {
				Logger.iLog(TAG, String.format("Camera position %1$.6f %2$.6f (%3$.1f)", cps.target.latitude, cps.target.longitude, cps.zoom), getContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Coordinates are stored as integer microdegrees because SharedPreferences has no
				// double type; 39.82 becomes 39820000, which fits an int since ±180 × 1E6 stays
				// far below Integer.MAX_VALUE. Casting truncates, so precision below one
				// microdegree is lost.
				editor.putInt("latitude", (int)(cps.target.latitude * 1E6));
				editor.putInt("longitude", (int)(cps.target.longitude * 1E6));
				editor.putFloat("zoom", cps.zoom);
				editor.apply();

			}
		}

		pinController.updateInfoWindowState();

		progressBar.deactivate(this);

		// Reset centeredMapOnAlertLocations flag to allow re-calculation for new alerts
		centeredMapOnAlertLocations = false;
		// Alert locations are dropped here, so alert centering happens at most once per resume
		// cycle.
		BaronForecast.getInstance().clearAlertLocations();

	}


	// Resumes map from saved camera position, if available (otherwise, uses default map region).
	@Override
	public void onResume() {
		super.onResume();

		if (dataSource != null) {
			mapLocationController.refreshForDataSource(dataSource);
		} else {
			mapLocationController.refreshWithoutDataSource();
		}

		// Pins and the stored camera position need a loaded map. Before that, mapLoaded handles
		// pin setup and centering.
		if (mapController.weatherMapLoaded) {
			if(mapController.shouldShowLocationPins()) {
				pinController.rebuildPins(false);
				pinController.showLastSelectedPinInfoWindow();
			} else {
				pinController.removeAllPins();
			}

			// This may move the camera back to the saved position, but centerMapOnSelectedLocation
			// at the end of onResume still runs afterward and wins when a selection or alert
			// exists.
			centerMapOnStoredPrefs();
		}

		BSFavLocManager.getInstance().addLocationChangeListener(getLocManagerListener());
		BSDeviceManager.getInstance().addDeviceChangeListener(getDeviceManagerListener());
		BSActiveLocationManager.getInstance().addLocationChangeListener(getActiveLocListener());

		updateProgressBar();
		progressBar.activate(this);

		// One-shot flag: it is cleared after use, so the info window opens only on the next
		// resume.
		if(showInfoWindowOnResume){
			if(mapLocationController.hasActiveLocation()){
				pinController.selectActiveLocationPin(true);
			} else {
                pinController.selectCurrentLocationPin(true);
			}

			showInfoWindowOnResume = false;
		}

		// Called last so that centering on the selection or alert overrides the stored-prefs
		// position set above.
		centerMapOnSelectedLocation(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Reset centeredMapOnAlertLocations flag on view destruction (for future calls to this
		// method to reset the map correctly)
		centeredMapOnAlertLocations = false;
	}

	// Handles activities launched, then passes requestCode and resultCode to Map view controller for internal response handling.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MAP_LAYER_SELECTION_REQUEST matches showMapLayersActivity and PLACES_CHOOSER_REQUEST
		// matches showPlacesChooser. These request codes must stay in sync with those calls.
		if (requestCode == MAP_LAYER_SELECTION_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
			mapController.updateSettingsWithIntent(data);
		} else if (requestCode == PLACES_CHOOSER_REQUEST && resultCode == Activity.RESULT_OK) {
			BSLocationModel loc;
			if (dataSource != null) {
				loc = dataSource.getSelectedLocation();
			} else {
				loc = BSActiveLocationManager.getInstance().getSelectedLocation();
			}

			// No location selected: keep the previously selected location
			if (loc != null) {
				pinController.setSelectedLocationID(loc.getUuid());
			}

			// Passing true here, unlike onResume's false, forces a pin rebuild after the locations
			// list may have changed.
			if (mapController.shouldShowLocationPins()) {
				pinController.rebuildPins(true);
			}

			centerMapOnSelectedLocation(true);

		}
	}

	// Called when the map is loaded
	@Override
	public void mapLoaded() {
		// The pins layer must exist before rebuildPins can place markers.
		pinController.setupPinsLayer(this);

		if (mapController.shouldShowLocationPins()) {
			pinController.rebuildPins();
		}

		updateProductIndicators();
		centerMapOnSelectedLocation(true);
	}

	@Override
	public void legendLoaded() {
		super.legendLoaded();
	}

	// Centers the map on the current location, or on the device location if the user enabled it.
	@Override
	public void centerMapOnCurrentLocation() {
		FragmentActivity activity = getActivity();

		Logger.dLog(TAG, "Attempting center map on current location", getContext());

		if (activity != null) {
		// initial default view or triggered by device location searcher

			BSMapLocation mapLoc = mapLocationController.getCurrentLocation();

			BSLocationModel loc = (mapLoc != null) ? mapLoc.location : null;

			// Falls back to the device location only when the user has enabled it. A disabled
			// device location is treated as no location, and the map is left untouched.
			if (loc == null) {
				loc = BSDeviceManager.getInstance().getDeviceLocation(true, false, true);

				if (loc != null && !((BSDeviceLocationModel)loc).getUserEnabled()) {
					loc = null;
				}
			}

			// With a null loc the map is not moved at all. Only a non-null location whose
			// coordinates are invalid gets the fixed wide view at zoom 3.
			if (mapController.isMapAvailable() && (loc != null)) {
				if (loc != null && loc.hasValidCoordinates()) {
					// Tablets get zoom 13 and phones zoom 9. The same split is repeated in
					// centerMapOnSelectedLocation.
					boolean isTablet = this instanceof BSMapFragment_Tablet;
					mapController.panToLocation(loc.getLatitude(), loc.getLongitude(), isTablet ? 13f : 9f);
				} else {
					mapController.panToLocation(39.82, -98.57, 3);
				}
			}
		}
	}

	// Sets the map product indicators based upon the currently selected product and legend.
	@Override
	public void updateProductIndicators() {
		super.updateProductIndicators();

		MapProductEntry entry = mapController.getDisplayedProduct();
		if (entry != null) {
			loadLegend(entry.code);
			setProductText(entry.displayName, entry.pastFrames, entry.futureFrames);
		}
	}

	@Override
	public void init() {
		super.init();

		Fragment weatherMapFragment = getChildFragmentManager().findFragmentById(R.id.weather_map_fragment);
		if (weatherMapFragment instanceof WeatherMapFragment) {
			updateLocationName();
			adjustZoomControlsToLegend(false);
		}

		// Restores the saved camera even if the weather map child fragment was not found.
		centerMapOnStoredPrefs();
	}

	private void centerMapOnSelectedLocation(boolean flash) {
		if (!mapController.isMapAvailable()) {
			return;
		}

		BSMapLocation selectedLoc = mapLocationController.getSelectedLocation();

		// Code to center the map based on alerts
		if (BaronForecast.getInstance().getAlertLocations() != null && BaronForecast.getInstance().getAlertLocations().length > 0) {
			// LatLngBounds.Builder.build throws on an empty set, which is why the length > 0 check
			// above is required.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			LatLng[] alertLocations = BaronForecast.getInstance().getAlertLocations();

			for (LatLng l : alertLocations ) {
				builder.include(l);
			}

			LatLngBounds bounds = builder.build();
			boolean isTablet = this instanceof BSMapFragment_Tablet;
			// Centers on the middle of the bounding box of all alert points but uses a fixed zoom,
			// so widely spread alerts may not all be visible.
			mapController.panToLocation(bounds.getCenter().latitude, bounds.getCenter().longitude, isTablet ? 13f : 9f);

			// Stops centerMapOnStoredPrefs from pulling the map back to the saved position after
			// this.
			centeredMapOnAlertLocations = true;

			// Clear alert location so map will be re-centered on next selected location (e.g. via LocationsView)
			BaronForecast.getInstance().clearAlertLocation();
		} else if (BaronForecast.getInstance().centerMapOnLocation != null) {
			BSLocationModel centerLoc = BaronForecast.getInstance().centerMapOnLocation;

			// An empty uuid skips both the pan and the reset, so centerMapOnLocation stays set and
			// is retried on the next call.
			if (centerLoc != null && centerLoc.getUuid().length() != 0) {
				PlacePin selectedPin = pinController.getPin(centerLoc.getUuid());

				if (selectedPin != null && selectedPin.marker != null) {
					BSLocationModel loc = selectedPin.loc;
					if (loc != null) {
						// A location at exactly 0,0 is treated as unset and is not panned to.
						if (loc != null && (loc.getLatitude() != 0 || loc.getLongitude() != 0)) {
							boolean isTablet = this instanceof BSMapFragment_Tablet;
							mapController.panToLocation(loc.getLatitude(), loc.getLongitude(), isTablet ? 13f : 9f);
							if (flash) {
								selectedPin.flashMarker();
							}
						}
					}
				}

				// Cleared even when no pin was found, so the request is consumed and never
				// retried.
				BaronForecast.getInstance().centerMapOnLocation = null;
			}
		} else {

			if (selectedLoc == null) {
				return;
			}

			BSLocationModel loc = selectedLoc.location;

			if (loc == null) {
				return;
			}

			// As in the branch above, a location with an empty uuid is not consumed and stays
			// selected.
			if (loc.getUuid().length() != 0) {
				PlacePin selectedPin = pinController.getPin(loc.getUuid());

				if (selectedPin != null && selectedPin.marker != null) {
					BSLocationModel newLoc = selectedPin.loc;

					if (newLoc != null) {
						if (newLoc != null && (newLoc.getLatitude() != 0 || newLoc.getLongitude() != 0)) {
							boolean isTablet = this instanceof  BSMapFragment_Tablet;
							mapController.panToLocation(newLoc.getLatitude(), newLoc.getLongitude(), isTablet ? 13f : 9f);
							if (flash) {
								selectedPin.flashMarker();
							}
						}
					}
				}

				// The selection is cleared in both the map controller and its source, so later
				// resumes don't re-center on the same location.
				mapLocationController.clearSelectedLocation();

				if (dataSource != null) {
					dataSource.clearSelectedLocation();
				} else {
					BSActiveLocationManager.getInstance().clearSelected();
				}
			}
		}

	}

	// Attempts to get map position from SharedPreferences (if app was previously launched),
	// otherwise attempts to center map on current location.
	private void centerMapOnStoredPrefs() {
		// prefs are saved in onPause, if we don't have any,
		// try to center on current location.
		if (!sharedPrefs.contains("latitude")) {
			centerMapOnCurrentLocation();
			return;
		}

		// set to true when map is centered on map alert location, so if the map is reloaded after event, it
		// shouldn't be centered back on stored coordinates, but instead leave the map where it is
		// (e.g. on the location(s) of a provided map alert)
		if (centeredMapOnAlertLocations) {
			return;
		}

		// Reads back the microdegrees written in onPause. The defaults are used only if
		// "longitude" or "zoom" is missing while "latitude" exists; 40000000 × 1E-6 gives 40.0.
		final double latitude = sharedPrefs.getInt("latitude", 40000000) * 1E-6;
		final double longitude = sharedPrefs.getInt("longitude", -95000000) * 1E-6;
		final float zoom = sharedPrefs.getFloat("zoom", 3);

		if (mapController.isMapAvailable()) {
			mapController.getMap().moveCamera(new LatLng(latitude, longitude), zoom);
		}
	}

	// Adjusts the map padding depending on whether a legend image is shown
	protected void setLegendImage(int legendImage) {
		boolean showLegend = (legendImage != 0 );
		adjustZoomControlsToLegend(showLegend);
	}

	private void adjustZoomControlsToLegend(boolean showLegend) {
		// A zero bottom padding disables legend-based padding entirely, and extraPadding is left
		// unchanged in that case.
		if (mapPaddingBottom != 0) {
			extraPadding = showLegend;
			int padding = extraPadding ? mapPaddingWithLegend : mapPaddingBottom;

			// TODO: could update map with animation here?
			mapController.setMapPadding(0, mapPaddingTop, 0, padding);
		}
	}


	// REFRESH CODE

    // Establishes which PlacesPin to display info window for based on stored preferences,
    // or (if provided) a pin matching an alert at current location
	@Override
	protected void checkPlaces() {

		// TODO : Potentially need an activeListener to make sure we have the proper location selected/active?
		BSMapLocation selectedLocation = mapLocationController.getSelectedLocation();
		// The selected pin is set before the alert handling below, so the alert markers are added
		// alongside the selection.
		if(selectedLocation != null) {
			BSLocationModel selectedLocationModel = selectedLocation.location;

			if (selectedLocationModel != null) {
				pinController.setSelectedLocationPin(selectedLocationModel.getUuid());
			}
		}

		//If nothing is set as "selected" then we will go about trying to find a pin that matches our alert coordinates

		if(BaronForecast.getInstance().isAlertLocationSet() && mapController.isMapAvailable()) {
			// Multiple alert locations become temporary markers without panning. A single lat/lon
			// alert instead gets one marker, and the map pans to it.
			if(BaronForecast.getInstance().getAlertLocations() != null) {
				//The pinController will decorate these temporary markers so that when we click on them the infowindow will show
				pinController.updateTemporaryMarkers(BaronForecast.getInstance().getAlertLocations(), "Alerted location", true, false);
				BaronForecast.getInstance().clearAlertLocation();
			} else {

				LatLng alertLoc = new LatLng(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon());
				// TODO: Add a mechanism for clearing out the old temp marker?
				pinController.updateTemporaryMarker(alertLoc, "Alerted location", false, false);

				// Center the map on the alerted location
				mapController.panToLocation(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon());
				BaronForecast.getInstance().clearAlertLocation();
			}
		}

		if(mapController.isMapAvailable()) {
			// Rebuild favorite place pins
			pinController.rebuildFavoritePlacePins();

			// Favorite pins are rebuilt first and then all removed when location pins are
			// disabled. This order leaves no pins on the map in that case.
			if (!mapController.shouldShowLocationPins()) {
				pinController.removeAllPins();
			}

			checkMapAutoPan();
		}
	}


	PlacePin getPinForMarker(Marker selectedMarker) {
		return pinController.getPin(selectedMarker);
	}

	protected void showPlacesChooser() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, BSLocationsActivity.class);
		startActivityForResult(intent, PLACES_CHOOSER_REQUEST);
	}

	public void updateProgressBar() {
		progressBar.setVisible(this, false);
	}

	protected void showMapLayersActivity(int tab) {
		Bundle bundle = mapController.buildBundleForMapLayersActivity();
		bundle.putInt("requestedTab", tab);

		this.showMapLayersActivity(bundle);
	}

	protected void showMapLayersActivity(Bundle mapArgs) {
		Intent intent = new Intent(getActivity(), MapLayerSelectionV2.class);
		intent.putExtra("args", mapArgs);
		startActivityForResult(intent, MAP_LAYER_SELECTION_REQUEST);
	}


	// LEGEND METHODS/HELPER FUNCTIONS

	// Clears existing internal legend, then replaces with the specified legend.
	// NOTE: Does not currently drop legend images unless it explicitly is asked to hide legends bar
	protected void loadLegend(String productCode) {
		// Legends are cleared first so that at most one legend, for the displayed product, is ever
		// shown.
		mLegendsBar.removeLegends();

		if(mapController.shouldShowLegend()) {
			showLegendsBar();

			MapProductEntry displayedProduct = mapController.getDisplayedProduct();

			// Alert and certain other product codes have no legend, so the bar is hidden for them.
			List<String> noLegendProducts = Arrays.asList(
					"alert-all",
					"alert-marine",
					"alert-poly",
					"alert-all-poly",
					"SA3-0x0301-0",
					"C09-0x0316-0",
					"C39-0x0304-0");

			if (displayedProduct != null && noLegendProducts.contains(displayedProduct.code) == false) {
				mLegendsBar.addLegend(displayedProduct.displayName, displayedProduct.code, displayedProduct.config);
			}  else {
				hideLegendsBar();
			}
		}  else {
			hideLegendsBar();
		}
	}

	public void showLegendsBar() {
		if (legendsBarView == null) { return; }

		if(!isLegendsBarVisible() && mapController.shouldShowLegend()) {
			legendsBarView.setVisibility(View.VISIBLE);
		}

		mapController.showLegend();
	}

	public void hideLegendsBar() {
		if (legendsBarView == null) { return; }

		// INVISIBLE rather than GONE keeps the bar's layout space.
		legendsBarView.setVisibility(View.INVISIBLE);
		mapController.hideLegend();
	}

	public boolean isLegendsBarVisible() {
		if (legendsBarView == null) { return false; }

		return legendsBarView.getVisibility() == View.VISIBLE;
	}

    private BSFavLocManagerListener getLocManagerListener() {
        if (locManagerListener == null) {
            locManagerListener = new BSFavLocManagerListener() {
                public void locationsLoaded(BSLocationModel loc) {

                }

                @Override
                public void currentLocationAdded() {
                    // not called by current app logic
                }

                @Override
                public void locationAdded(BSLocationModel loc) {
                    // Not called. (onResume triggered shortly after via onActivityResult, which
                    // will call rebuild and center map as necessary)
                }

                @Override
                public void locationDeleted(String locID) {
                    // A deletion reruns the whole resume path to rebuild pins and recenter. This
                    // also re-adds the listeners, which rely on the managers handling duplicate
                    // adds.
                    onResume();
                }

                @Override
                public void locationsRearranged() {

                }

                @Override
                public void locationDisabled(BSLocationModel loc) {
                }

                @Override
                public void locationEnabled(BSLocationModel loc) {
                    // Not called for same reasons as locationAdded above
                }

                @Override
                public void alertTappedForLocation(BSLocationModel loc) {

                }
            };
        }

        return locManagerListener;
    }

    private BSActiveLocationManagerListener getActiveLocListener() {
        if (activeListener == null) {
            activeListener = new BSActiveLocationManagerListener() {
                @Override
                public void activeLocationChanged(BSLocationModel loc) {
                    checkPlaces();
                }

                @Override
                public void selectedLocationChanged(BSLocationModel loc) {

                }
            };
        }

        return activeListener;
    }

    private BSDeviceManagerListener getDeviceManagerListener() {
        if (deviceManagerListener == null) {
            deviceManagerListener = new BSDeviceManagerListener() {
                @Override
                public void currentLocationGeocoded(BSDeviceLocationModel geocodedCurrentLoc, double lastLat) {
                    // A lastLat above 500 cannot be a real latitude, which presumably means no
                    // previous fix existed, so the pin is placed again.
                    if((!pinController.hasCurrentLocationPin() || lastLat > 500) && mapController.shouldShowLocationPins()){
                        // TODO discuss how we should best handle mapController vs current loc
                        mapLocationController.addCurrentLocation(geocodedCurrentLoc);
                        pinController.placeCurrentLocationPin();
                    }
                }
            };
        }

        return deviceManagerListener;
    }

    // MAP CONTROLLER FORWARDING METHODS
	protected void toggleLapse() {
		boolean isPaused = mapController.toggleLapse();
		// Info windows are hidden only when the toggle pauses the lapse.
		if (isPaused) {
			pinController.hideAllInfoWindows();
		}
		
	}

	@Override
	public WeatherMap getMap() { return mapController.map; }

	// MapController wrappers

	@Override
	public boolean isMapLoaded() {
		return mapController.isMapAvailable();
	}
	
	@Override
	public boolean isMapLapsing() {
		return isLapsing();
	}
	
	@Override
	public BSMapLocation getLocationForID(String locationID) {
		return mapLocationController.getFavoriteLocationForID(locationID);
	}

	@Override
	public BSMapLocation getActiveLocation() {
		return mapLocationController.getActiveLocation();
	}

    @Override
    public BSMapLocation getDeviceLocation() {
        return mapLocationController.getCurrentLocation();
    }

    @Override
	public List<BSMapLocation> getLocationList() {
		return mapLocationController.getLocations(true);
	}

	@Override
	public PinFactoryInterface getPinFactory() {
		return new PinFactory();
	}

	@Override
	public MarkerFactoryInterface getMarkerFactory() {
		return new MarkerFactory();
	}

	@Override
	public void centerMapOnPin(PlacePin pin) {
		// Uses a fixed zoom of 4, unlike the 9/13 zoom used for selected-location centering.
		mapController.panToLocation(pin.loc.getLatitude(), pin.loc.getLongitude(), 4);
	}

	@Override
	public void centerMapLocation(double latitude, double longitude) {
		mapController.panToLocation(latitude, longitude,4);
	}

	@Override
	public void centerMapLocation(double latitude, double longitude, float zoom) {
		mapController.panToLocation(latitude, longitude, zoom);
	}

	@Override
	public void centerMapOnSavedData(){
		mapController.centerMapOnSettings();
	}
	@Override
	public boolean shouldUseLongPressQuery() {
		return mapController.shouldUseLongPressQuery();
	}

	@Override
	public boolean shouldUseViewCentering() {
		return mapController.shouldUseViewCentering();
	}

	@Override
	public void showLocationConditionsDialog(PlacePin pin) {
		String locationName = pin.loc.getNickName();

		String weatherConditionStr = null;
		ArrayList<LocationConditionsDialog.Entry> locationEntries = new ArrayList<>();
		List<BSLocationModel> managedLocs;
		if(dataSource != null){
			managedLocs = dataSource.getOrderedLocationList(true);
		} else {
			BSFavLocManager manager = BSFavLocManager.getInstance();
			managedLocs = manager.getLocations();

			BSDeviceLocationModel loc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();

			if (loc != null) {
				// This may add to the list returned by the manager itself, so it relies on
				// getLocations returning a mutable list.
				managedLocs.add(loc);
			}
		}

		//Add detail cell if we are not an imported loc
		if(!pin.loc.getUuid().contains("tempDevice")){
			locationEntries.add(new LocationConditionsDialog.LocationDetailsEntry("More Conditions", pin.loc.getUuid(),pin.loc.getNickName(),pin.loc.getLatitude(),pin.loc.getLongitude(), 1));
		}

		// Saving is offered only while fewer than 16 locations exist, counting the device location
		// when one is present.
		if(pin.loc.getUuid().contains("tempDevice") && managedLocs.size() < 16){
			locationEntries.add(new LocationConditionsDialog.LocationDetailsEntry("Save location", pin.loc.getUuid(),pin.loc.getNickName(),pin.loc.getLatitude(),pin.loc.getLongitude(), 0));
		}

		updateTimeZone(cachedCalendar, pin.loc.getTimezone(), cachedTimeZone);

		if(pin.loc.getAlerts() != null) {
			//First test to see if we have any alerts for this location

			HashSet<String> addedTypes = new HashSet<>();
			for(Alert alert : pin.loc.getAlerts()) {
				String alertName = alert.type;

				// Only the first alert of each type is listed, so duplicate types are skipped.
				if(!addedTypes.contains(alertName)) {
					String alertTime = null;

					if(alert.validEnd != null) {
						Date currDate = new Date();
						SimpleDateFormat UTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						UTCFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

						// On a parse failure the calendar keeps whatever time it held before, so
						// the "Until" text may show a stale time.
						try {
							Date alertEndDate = UTCFormat.parse(alert.validEnd);
							cachedCalendar.setTime(alertEndDate);
						} catch (ParseException e) {
							// Unable to extract date/time, keep the calendar's previous value
						}

						alertTime = String.format("Until %1$s %2$s", MapUtils.dateStr(cachedCalendar), MapUtils.timeStr(cachedCalendar, true, true));
					}

					LocationConditionsDialog.AlertEntry alertEntry = new LocationConditionsDialog.AlertEntry(alertName, alertTime, alert.text);
					locationEntries.add(alertEntry);
					addedTypes.add(alertName);
				}
			}
		}

		// Generate weather conditions description
		if(pin.loc.getCondition() != null && pin.loc.getCondition().weatherCodeText != null) {
			weatherConditionStr = "Current weather: " + pin.loc.getCondition().weatherCodeText;
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();
		LocationConditionsDialog popup = LocationConditionsDialog.newInstance(locationName, weatherConditionStr, locationEntries);

		popup.addStateListener(new LocationConditionsDialog.LocationsConditionsDialogStateListener() {
			@Override
			public void dialogWillDismiss() {
				// Refresh pins. (DataSource has likely warmed BS cache with detailed component data,
				// so we can now use all loaded componentData for favoritelocation markers on the map.
				// This should also ensure that now-removed favorite location markers get removed from the map.
				if (dataSource != null) {
					mapLocationController.refreshForDataSource(dataSource);
				} else {
					mapLocationController.refreshWithoutDataSource();
				}

				checkPlaces();
			}
		});

		popup.show(fm, "fragment_location_conditions_popup");
	}

	
	// Stubbed, to override
	protected boolean isLapsing() {
		return false;
	}
	@Override
	protected boolean isSimple() {
		return false;
	}

	// Stubbed
	@Override
	public void mapUpdated() {}


	// ABSTRACT METHODS
    protected abstract void setProductText(String productName, int latestPastIndex, int firstFutureIndex);
	protected abstract void setSecondaryProductText(String secondaryProductText);
	

	protected abstract void updateLocationName();


}
