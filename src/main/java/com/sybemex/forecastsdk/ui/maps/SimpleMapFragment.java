package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.Map.WeatherMapFragment;
import com.bradanor.velocityweather.Map.WeatherMapView;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SimpleMapFragment extends Fragment implements MapControllerDelegate {
	private static final String TAG = "BaronWx:Map";

	/**
	 * When true, the inflated view is detached from its parent in onDestroyView so it can be
	 * attached again.
	 */
	static protected final boolean SAVE_VIEW = true;
	protected View topView;

	protected boolean destroyed = false;

	protected boolean extraPadding = false;

	 // Two calendars, one for device time and one for a place being observed
	 protected final GregorianCalendar localCalendar = new GregorianCalendar();
	 protected final GregorianCalendar cachedCalendar = new GregorianCalendar();
     // keeping track of our main time zones- to make sure to update if changed
	 protected String localTimeZone = null;
	 protected String cachedTimeZone = null;
	 // For placefinder
	 protected static final int PLACES_CHOOSER_REQUEST = 102;
	 // For map styles
	 protected static final int MAP_LAYER_SELECTION_REQUEST = 101;
	 // maps
	 protected WeatherMapFragment mapFragment = null;
	 // holds the map specific state and logic
	 protected MapController mapController = null;
	// unit constant for storing which units are being used
	 protected MapUtils.UnitsConversion unitsConversion;
	protected int mapPaddingTop = 0;
	protected int mapPaddingBottom = 0;
	protected int mapPaddingWithLegend = 0;

	protected BSLocationDataSource dataSource;
	private BSWeatherLocationModel location;

	private boolean showMenuItems;
	/**
	 * Interaction is disabled by default. Only the two-argument constructor can turn it back on.
	 */
	private boolean disableMapInteraction = true;

	// When set, the default radar product is selected on resume
	public boolean useDefaultRadarProduct = false;

	public SimpleMapFragment() {
		showMenuItems = true;
	}

	public SimpleMapFragment(boolean showMenuItems, boolean disableMapInteraction) {
		this.showMenuItems = showMenuItems;
		this.disableMapInteraction = disableMapInteraction;
	}

	protected View findViewById(int id) { return topView.findViewById(id); }

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Logger.iLog("!SimpleMapFragment","onCreate", getContext());
		// The controller is created here, so onCreateView, onResume and onDestroy all depend on
		// onCreate having run first.
		mapController = new MapController(getContext(), isSimple());
		mapController.delegate = this;

		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// main View which holds the other optional views
		topView = inflater.inflate(R.layout.simple_map, container, false);
		// init needs topView set because findViewById goes through it.
		init();
		if (disableMapInteraction)
			disableMapInteraction();

		return topView;
	}

	 /**
	  * The fragment is no longer in the foreground; pauses the map controller.
	 */
	 @Override
	 public void onPause() {
       super.onPause();
       Logger.iLog("!SimpleMapFragment","onPause", getContext());

       mapController.onPause();
	 }

	 @Override
	 public void onResume() {
		super.onResume();

		Logger.iLog("!SimpleMapFragment","onResume", getContext());
		if (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Standard){
			unitsConversion = MapUtils.ENGLISH_UNITS_CONVERSION;
		}
		else{
			unitsConversion = MapUtils.METRIC_UNITS_CONVERSION;
		}

		// see if there is a need to update what "today" is for local forecasts etc..
		checkTimeZone();

		mapController.onResume();

		// The radar layer is re-added on each resume only when this is set. Otherwise it is added
		// once, in mapLoaded.
		if(useDefaultRadarProduct){
			selectRadarProduct();
		}

	}

	 // Called when the fragment is destroyed.
	 @Override
	 public void onDestroy() {
	 	super.onDestroy();
		Logger.iLog("!SimpleMapFragment","onDestroy", getContext());
	 	mapController.destroy();
	 	destroyed = true;
	 }

	 @Override
	 public void onDestroyView() {
		 super.onDestroyView();
		 // Detaching the saved view from its old parent prevents an "already has a parent" error
		 // when it is attached again.
		 if(SAVE_VIEW && topView != null){
			 ViewGroup parent = (ViewGroup) topView.getParent();
			 if (parent != null)
				 parent.removeView(topView);
		 }
	 }

	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		 super.onCreateOptionsMenu(menu, inflater);

		 if (showMenuItems) {
			 // The host's items are cleared so only the map options menu is shown.
			 menu.clear();
			 inflater.inflate(R.menu.map_options, menu);
		 }
	 }

	 public void setDataSource(BSLocationDataSource dataSource) {
		 this.dataSource = dataSource;
	 }

	 public void setLocation(BSWeatherLocationModel location) {
	 	setLocation(location, true);
	 }

	 public void setLocation(BSWeatherLocationModel location, boolean animate) {
		 this.location = location;
		 // This does nothing until the map is available, and mapLoaded centers the map again once
		 // it loads.
		 centerMapOnLocation(animate);
	 }

	 private void centerMapOnLocation(boolean animate) {
		 FragmentActivity ma = getActivity();
		 Logger.dLog(TAG, "Attempting center map on current location", getContext());
		 if(ma != null) {

			 if (location != null) {
				 if (mapController.isMapAvailable()) {
					 // The coordinate (0,0) is treated as unset, and a zoomed-out view of the
					 // continental US is shown instead.
					 if (location.getLatitude() == 0 && location.getLongitude() == 0) {
					 	 //set center of US
						 mapController.panToLocation(39.82, -98.57, 3.0f, false, animate);
					 } else {
						 mapController.panToLocation(location.getLatitude(), location.getLongitude(), 8.0f, false, animate);
					 }
				 }
			 }
		 }
	 }

	  /**
	  * Called when the map has loaded; selects the radar product and centers the map on the location.
	  */
	 @Override
	 public void mapLoaded() {
         selectRadarProduct();
         centerMapOnLocation(true);

	 }

	 @Override
	 public void mapUpdated() {
		 Logger.iLog("!SimpleMapFragment","mapUpdated", getContext());
	 }

	 @Override
	 public void legendLoaded() {

	 }

	 @Override
	 public void updateProductIndicators() {
		 Logger.iLog("!SimpleMapFragment","updateProductIndicators", getContext());
	 }

	 public void init(){

		 // Only works when the layout contains a WeatherMapFragment child. Otherwise the map never
		 // loads and mapController is never initialized.
		 Fragment f = getChildFragmentManager().findFragmentById(R.id.weather_map_fragment);

		 if (f instanceof WeatherMapFragment) {
			 mapFragment = (WeatherMapFragment) f;
			 mapFragment.getWeatherMapAsync(new WeatherMapView.OnWeatherMapReadyCallback() {
				 @Override
				 public void onWeatherMapLoaded(WeatherMap weatherMap) {
					 mapController.initMap(weatherMap);
				 }

				 @Override
				 public void onWeatherMapFailedLoading(Error error) {

				 }
			 });

			 updateProductIndicators();
		 }

	 }

	/**
	 * Checks if device is a tablet, i.e. its screen layout size is large or bigger.
	 */
	protected boolean isTablet(Context context) {
		// Layout size classes increase in order, so large and xlarge both pass.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * If an auto-pan was requested, pans the map to the requested location.
	 *
	 * @return true if the map was panned
	 */
	protected boolean checkMapAutoPan() {

		if (BaronForecast.getInstance().isMapAutoPanRequested()) {
			final double latitude = BaronForecast.getInstance().getMapAutoPanLat();
			final double longitude = BaronForecast.getInstance().getMapAutoPanLon();
			// The request flag is not cleared here, so every call pans again while it stays set.
			mapController.panToLocation(latitude, longitude, -1);

			return true;
		}
		return false;
	}


	/**
	 * Pans the map to a pending auto-pan location when the map is available.
	 */
	protected void checkPlaces() {
		if (mapController.isMapAvailable()) {
			checkMapAutoPan();
		}
	}

    /**
     * Detect and change timezone in cached calendar
     *
     * @param calendar cached calendar to check
     * @param checkString String containing the current timezone set in location data
     * @param cachedString current timezone
     * @return true if timezone has changed
     */
    protected static boolean updateTimeZone(Calendar calendar, String checkString, String cachedString) {

        // A null zone reverts to the device default, but only if one was cached before. Two nulls
        // count as no change.
        if (checkString == null) {
            if (cachedString != null) {
                calendar.setTimeZone(TimeZone.getDefault());
                return true;
            }
        } else if (!checkString.equals(cachedString)) {
            calendar.setTimeZone(TimeZone.getTimeZone(checkString));
            return true;
        }

        return false;
    }

    /**
     * Detect and change timezone in cached calendar
     *
     * @param calendar cached calendar to check
     * @param checkZone TimeZone containing the current timezone set in location data
     * @param cachedString current timezone
     * @return true if timezone has changed
     */
    protected static boolean updateTimeZone(Calendar calendar, TimeZone checkZone, String cachedString) {

        if (checkZone == null) {
            if (cachedString != null) {
                calendar.setTimeZone(TimeZone.getDefault());
                return true;
            }
        } else if (!checkZone.getID().equals(cachedString)) {
            calendar.setTimeZone(checkZone);
            return true;
        }

        return false;
    }

	/**
	 * Sees if the timezone has been updated for current device location and updates
	 * logic that is based on timezone
	 */
	public void checkTimeZone() {
		// check if timezone has changed, change if needed

		BSLocationModel local = null;
		if (dataSource != null) {
			local = dataSource.getDeviceLocation();
		} else {
			local = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		}
		// With no device location, the cached zone and the map stay as they are.
		if (local == null) return;

		// The zone ID is passed to TimeZone.getTimeZone. An ID it does not recognize gives
		// GMT.
		String checkString = local.getTimezone().getID();

		if(updateTimeZone(localCalendar, checkString, localTimeZone)){
			localTimeZone = checkString;
			mapController.updateMap(isAdded());
		}

	}

	 protected static String formatAddress(Address address)
	 {
		 String city = address.getLocality();
		 String state = address.getAdminArea();

		 if(city != null && state != null)
		 {
			 return String.format("%1$s, %2$s", city, state);
		 }
		 else if(city != null)
		 {
			 return city;
		 }
		 else
		 {
			 // Returns null when both city and state are missing.
			 return state;
		 }
	 }

	 public void disableMapInteraction(){
	 	if (topView != null) {
			// Only the top view is made non-clickable. If topView is null, nothing happens.
			topView.setClickable(false);
		 }
	 }


	 @Override
	 public void setAnimationBarProgress(Date forecastTime, int progressPos){
	 }

	 @Override
	 public void setAnimationBarState(AnimationBar.AnimationBarState state){

	 }

	@Override
	public void centerMapOnCurrentLocation() { }

	protected boolean isSimple() { return true; };

	private void selectRadarProduct() {
        Logger.iLog("!SimpleMapFragment", "selectRadarProduct", getContext());
		if (!mapController.isMapAvailable()) {
			Logger.iLog("!SimpleMapFragment", "mapController not available", getContext());
			return;
		}
		// Existing tile layers are removed first, so repeated calls never stack radar layers.
		mapController.getMap().removeLayersByType(TileProductLayer.class);
		TileProductLayerOptions options = new TileProductLayerOptions(BaronForecast.getInstance().getDefaultForecastRadarProductCode(), "Mask1-Mercator", 5f)
				.opacity(0.9f)
				.zIndex(0.4f)
				.animated(false);
		mapController.getMap().addLayer(TileProductLayer.class, options);
	}
}
