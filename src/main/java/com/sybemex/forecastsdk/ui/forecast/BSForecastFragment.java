/*
 * Shows a swipeable pager of weather forecast pages, one per saved location plus the device's own
 * location, and keeps it in step with several singleton managers. onCreateView reads the ordered
 * location list from the data source, resolves each entry again through that source, and loads the
 * result into the inner ForecastPagerAdapter, whose getItem builds each page through
 * createBSForecastLocationFragment. Listeners registered in onCreateView and removed in
 * onDestroyView add, remove or refresh pages when favourites, the device location or units change.
 * Page swipes report the shown location back to BSFavLocManager, and the options menu opens the
 * locations, inbox, units and share actions.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.controllers.BSLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.dialogs.UnitPrefsDialog;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BSForecastFragment extends Fragment implements ViewPager.OnPageChangeListener, BSLocationDelegate {

	/**
	 * Kept apart from the adapter's own list: locListener adds and removes entries here, onResume
	 * reloads it, and it serves the share fallback and the onResume index search.
	 */
	private List<BSLocationModel> locationModels = new ArrayList<>();
	private TextView noLocationsTextView;
	private ViewPager viewPager;
    /**
     * Starts as the constructor's defaults, is replaced by BaronForecast's keys when those are
     * set, and is handed to every page as it is built or through setAdUnits.
     */
    protected ArrayList<BSAdInfo> adUnits = new ArrayList<>();

	/**
	 * Set to a BSLocationManager in the constructor; setDataSource must run before onCreateView
	 * for a different source to shape the first page list.
	 */
	private BSLocationDataSource dataSource;
	/**
	 * Handed to every page and used by radarViewMapButtonPressed; stays null unless setDelegate is
	 * called.
	 */
	private BSLocationDelegate delegate;

	/**
	 * When units change, every page already built redraws its metrics.
	 */
	private BaronForecastListener baronListener = new BaronForecastListener() {
		@Override
		public void unitsUpdated() {
			updateMetrics();
		}
	};

	private BSFavLocManagerListener locListener = new BSFavLocManagerListener() {
		@Override
		protected void locationAdded(BSLocationModel newLocation) {
			// A new favourite is appended at the end of both the local list and the pager.
			locationModels.add(newLocation);
			addForecastLocationFragment(newLocation);
		}

		@Override
		protected void locationDeleted(String uuid) {
			// Scans the whole list comparing uuids without case, so with duplicates the last match
			// is removed; the page is still looked up and removed even when no local entry
			// matched.
			BSLocationModel deletedLocation = null;
			for (BSLocationModel model : locationModels) {
				if (model.getUuid().equalsIgnoreCase(uuid))
					deletedLocation = model;
			}
			if (deletedLocation != null)
				locationModels.remove(deletedLocation);
			removeForecastLocationFragment(uuid);
		}

        public void selectedLocationChanged(BSLocationModel locationModel) {
			// looking for the location of the fragment and scrolling to it
			List<BSLocationModel> orderedLocationList = dataSource.getOrderedLocationList(false);
			for (int i = 0; i < orderedLocationList.size(); i++) {
				if (orderedLocationList.get(i).equals(locationModel)) {
					viewPager.setCurrentItem(i);
					break;
				}
			}
        }

        @Override
        public void alertTappedForLocation(BSLocationModel locationModel) {
            // tapped to get to the alert details
            FragmentTransaction tx = getFragmentManager().beginTransaction();
            tx.replace(R.id.alertContainer, new AlertDisplayFragment());
            tx.addToBackStack(null);
            tx.commitAllowingStateLoss();
        }
	};

	private BSDeviceManagerListener deviceListener = new BSDeviceManagerListener() {
		@Override
		protected void currentLocationEnabled(BSDeviceLocationModel location) {
			// Inserts the device page at the front unless one is already present.
			addDeviceLocationFragment();
		}

		@Override
		protected void currentLocationDisabled(BSDeviceLocationModel location) {
			removeDeviceLocationFragment();
		}
	};


	public static BSForecastFragment newInstance() {
		return new BSForecastFragment();
	}

	/**
	 * Fills four default ad slots, three "square" and one "banner", before any global keys are
	 * checked.
	 */
	public BSForecastFragment() {
		// add default ad units
        adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "square"));
        adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "square"));
        adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "banner"));
        adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "square"));

        dataSource = new BSLocationManager();

        // if there are any ads in our global keys list, override the default ones
        if (BaronForecast.getInstance().forecastAdKeys != null)
            adUnits = BaronForecast.getInstance().forecastAdKeys;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called at all.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bsforecastview, container, false);

		viewPager = v.findViewById(R.id.forecast_viewpager);
		viewPager.setOffscreenPageLimit(17);
		// The adapter starts empty because null is passed; setForecastLocationFragments fills it
		// just below.
		ForecastPagerAdapter forecastPagerAdapter = new ForecastPagerAdapter(getChildFragmentManager(), null);
		viewPager.setAdapter(forecastPagerAdapter);
		viewPager.addOnPageChangeListener(this);

		locationModels = dataSource.getOrderedLocationList(true);
		// Entries the data source can no longer resolve are dropped, so the pager can end up with
		// fewer pages than locationModels holds.
		setForecastLocationFragments(locationModels);

		noLocationsTextView = v.findViewById(R.id.tv_noLocationsMsg);
		noLocationsTextView.setVisibility(locationModels.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		// pages added or removed while the screen shows (the device's at its first fix) update the message and pager
		forecastPagerAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				noLocationsTextView.setVisibility(forecastPagerAdapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
				viewPager.setVisibility(forecastPagerAdapter.getCount() == 0 ? View.INVISIBLE : View.VISIBLE);
			}
		});

		// These three registrations are undone in onDestroyView, so they last as long as the view
		// does.
		BSFavLocManager.getInstance().addLocationChangeListener(locListener);
		BSDeviceManager.getInstance().addDeviceChangeListener(deviceListener);
		BaronForecast.getInstance().addUpdateListener(baronListener);

		if (locationModels.size() > 0) {
			// ViewPager does not report the first page through onPageSelected, so the first
			// location is marked visible here.
			BSFavLocManager.getInstance().setLocationVisible(locationModels.get(0));
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// check to see if we were navigated here after selecting a location.  If we were it will be the selectedLocation and we will scroll to it
		BSLocationModel selectedLocation = BSActiveLocationManager.getInstance().getSelectedLocation();
		if (selectedLocation != null) {
			// looking for the location of the fragment and scrolling to it
			int index = 0;
			for (BSLocationModel model : locationModels) {
				if (model.getUuid().equals(selectedLocation.getUuid()))
					break;
				else
					index++;
			}
			if (index < locationModels.size())
				viewPager.setCurrentItem(index);
			BSActiveLocationManager.getInstance().clearSelected();
		}

		// Only the list and the two visibility flags are refreshed; the pager's pages are not
		// rebuilt here.
		locationModels = dataSource.getOrderedLocationList(true);
		noLocationsTextView.setVisibility(locationModels.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		viewPager.setVisibility(locationModels.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so GPSManager can act on a location permission request made from
        // this screen.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the listeners added in onCreateView so callbacks stop reaching a view that
		// no longer exists.
		BSFavLocManager.getInstance().removeLocationChangeListener(locListener);
		BSDeviceManager.getInstance().removeDeviceChangeListener(deviceListener);
		BaronForecast.getInstance().removeUpdateListener(baronListener);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first keeps repeated calls from stacking duplicate menu entries.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.main_menu, menu);
		MenuItem inboxMenuItem = menu.findItem(R.id.action_inbox);
		// The inbox entry appears only while BaronForecast reports alerts as active.
		inboxMenuItem.setVisible(BaronForecast.getInstance().isBaronAlertsActive());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each check runs separately and the method returns true for every item, including ones it
		// does not handle.
		final int itemId = item.getItemId();
		if (itemId == R.id.action_locations) {
			Intent intent = new Intent(getContext(), BSLocationsActivity.class);
			startActivity(intent);
		}
		if (itemId == R.id.action_inbox) {
			// A host-supplied handler takes over the inbox when set; otherwise the built-in inbox
			// screen opens.
			if (BaronForecast.getInstance().alertsViewHandler == null) {
				Intent intent = new Intent(getContext(), BSAlertsInboxActivity.class);
				startActivity(intent);
			} else {
				BaronForecast.getInstance().alertsViewHandler.showAlertsView();
			}
		}
		if (itemId == R.id.action_units) {
			showPrefsDialog();
		}
		if (itemId == R.id.action_share) {
			// Shares the location last marked visible, falls back to the first local entry, and
			// shares nothing when both are missing.
			BSLocationModel location = BSFavLocManager.getInstance().getVisibleLocation();
			if (location != null) {
				ShareUtils.shareForecast(getActivity(), location);
			} else {
				if (locationModels.size() > 0) {
					ShareUtils.shareForecast(getActivity(), locationModels.get(0));
				}
			}
		}

		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		// getItemData returns null for a position at or past the page count, and that null is
		// passed on unchanged.
		BSLocationModel location = adapter.getItemData(position);
		BSFavLocManager.getInstance().setLocationVisible(location);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public void setDataSource(BSLocationDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setDelegate(BSLocationDelegate delegate) {
		this.delegate = delegate;
	}

    /**
     * Relies on viewPager, so it works only after onCreateView; pages built later get the new list
     * through createBSForecastLocationFragment.
     */
    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        this.adUnits = adUnits;
        ForecastPagerAdapter forecastPagerAdapter = (ForecastPagerAdapter) this.viewPager.getAdapter();
        List<BSForecastLocationFragment> fragments = forecastPagerAdapter.getCachedFragments();
        if (fragments != null) {
            for (BSForecastLocationFragment item : fragments) {
                item.setAdUnits(this.adUnits);
            }
        }
    }

	/**
	 * Holds its own copy of the page data; each change calls notifyDataSetChanged, which reaches
	 * the DataSetObserver registered in onCreateView and updates the empty message and pager
	 * visibility.
	 */
	public class ForecastPagerAdapter extends OpenPagerAdapter<BSLocationModel> {

		private List<BSLocationModel> mDatas = new ArrayList<>();

		/**
		 * Returning null and ignoring restoreState means the adapter keeps no page state across
		 * recreation.
		 */
		@Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Copies the given list; null leaves the adapter empty.
         */
        public ForecastPagerAdapter(FragmentManager fragmentManager, List<BSLocationModel> datas) {
			super(fragmentManager);
			mDatas.clear();
			if (datas != null) {
				mDatas.addAll(datas);
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Can return null when the data source no longer resolves the location.
			BSLocationModel data = mDatas.get(position);
			BSForecastLocationFragment fragment = BSForecastFragment.this.createBSForecastLocationFragment(data);
			return fragment;
		}

		@Override
		protected BSLocationModel getItemData(int position) {
			// Only the upper bound is checked; a negative position reaches the list unguarded.
			if (position >= getCount()) {
				return null;
			}
			return mDatas.get(position);
		}

		@Override
		protected boolean dataEquals(BSLocationModel data1, BSLocationModel data2) {
			return data1.equals(data2);
		}

		@Override
		public int getDataPosition(BSLocationModel data) {
			// Matches by equals and gives -1 when the data is absent.
			return mDatas.indexOf(data);
		}

		@Override
		public int getCount() {
			return mDatas.size();
		}

		/**
		 * @return 获取当前显示的Fragment
		 */
		public BSForecastLocationFragment getCurrentFragmentItem() {
			return (BSForecastLocationFragment) getCurrentPrimaryItem();
		}

		public void setNewData(List<BSLocationModel> datas) {
			this.mDatas.clear();
			mDatas.addAll(datas);
			notifyDataSetChanged();
		}

		public void addData(BSLocationModel newModel) {
			mDatas.add(newModel);
			notifyDataSetChanged();
		}

		public void addData(int position, BSLocationModel newModel) {
			mDatas.add(position, newModel);
			notifyDataSetChanged();
		}

		public void remove(int i) {
			mDatas.remove(i);
			notifyDataSetChanged();
		}

		/**
		 * Swaps rather than moves: swapping 0 and 2 in [A, B, C] gives [C, B, A]; equal indices
		 * return without notifying.
		 */
		public void moveData(int i, int j) {
			if(i == j) {
				return;
			}
			Collections.swap(mDatas, i, j);
			notifyDataSetChanged();
		}

		/**
		 * Moves one item to the front and shifts the rest: moving from 2 in [A, B, C] gives [C, A,
		 * B].
		 */
		public void moveDataToFirst(int fromPosition) {
			BSLocationModel toItem = mDatas.remove(fromPosition);
			mDatas.add(0,toItem);
			notifyDataSetChanged();
		}

		BSForecastLocationFragment getCachedFragmentByPosition(final int position) {
			return (BSForecastLocationFragment) getFragmentByPosition(position);
		}

		/**
		 * One entry per page position, each taken from getFragmentByPosition.
		 */
		List<BSForecastLocationFragment> getCachedFragments() {
			List<BSForecastLocationFragment> fragments = new ArrayList<>(getCount());
			for (int i=0; i < getCount(); i++ ) {
				fragments.add((BSForecastLocationFragment)getFragmentByPosition(i));
			}
			return fragments;
		}

		void clearAllItems() {
			mDatas.clear();
			notifyDataSetChanged();
		}

		/**
		 * Skips positions whose page has not been built yet.
		 */
		void udpateMetrics() {
			for (int i = 0; i < getCount(); i++) {
				BSForecastLocationFragment fragment = getCachedFragmentByPosition(i);
				if (fragment != null)
					fragment.updateMetrics();
			}
		}
	}

	private void updateMetrics() {
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		adapter.udpateMetrics();
	}

	/**
	 * Device entries are resolved through getDeviceLocation and all others by uuid, so the pager
	 * gets the data source's current objects rather than the ones passed in.
	 */
	private void setForecastLocationFragments(List<BSLocationModel> locationList) {
		List<BSLocationModel> loadedLocationList = new ArrayList<>(locationList.size());
		for (BSLocationModel model : locationList) {
			BSLocationModel loadedModel;
			if  (model instanceof BSDeviceLocationModel) {
				loadedModel = dataSource.getDeviceLocation();
			} else {
				loadedModel = dataSource.getLocationForId(model.getUuid());
			}
			if (loadedModel == null) continue;
			loadedLocationList.add(loadedModel);
		}
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		adapter.setNewData(loadedLocationList);
	}

	private void addForecastLocationFragment(BSLocationModel locationModel) {
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		adapter.addData(locationModel);
	}

	private void addForecastLocationFragment(BSLocationModel locationModel, int position) {
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		adapter.addData(position, locationModel);
	}

	/**
	 * Resolves the model the same way as setForecastLocationFragments; the page gets the original
	 * uuid but the freshly loaded model, and null comes back when nothing resolves.
	 */
	BSForecastLocationFragment createBSForecastLocationFragment(BSLocationModel locationModel) {
		BSLocationModel loadedModel;
		boolean isDeviceLocation = locationModel instanceof  BSDeviceLocationModel;
		if  (locationModel instanceof BSDeviceLocationModel) {
			loadedModel = dataSource.getDeviceLocation();
		} else {
			loadedModel = dataSource.getLocationForId(locationModel.getUuid());
		}
		if (loadedModel == null) return null;
		BSForecastLocationFragment locationFragment = BSForecastLocationFragment.newInstance(locationModel.getUuid(), isDeviceLocation);
		locationFragment.setAdUnits(this.adUnits);
		locationFragment.setDelegate(this.delegate);
		locationFragment.setLocation(loadedModel);
		return locationFragment;
	}

	private void removeForecastLocationFragment(String uuid) {
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		// Leaves the pager unchanged when no page matches.
		for (int i=0; i < adapter.getCount(); i ++) {
			// Matching uses the uuid of the page's location data, compared without case, and
			// only the first match is removed.
			if (adapter.getItemData(i).getUuid().equalsIgnoreCase(uuid)) {
				adapter.remove(i);
				break;
			}
		}
	}

	/**
	 * Keeps at most one device page, always inserted at the front.
	 */
	private void addDeviceLocationFragment() {
		int deviceFragmentIndex = getLocationDeviceIndex();
		if (deviceFragmentIndex < 0) {
			BSLocationModel deviceLocation = dataSource.getDeviceLocation();
			addForecastLocationFragment(deviceLocation, 0);
		}
	}

	private void removeDeviceLocationFragment() {
		int deviceFragmentIndex = getLocationDeviceIndex();
		if (deviceFragmentIndex >= 0) {
			ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
			adapter.remove(deviceFragmentIndex);
		}
	}

	/**
	 * Returns the index of the first device page, or -1 when there is none.
	 */
	private int getLocationDeviceIndex() {
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		for (int i=0; i < adapter.getCount(); i ++) {
			BSLocationModel model = adapter.getItemData(i);
			if (model instanceof BSDeviceLocationModel) return i;
		}
		return -1;
	}

	/**
	 * Rebuilds every page: clears the adapter, asks each location to refresh its weather data,
	 * re-adds it, then returns to the earlier position.
	 */
	private void reloadForecastLocationFragments() {
		int currentPosition = viewPager.getCurrentItem();
		ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
		adapter.clearAllItems();
		List<BSLocationModel> locationList = dataSource.getOrderedLocationList(true);
		for (int i=0; i < locationList.size(); i++) {
			BSLocationModel model = locationList.get(i);
			model.refreshWeatherData(true);
			addForecastLocationFragment(model);
		}
		// If the rebuilt list is shorter, ViewPager clamps this to the last page.
		viewPager.setCurrentItem(currentPosition);
	}

	private void showPrefsDialog() {
		UnitPrefsDialog dlg = new UnitPrefsDialog();
		// The tag names this dialog in the fragment manager.
		dlg.show(getFragmentManager(), "unit_prefs_dialog_popup");
	}

	@Override
	public void radarViewMapButtonPressed() {
		if (delegate != null) {
			delegate.radarViewMapButtonPressed();
		}
	}
}
