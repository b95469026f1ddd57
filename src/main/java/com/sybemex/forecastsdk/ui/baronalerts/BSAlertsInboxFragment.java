/*
 * Lists stored weather alerts and lets the user turn alerts on or off for this device on the
 * server, share, delete or map an alert, and remove alerts older than seven days. The view is
 * inflated once and cached. Each resume sets which panel shows, toggle header or list, from the
 * active flag, then reloads alerts from storage. The list adapter is rebuilt from storage after
 * every change rather than edited. One progress dialog at a time is tracked in a field:
 * showProgress replaces it and hideProgress dismisses it.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.RegistrationUtils;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BSAlertsInboxFragment extends Fragment implements  BSAlertCellAdapterListener {
	/**
	 * Cached root view; later onCreateView calls return it without rebuilding views or listeners.
	 */
	private View v = null;
	private BSInboxAdapter adapter;
	/**
	 * Taken from onAttach and used for dialogs and the preferences read in onResume.
	 */
	private Context context;
	private LinearLayout alertsToggleLayout;
	private LinearLayout alertsListLayout;
	private Switch masterAlertsSwitch;
	private View bottomBorder;
	private TextView noAlertsTextView;
	private ListView alertListView;
	protected ProgressDialog progress;
	private String emailText;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	/**
	 * The menu is rebuilt on each prepare. inboxOnly and allowDone default to 0. With velocity in
	 * use and inboxOnly 0, allowDone 1 inflates add_location_menu and anything else inflates
	 * inbox_no_forecast_menu. Every other case inflates inbox_no_forecast_menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		int inboxOnly = 0;
		int allowDone = 0;

		Bundle args = getArguments();
		if (args != null) {
			inboxOnly  = args.getInt("inboxOnly", 0);
			allowDone = args.getInt("allowDone", 0);
		}
		if(BaronForecast.getInstance().isUsingVelocity() && inboxOnly == 0){
			Logger.iLog("BSAlertsInbox: ", "usingVelocity == true & inboxOnly == 0", getContext() );
			if (allowDone == 1) {
				Logger.iLog("BSAlertsInbox: ", "allowDone == 1", getContext());
				getActivity().getMenuInflater().inflate(R.menu.add_location_menu, menu);
			} else {
				getActivity().getMenuInflater().inflate(R.menu.inbox_no_forecast_menu, menu);
			}
		} else {
			Logger.iLog("BSAlertsInbox: ", "ServerAPI usingVelocity: " + BaronForecast.getInstance().isUsingAlerts() + "inboxOnly: " + inboxOnly, getContext());
			getActivity().getMenuInflater().inflate(R.menu.inbox_no_forecast_menu, menu);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.done) {
			doneButtonPressed();
			return true;

		} else if (i == R.id.action_locations) {
			// Starts the locations screen, then falls through to the superclass result.
			Intent intent = new Intent (getContext(), BSLocationsActivity.class);
			startActivity(intent);

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Left empty because the menu is built in onPrepareOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view is created while the SDK has no application context.
		if (BaronForecast.getInstance().getApplicationContext() == null) {
			return null;
		}
		if (v != null) {
			return v;
		}

		v = inflater.inflate(R.layout.fragment_inbox, container, false);

		// The ad fragment is added only when an inbox ad key is configured.
		if (BaronForecast.getInstance().alertInboxAdKey != null) {
			setupAds(getChildFragmentManager(), BaronForecast.getInstance().alertInboxAdKey);
		}

		alertsToggleLayout = (LinearLayout) v.findViewById(R.id.inbox_header);
		alertsListLayout = (LinearLayout) v.findViewById(R.id.inbox_list_layout);
		alertListView = (ListView) v.findViewById(R.id.listview);
		masterAlertsSwitch = (Switch) v.findViewById(R.id.enable_alerts_check_box);
		bottomBorder= v.findViewById(R.id.bottom_border);
		noAlertsTextView = (TextView) v.findViewById(R.id.no_alerts_text_view);
		alertListView.setDivider(null);

		setupAdapter();
		masterAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on registers the device first and then its locations. The
				// progress dialog closes after the first step, and a failed location registration
				// updates the UI and shows an error.
				if (isChecked) {
					showProgress();
					RegistrationUtils.registerAndActivateOnServer(new PostCompletionHandler() {
						@Override
						public void onSuccess(JSONObject jsonObject) {
							hideProgress();
							BSFavLocManager.getInstance().registerLocationsOnServer(new CompletionHandler() {
								@Override
								public void onSuccess() {
									updateUI();
									refresh();
								}

								@Override
								public void onFailure(Throwable error) {
									updateUI();
									presentError("There was a problem updating your subscription.");
								}

							});
						}

						@Override
						public void onFailure(Throwable error) {
							hideProgress();
							updateUI();
							presentError("There was a problem updating your subscription.");
						}
					});
				} else {
					// Turning the switch off contacts the server only when alerts are currently
					// active; otherwise nothing happens.
					if (BaronForecast.getInstance().isBaronAlertsActive()) {
						showProgress();
						RegistrationUtils.deactivateOnServer(new PostCompletionHandler() {
							@Override
							public void onSuccess(JSONObject jsonObject) {
								hideProgress();
								updateUI();
							}

							@Override
							public void onFailure(Throwable error) {
								hideProgress();
								updateUI();
								presentError("There was a problem updating your subscription.");
							}
						});
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The panel is set before the reload, and the reload keeps a progress dialog up until
		// storage answers.
		updateUI();
		refresh();
		// Same preferences file and key that changedDeleteSevenDays writes.
		SharedPreferences prefs = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
		if(prefs.getBoolean("deleteAfter7Days", false)){
			deleteOldAlerts();
		}
	}

	/**
	 * Success rebuilds the adapter from the newly stored alerts; failure only closes the dialog
	 * and leaves the list as it was.
	 */
	public void refresh() {
		showProgress();
		BSAlertStorageManager.getInstance().retrieveAlerts(new CompletionHandler() {
			@Override
			public void onSuccess() {
				hideProgress();
				setupAdapter();
			}

			@Override
			public void onFailure(Throwable error) {
				hideProgress();
			}
		});
	}

	/**
	 * Collects alerts issued more than seven days ago, 7 × 86,400,000 = 604,800,000 ms, and
	 * deletes them in one call. An alert issued eight days ago gives 691,200,000 and is removed;
	 * one exactly seven days old is kept because the test is strict.
	 */
	public void deleteOldAlerts() {
		List<BSWeatherAlert> prevOldAlerts = BSAlertStorageManager.getInstance().getAlerts();
		List<BSWeatherAlert> currentOldAlerts = new ArrayList<>();
		for (BSWeatherAlert alert : prevOldAlerts) {
			// An alert without an issue date is kept, as isOlderThan24Hours treats it as new.
			if (alert.getIssueDate() == null) continue;
			// The current time is taken again for each alert.
			Date currentDate = new Date();
			long diff = currentDate.getTime() -  alert.getIssueDate().getTime();
			if (diff > (24 * 60 * 60 * 1000) * 7) {
				currentOldAlerts.add(alert);
			}
		}
		BSAlertStorageManager.getInstance().deleteAlerts(currentOldAlerts);
		setupAdapter();
	}

	@Override
	public void selectedAlerts(BSWeatherAlert alert, int position){
	}

	@Override
	public void changedDeleteSevenDays(boolean isDelete) {
		if (isDelete){
			deleteOldAlerts();
			setupAdapter();
		}
		// Uses the SDK's application context, not the fragment's, but the same preferences file
		// read in onResume.
		SharedPreferences.Editor editor = BaronForecast.getInstance().getApplicationContext().getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).edit();
		editor.putBoolean("deleteAfter7Days", isDelete);
		editor.commit();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The text is the configured prefix, the title, the locations (or "this location" when none
	 * are listed) and the time-ago string. The BTI is appended only when it is not 0.
	 */
	@Override
	public void selectedShare(BSWeatherAlert alert, int position){
		String title = "";
		String listOfLocations = "this location";
		if (alert != null) {
			if (alert.getTitle() != null) {
				title = alert.getTitle();
			}
			if (alert.getLocationsListString() != null && alert.getLocationsListString().length() > 0) {
				listOfLocations = alert.getLocationsListString();
			}
		}
		if (alert.getBti() != 0) {
			emailText = StringManager.getInstance().alertDetailsAText + title + " was issued for " + listOfLocations + " " + alert.getFormattedTimeAgoString() + " with a BTI of " + alert.getBti();
		} else {
			emailText = StringManager.getInstance().alertDetailsAText + title + " was issued for " + listOfLocations + " " + alert.getFormattedTimeAgoString();
		}
		Intent shareIntent = new Intent((Intent.ACTION_SEND));
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "A Safety Net Alert has been issued");
		shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		// Opens the system chooser so the user picks the app that sends the text.
		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}


	@Override
	public void selectedDelete(BSWeatherAlert alert, int position){
		// Deletes from storage first, then rebuilds the adapter so the list matches storage.
		BSAlertStorageManager.getInstance().deleteAlert(alert);
		setupAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void selectedMap(BSWeatherAlert alert, int position) {
		// The map action works only when a static map handler has been registered; otherwise the
		// tap does nothing.
		if (BaronForecast.mapButtonHander != null) {
			BaronForecast.mapButtonHander.showMapAtLatLon(alert.getLocationPositions());
		}
	}

	private void doneButtonPressed() {
		getActivity().finish();
	}

	/**
	 * Active alerts hide the toggle header and show the list; inactive alerts do the reverse.
	 */
	private void updateUI() {
		if (BaronForecast.getInstance().isBaronAlertsActive()) {
			alertsToggleLayout.setVisibility(View.GONE);
			alertsListLayout.setVisibility(View.VISIBLE);
		} else {
			alertsToggleLayout.setVisibility(View.VISIBLE);
			alertsListLayout.setVisibility(View.GONE);
		}
	}

	protected List<BSWeatherAlert> getAlerts() {
		return BSAlertStorageManager.getInstance().getAlerts();

	}

	/**
	 * Builds a new adapter over the current stored alerts each time, in portrait mode, and gives
	 * it the list view after attaching it.
	 */
	protected void setupAdapter() {
		Context applicationContext = BaronForecast.getInstance().getApplicationContext();
		adapter = new BSInboxAdapter(applicationContext, getAlerts());
		adapter.setAdapterListener(this);
		adapter.setLandscape(false);

		alertListView.setAdapter(adapter);
		adapter.setListView(alertListView);

	}

	/**
	 * Clearing the field makes repeated calls do nothing.
	 */
	protected void hideProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * Any open dialog is closed first, so calls made in sequence, as in the switch handler
	 * followed by refresh, leave only one visible.
	 */
	protected void showProgress() {
		if (progress != null) {
			progress.dismiss();
		}
		progress = new ProgressDialog(context);
		progress.setTitle("Loading");
		progress.show();
	}

	/**
	 * The positive button only closes the dialog.
	 */
	protected void presentError(String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	protected void presentError(String message){
		presentError("Error", message);
	}


	/**
	 * A network key of "none" turns ads off. The ad fragment is added only when the container is
	 * empty, so recreating this view does not stack ads. The size string lets AdFragment pick a
	 * medium rectangle for "square" on phones.
	 */
	private void setupAds(FragmentManager fragmentManager, BSAdInfo adInfo) {
		final String adNetworkKey = adInfo.getAdNetworkKey();
		final String adSize = adInfo.getAdSizeAsString();
		// compareTo returning 0 means an exact, case-sensitive match with "none".
		if (adNetworkKey.compareTo("none") == 0) {
			return;
		}

		if (fragmentManager.findFragmentById(R.id.adContainer) == null) {
			final Bundle newAdFragmentArgs = new Bundle();
			newAdFragmentArgs.putString("unit", adNetworkKey);
			newAdFragmentArgs.putString("size", adSize);
			newAdFragmentArgs.putBoolean("forceBanner", false);

			final Fragment newAdFragment = new AdFragment();
			newAdFragment.setArguments(newAdFragmentArgs);

			final FragmentTransaction newAdFragmentTransaction = fragmentManager.beginTransaction();
			newAdFragmentTransaction.replace(R.id.adContainer, newAdFragment);
			newAdFragmentTransaction.commit();
		}
	}
}
