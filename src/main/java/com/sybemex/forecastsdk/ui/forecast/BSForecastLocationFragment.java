package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BSForecastLocationFragment displays forecast data for a location and passes radar interaction
 * on to its delegate.
 */
public final class BSForecastLocationFragment extends Fragment implements ViewTreeObserver.OnScrollChangedListener, BSScrollListener, RadarView.RadarViewDelegate {
  /**
   * Key under which the fragment's data source would be stored in a Bundle; built from the class's
   * simple name so it stays distinct from other fragments' keys.
   */
  private static final String DATA_SOURCE_BUNDLE;
  private static final BSLocationModel EMPTY_LOCATION;

  static {
    DATA_SOURCE_BUNDLE = BSForecastLocationFragment.class.getSimpleName() + "_dataSource";
    // Shared placeholder at 0,0 so that the lifecycle callbacks can call methods on location
    // before setLocation runs; all such fragments share this one instance.
    EMPTY_LOCATION = new BSLocationModel(0.0, 0.0);
  }

  private float lastScrollY = 0;
  private NestedScrollView scrollView;
  private ImageView bgImageView;
  private Timer timer;

  private ArrayList<BSAdInfo> adUnits;

  /**
   * Never null unless setLocation is given null; onResume and onPause dereference it without a
   * check.
   */
  private BSLocationModel location = EMPTY_LOCATION;

  /**
   * @param locationID UUID of the location represented.
   * @param isDeviceLocation whether the location is the device location.
   * @return {@linkplain BSForecastLocationFragment}
   */
  public static BSForecastLocationFragment newInstance(String locationID, Boolean isDeviceLocation) {
    // Arguments go in a Bundle rather than constructor parameters so Android can re-create the
    // fragment with them; nothing in this class reads them back.
    BSForecastLocationFragment fragment = new BSForecastLocationFragment();
    Bundle args = new Bundle();
    args.putString("locationId", locationID);
    args.putBoolean("isDevice", isDeviceLocation);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Called by Android. Inflates the view and sets all necessary listeners.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_bsforecastlocationview, container, false);

    scrollView = (NestedScrollView) view.findViewById(R.id.sv_location);
    // Opens at the scroll position shared by all forecast fragments, so a newly created page lines
    // up with the ones beside it.
    scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        scrollView.removeOnLayoutChangeListener(this);
        scrollView.scrollTo(0, (int) BSScrollManager.getInstance().getScrollYOffset());
      }
    });
    scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

    bgImageView = (ImageView) view.findViewById(R.id.iv_forecastLocationBG);

    CurrentDataView cdv = (CurrentDataView) view.findViewById(R.id.currentDataView);
    // The lambda reads the field location when tapped, not when created, so a later setLocation is
    // honoured.
    cdv.setOnAlertClickListener(v -> BSFavLocManager.getInstance().alertTapped(location));

    RadarView radarView = (RadarView) view.findViewById(R.id.radarView);
    radarView.setmFragment(this);
    radarView.delegate = this;

    return view;
  }

  /**
   * Fills in all the UI elements with the location's data on the main thread and sets up the ads.
   */
  public void initUI(final View view) {
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // Every update is posted to the main looper, so initUI may be called from any thread; the view
    // passed in is captured and must not be null when the runnable runs.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        updateCurrentConditions(location);

        updateAlerts(location);

        updateDailyForecast(location);
        updateHourlyForecast(location);

        updateMoonPhases(location);
        updateSunEvents(location);

        updateLocationName(location);

        RadarView radarView = (RadarView) view.findViewById(R.id.radarView);
        radarView.setLocation(location);
        // The child fragment manager scopes the ad fragments to this fragment, so they are removed
        // together with it.
        setupAds(getChildFragmentManager(), adUnits);
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // initUI runs on every resume, so data that changed while paused is redrawn; setupAds skips
    // containers that already hold a fragment, which keeps repeat calls from stacking ads.
    initUI(this.getView());
    // Listeners added here are removed in onPause; the two must stay paired, or a paused fragment
    // keeps receiving updates and stays reachable from the model and the singletons.
    location.addWeatherListener(weatherListener);
    location.addCoreLocationListener(coreLocationListener);

    // Only a device location gets geocoding updates, so only then is the device manager listener
    // added; onPause uses the same test so add and remove stay balanced.
    if (location instanceof BSDeviceLocationModel) {
      BSDeviceManager.getInstance().addDeviceChangeListener(devMgrListener);
    }

    BSScrollManager.getInstance().addScrollListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    BSScrollManager.getInstance().removeScrollListener(this);
    location.removeWeatherListener(weatherListener);
    location.removeCoreLocationListener(coreLocationListener);

    if (location instanceof BSDeviceLocationModel) {
      BSDeviceManager.getInstance().removeDeviceChangeListener(devMgrListener);
    }
  }

  @Override
  public void onDestroyView() {
    scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
    if(this.getView() != null){
      CurrentDataView cdv = (CurrentDataView) this.getView().findViewById(R.id.currentDataView);
      // Clears the lambda that captures this fragment, so the view does not hold onto it after it
      // is destroyed.
      cdv.setOnAlertClickListener(null);
    }
    super.onDestroyView();
  }

  /**
   * @param location The location to assign to this BSForecastLocationFragment.
   */
  public void setLocation(BSLocationModel location) {
    this.location = location;
  }

  /**
   * Sets the user interface interaction delegate for this view.
   *
   * @param delegate the delegate to assign.
   */
  public void setDelegate(BSLocationDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * @param units The ad units to place in this view's ad containers.
   */
  public void setAdUnits(ArrayList<BSAdInfo> units) {
    adUnits = units;
  }

  /**
   * Called by other objects to notify this view that the unit of measure for data has changed. The view refreshes
   * its display of that data to reflect that change.
   */
  public void updateMetrics() {
    // The views are refreshed only while a view exists, but the daily forecast refresh is
    // requested in either case; the true flag is passed on to refreshWeatherData unchanged.
    if (super.getView() != null) {
      CurrentDataView cdv = (CurrentDataView) this.getView().findViewById(R.id.currentDataView);
      cdv.updateMetrics();

      MasterGraphView mgv = (MasterGraphView) this.getView().findViewById(R.id.masterGraphView);
      mgv.updateMetrics();
    }

    List<BSWeatherLocationModel.BSWeatherType> datatypes = new ArrayList<>();
    datatypes.add(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST);

    location.refreshWeatherData(datatypes, true);
  }

  /**
   * Scrolls to the given position without reporting the scroll back to the scroll manager.
   *
   * @param yPos The vertical scroll position.
   */
  public void scrollViewTo(float yPos) {
    // The listener is detached while scrolling so this programmatic scroll is not reported to
    // BSScrollManager, which would otherwise notify every listener again.
    scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
    scrollView.scrollTo(0, (int) yPos);
    scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
  }

  /**
   * @return The UUID of the location represented.
   */
  public String getLocationID() {
    return location.getUuid();
  }

  /**
   *
   * @return true if is DeviceLocation, false otherwise
   */
  public Boolean isDeviceLocation() {
    return location.isDeviceLocation();
  }

  /**
   * Called by the BSScrollManager when the shared scroll position changes.
   */
  @Override
  public void scrollValueChanged(float value) {
    scrollViewTo(value);
  }

  /**
   * Resets the shared scroll position of all the views managed by the BSScrollManager to the top.
   * @param offset ignored
   */
  public void setScrollYOffset(float offset) {
    // Always resets to 0 whatever offset is given; BSScrollManager then notifies only if the
    // shared value was not already 0.
    BSScrollManager.getInstance().setScrollYOffset(0);
  }

  /**
   * Passes the location's current condition to the CurrentDataView and loads the matching
   * background image.
   *
   * @param location The location from which to parse Current Conditions.
   */
  private void updateCurrentConditions(final BSWeatherLocationModel location) {
    // The condition is read before the view checks, but the CurrentDataView receives it even when
    // it is null; only the background image is skipped then.
    Condition condition = location.getCondition();
    View view = this.getView();

    if (view == null)
      return;

    CurrentDataView cdv = (CurrentDataView) view.findViewById(R.id.currentDataView);

    if (cdv == null)
      return;

    cdv.updateCurrentData(condition);

    if (condition == null) {
      return;
    }

    final String url = ImageUtil.getBackgroundURLForCondition(condition.weatherCodeValue, condition.daylight, getContext());

    Handler mainHandler = new Handler(Looper.getMainLooper());

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Picasso's fit() waits for bgImageView to be measured, then scales the image to its size.
        Picasso.with(getContext()).load(url).fit().into(bgImageView);
      }
    });

  }

  /**
   * Sends all the alerts objects to the current conditions view for display.
   *
   * @param location The location to parse Alerts from.
   */
  private void updateAlerts(final BSWeatherLocationModel location) {
    View view = this.getView();

    if (view == null)
      return;

    CurrentDataView cdv = (CurrentDataView) view.findViewById(R.id.currentDataView);

    if (cdv == null)
      return;

    cdv.updateAlertsData(location.getAlerts());
  }

  /**
   * Called when a view receives new hourly forecast data. Sends that data to the Graphs view for display.
   *
   * @param location The location to parse data from.
   */
  private void updateHourlyForecast(final BSWeatherLocationModel location) {
    View view = this.getView();

    if (view == null)
      return;

    MasterGraphView mgv = (MasterGraphView) view.findViewById(R.id.masterGraphView);

    if (mgv == null)
      return;

    // Refresh the UI with the data sent though
    mgv.displayData(location.getHourlyForecasts(), location.getTimezone());
  }

  /**
   * Called when a view receives new daily forecast data. Sends that data to the ForecastView for display.
   *
   * @param location The location to parse data from.
   */
  private void updateDailyForecast(final BSWeatherLocationModel location) {
    View view = this.getView();

    if (view == null)
      return;

    ForecastView fv = (ForecastView) view.findViewById(R.id.forecastView);

    if (fv == null)
      return;

    // Refresh the UI with the data sent though
    fv.updateData(location.getDailyForecasts(), location.getTimezone());
  }

  /**
   * Called when a view receives new sunrise/sunset data. Sends that data to the CurrentDataView and
   * MasterSunMoonView for display.
   *
   * @param location The location to parse data from.
   */
  private void updateSunEvents(final BSWeatherLocationModel location) {
    View view = this.getView();

    if (view == null)
      return;

    CurrentDataView cdv = (CurrentDataView) view.findViewById(R.id.currentDataView);

    if (cdv == null)
      return;

    cdv.updateSunEventsData(location.getSunEvents(), location.getTimezone());

    // Unlike the other lookups this uses super.getView() and has no null check on the result, so
    // the layout must contain masterSunMoonView.
    MasterSunMoonView smv = (MasterSunMoonView) super.getView().findViewById(R.id.masterSunMoonView);

    smv.updateSunData(location.getSunEvents(), location.getTimezone());
  }

  /**
   * Called when a view receives new moonphase data. Sends that data to the MasterSunMoonView
   * for display.
   *
   * @param location The location to parse data from.
   */
  private void updateMoonPhases(final BSWeatherLocationModel location) {
    View view = this.getView();

    if (view == null)
      return;

    MasterSunMoonView smv = (MasterSunMoonView) view.findViewById(R.id.masterSunMoonView);

    if (smv == null)
      return;

    smv.updateMoonData(location.getMoonPhase());
  }


  /**
   * @param location The location to parse data from.
   */
  private void updateLocationName(final BSLocationModel location) {
    View view = this.getView();

    if (view == null)
      return;

    CurrentLocationView clv = (CurrentLocationView) view.findViewById(R.id.currentLocationView);

    if (clv == null)
      return;

    clv.updateData(location);
  }

  /**
   * Called by Android. Shares this view's scroll position with the other views through the BSScrollManager.
   */
  @Override
  public void onScrollChanged() {
    float scrollY = scrollView.getScrollY();

    // Only report actual changes in position.
    if (scrollY != lastScrollY) {
      BSScrollManager.getInstance().setScrollYOffset(scrollY);
    }

    // Set after the comparison so the next callback compares against this position.
    lastScrollY = scrollY;
  }

  /**
   * Called by the RadarView. Passes interaction to the delegate.
   */
  @Override
  public void radarViewMapButtonPressed() {
    // The delegate is optional; without one the map button does nothing.
    if (delegate != null) {
      delegate.radarViewMapButtonPressed();
    }
  }

  private class UpdateCurrentWeatherScheduler extends TimerTask {
    private BSWeatherLocationModel location;

    public UpdateCurrentWeatherScheduler(BSWeatherLocationModel loc) {
      location = loc;
    }

    @Override
    public void run() {
      List<BSWeatherLocationModel.BSWeatherType> datatypes = new ArrayList<>();

      datatypes.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
      datatypes.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);

      datatypes.add(BSWeatherLocationModel.BSWeatherType.SUN_EVENTS);

      datatypes.add(BSWeatherLocationModel.BSWeatherType.ALERTS);

      // The datatypes list built above is not passed on; this overload is called with only the
      // false flag.
      location.refreshWeatherData(false);
    }
  }

  private BSLocationDelegate delegate;

  /**
   * Each callback re-reads the fragment's current location field rather than a captured copy, so
   * the newest model is drawn.
   */
  private BSWeatherLocationModelListener weatherListener = new BSWeatherLocationModelListener() {

    @Override
    protected void didUpdateCurrentConditions() {
      updateCurrentConditions(location);
    }

    @Override
    protected void didUpdateAlerts() {
      updateAlerts(location);
    }

    @Override
    protected void didUpdateHourlyForecast() {
      updateHourlyForecast(location);
    }

    @Override
    protected void didUpdateDailyForecast() {
      updateDailyForecast(location);
    }

    @Override
    protected void didUpdateSunEvents() {
      updateSunEvents(location);
    }

    @Override
    protected void didUpdateMoonPhases() {
      updateMoonPhases(location);
    }
  };

  private BSCoreLocationModelListener coreLocationListener = new BSCoreLocationModelListener() {

    @Override
    public void didUpdateTimezone() {
      updateTimezone();
    }

    @Override
    public void locationNameChanged() {
      updateLocationName(location);
    }

    @Override
    public void locationChanged() {

    }

  };

  private BSDeviceManagerListener devMgrListener = new BSDeviceManagerListener() {

    @Override
    protected void currentLocationGeocoded(BSDeviceLocationModel location, double lastMoveDist) {
      updateLocationName(location);
    }

  };

  /**
   * Called when the location's timezone changes; no UI component currently needs updating.
   */
  private void updateTimezone() {
  }

  /**
   * Starts a Timer that refreshes the current weather every 30 minutes plus a random number
   * of seconds (0 to 1000).
   */
  private void startUpdateTimer() {
    timer = new Timer();

    int rounding = 1800;   // 30 minutes in seconds

    // nextInt(1001) gives 0 to 1000 seconds of jitter. Example: a draw of 250 gives (250 + 1800) *
    // 1000 = 2,050,000 ms, about 34 minutes, used for both the first delay and the period.
    int interval = (new Random()).nextInt(1000 + 1);
    interval += rounding;
    interval *= 1000; // seconds to milliseconds

    timer.schedule(
        new UpdateCurrentWeatherScheduler(location),
        interval, interval
    );
  }

  /**
   * Call when the timer should be cancelled.
   */
  private void stopUpdateTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private void setupAds(final FragmentManager fragmentManager, ArrayList<BSAdInfo> units) {

    // Null or empty ad lists leave every container alone; the key "none" marks a unit that must
    // not be shown.
    if (units == null || units.size() == 0) {
      return;
    }
    // A single unit always goes into adContainer4, not adContainer1.
    if (units.size() == 1) {
      String unit = units.get(0).getAdNetworkKey();
      String size = units.get(0).getAdSizeAsString();
      if (unit.compareTo("none") == 0) {
        return;
      }

      Fragment fg4 = fragmentManager.findFragmentById(R.id.adContainer4);
      // A container that already holds a fragment is left as it is, so calling this again adds no
      // duplicate ads.
      if (fg4 != null) {
        return;
      }
      Bundle args = new Bundle();
      args.putString("unit", unit);
      args.putString("size", size);
      args.putBoolean("forceBanner", false);
      Fragment fragment = new AdFragment();
      fragment.setArguments(args);
      FragmentTransaction tran = fragmentManager.beginTransaction();
      tran.replace(R.id.adContainer4, fragment);
      tran.commit();
    } else {
      boolean container4Filled = false;
      for (int i = 0; i < units.size(); i++) {
        String unit = units.get(i).getAdNetworkKey();
        String size = units.get(i).getAdSizeAsString();
        if (unit.compareTo("none") == 0) {
          continue;
        }

        Fragment fId;

        if (i == 0) {
          fId = fragmentManager.findFragmentById(R.id.adContainer1);
        } else if (i == 1) {
          fId = fragmentManager.findFragmentById(R.id.adContainer2);
        } else if (i == 2) {
          fId = fragmentManager.findFragmentById(R.id.adContainer3);
        } else {
          // Index 3 and every higher index map to adContainer4; as that container is filled once,
          // later units after the fourth are skipped.
          if (container4Filled) {
            continue;
          }
          fId = fragmentManager.findFragmentById(R.id.adContainer4);
        }

        if (fId != null) {
          continue;
        }

        Bundle args = new Bundle();
        args.putString("unit", unit);
        args.putString("size", size);
        args.putBoolean("forceBanner", false);
        Fragment fragment = new AdFragment();
        fragment.setArguments(args);
        FragmentTransaction tran = fragmentManager.beginTransaction();
        if (i == 0) {
          tran.replace(R.id.adContainer1, fragment);
        } else if (i == 1) {
          tran.replace(R.id.adContainer2, fragment);
        } else if (i == 2) {
          tran.replace(R.id.adContainer3, fragment);
        } else {
          tran.replace(R.id.adContainer4, fragment);
          container4Filled = true;
        }
        tran.commit();
      }
    }
  }
}
