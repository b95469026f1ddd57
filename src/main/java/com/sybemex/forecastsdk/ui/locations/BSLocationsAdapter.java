/*
 * Adapts a list of saved locations for a ListView whose position 0 is a fixed header row for the
 * device's current location and an add-location button; positions 1 to n show saved locations,
 * read as locations.get(position - 1). Each row has a hidden strip of menu buttons. Tapping the
 * arrow sets arrowTapped and then fakes a row click (or a header click), so the click handlers
 * know to open or close the strip instead of picking the location. A plain tap on a row makes that
 * location the selected one through BSActiveLocationManager and finishes the activity. Menu
 * actions go to a BSLocationsAdapterMenuListener as location uuids. setListView must run before
 * any arrow is tapped, because the touch handlers use listView.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.FontColorManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class BSLocationsAdapter extends BaseAdapter {

    /**
     * When true, the row at selectedRow gets a tinted background; otherwise every location row is
     * painted white.
     */
    private boolean isInLandscapeView = false;
    private LayoutInflater inflater;
    /**
     * The adapter's own copy of the caller's list, built in the constructor and in setLocations;
     * row n reads element n - 1.
     */
    private List<BSLocationModel> locations;
    private Activity activity;
    /**
     * List position of the highlighted row, or -1 for none; -1 also decides the add-location
     * button's background color in the header.
     */
    private int selectedRow = -1;
    /**
     * The header holder most recently created or rebound; the header listeners and the item click
     * listener read it at click time, not when they were created.
     */
    private HeaderViewHolder header;

    public BSLocationsAdapter(Activity activity, List<BSLocationModel> locations, boolean isInLandscapeView) {

        this.isInLandscapeView = isInLandscapeView;
        // Copies the list, so later changes to the caller's list don't reach the adapter until
        // setLocations is called.
        this.locations = new ArrayList<BSLocationModel>(locations);
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // One extra row for the header; for example, 3 saved locations give 4 rows, and positions
        // 1 to 3 map to list indexes 0 to 2.
        return locations.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Returns no model; the code reads models straight from locations by position - 1 instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header at position 0 and type 1 is a location row; bind and click code
        // branch on this value.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make ListView recycle header and location views apart, so a convertView
        // always carries the matching holder type in its tag.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        int viewType = getItemViewType(position);
        // Shared by both branches; it sets the alerts checkbox and the color of the name text.
        boolean isSubscribed = false;

        if (viewType == 1) {

            ViewHolder holder;

            // Inflates the row once, then caches the view lookups and the fixed fonts and colors
            // in a holder kept in the view's tag; recycled views skip all of this.
            if (convertView == null) {
                view = inflater.inflate(R.layout.adapter_cell_location, null);

                holder = new ViewHolder();
                holder.locationNameTextView = (TextView) view.findViewById(R.id.location_nickname_text_view);
                holder.locationNameTextView.setTextColor(FontColorManager.getInstance().locationNameTextViewColor);
                holder.locationNameTextView.setTypeface(FontColorManager.getInstance().locationnameTextViewFont);
                holder.locationActualNameTextView = (TextView) view.findViewById(R.id.location_actualname_text_view);
                holder.locationActualNameTextView.setTextColor(FontColorManager.getInstance().actualNameTextViewColor);
                holder.locationActualNameTextView.setTypeface(FontColorManager.getInstance().locationnameTextViewFont);
                holder.layout = (LinearLayout) view.findViewById(R.id.front);
                holder.arrowLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
                holder.toggleImageView = (ImageView) view.findViewById(R.id.arrow_image_view);
                holder.activeImageView = (ImageView) view.findViewById(R.id.active_loc_image);
                holder.buttonLayout = (LinearLayout) view.findViewById(R.id.frontButtons);
                holder.defaultbuttonLayout = (LinearLayout) view.findViewById(R.id.defaultButtonLayout);
                holder.editbuttonLayout = (LinearLayout) view.findViewById(R.id.editButtonLayout);
                holder.deletebuttonLayout = (LinearLayout) view.findViewById(R.id.deleteButtonLayout);
                holder.enableFavLocationCheckBox = (CheckBox) view.findViewById(R.id.fav_loc_checkbox);
                // Without this, a focusable checkbox inside a ListView row would take the row's
                // clicks and the item click listener would not fire.
                holder.enableFavLocationCheckBox.setFocusable(false);
                holder.alertsCheckboxLayout = (RelativeLayout) view.findViewById(R.id.alerts_checkbox_layout);

                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Shifts by one because position 0 belongs to the header.
            final BSLocationModel location = locations.get(position - 1);

            holder.locationNameTextView.setText(location.getNickName());
            holder.locationActualNameTextView.setText(location.getActualName());

            if(location != null)
            {
                isSubscribed = location.isRegisteredOnServer();
            }

            // Clears the old listener before setChecked, so rebinding a recycled row does not fire
            // the previous row's listener and report a change for the wrong uuid.
            holder.enableFavLocationCheckBox.setOnCheckedChangeListener(null);
            holder.enableFavLocationCheckBox.setChecked(isSubscribed);

            // Overrides the name color set at inflate time, so the color follows the subscription
            // state each time the row is bound.
            int textColor = isSubscribed ? FontColorManager.getInstance().myCurrentLocationTextViewColorIsSubscribed
                                            : FontColorManager.getInstance().myCurrentLocationTextViewColorIsNotSubscribed;
            holder.locationNameTextView.setTextColor(textColor);

            // Restores the open or closed strip for recycled views from selectedIndex; for
            // example, with selectedIndex 2 only position 2 shows its buttons and the down arrow.
            if (selectedIndex == position) {
                holder.buttonLayout.setVisibility(View.VISIBLE);
                holder.toggleImageView.setImageResource(R.drawable.arrow_custom_down);
            } else {
                holder.buttonLayout.setVisibility(View.GONE);
                holder.toggleImageView.setImageResource(R.drawable.arrow_custom_up);
            }

            // Final copy so the anonymous click listener below can reach this row's checkbox.
            final ViewHolder finalHolder = holder;

            // Attached again on every bind so the listener captures this row's location, not the
            // one the recycled view showed before.
            holder.enableFavLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(menuListener != null) {
                        menuListener.changedFavLocationCheckbox(location.getUuid(), b);
                    }
                }
            });

            // A tap anywhere in the checkbox area toggles the checkbox, which goes through the
            // change listener above.
            holder.alertsCheckboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalHolder.enableFavLocationCheckBox.toggle();
                }
            });

            // On finger-up, sets arrowTapped and fakes an item click so setListView's listener
            // toggles the strip. getChildAt takes an index among visible children, so
            // firstVisIndex is subtracted: position 5 with firstVisIndex 3 gives child 2. It
            // returns true for every event to consume the touch.
            holder.arrowLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        arrowTapped =true;
                        View row = listView.getChildAt(position - firstVisIndex);
                        Long itemId = listView.getItemIdAtPosition(position);
                        listView.performItemClick(row, position, itemId);
                    }

                    return true;

                }
            });

            // The marker image shows only on the row whose location equals the active location,
            // tinted with the configured color.
            BSAlertsLocationModel activeLocation = BSActiveLocationManager.getInstance().getActiveLocation();

            if(activeLocation != null && activeLocation.equals(location)) {
                holder.activeImageView.setVisibility(View.VISIBLE);
                holder.activeImageView.setColorFilter(Color.parseColor(BaronForecast.getInstance().getFavoriteLocationImageColorScheme()));
            }
            else
                holder.activeImageView.setVisibility(View.GONE);

            //  Apply status menu color if we are in landscape view with the row expanded
            if (isInLandscapeView && position == selectedRow)
                holder.layout.setBackgroundColor(Color.parseColor("#ECFAFF"));
            else
                holder.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Forwards this row's uuid to the listener's default action; does nothing while no
            // listener is set.
            holder.defaultbuttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(menuListener != null) {
                        BSFavLocManager.getInstance().getLocationIndex(location.getUuid());
                        menuListener.defaultUsingID(location.getUuid());
                    }
                }
            });

            // Forwards this row's uuid to the listener's edit action.
            holder.editbuttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(menuListener != null) {
                        menuListener.editUsingID(location.getUuid());
                    }
                }
            });

            // Forwards this row's uuid to the listener's delete action.
            holder.deletebuttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(menuListener != null) {
                        menuListener.deleteUsingID(location.getUuid());
                    }
                }
            });



        } else {
            // Header listeners are attached only when the view is first inflated. They don't
            // depend on position and read adapter fields such as header, selectedIndex and
            // arrowTapped at click time.
            if (convertView == null) {
                view = inflater.inflate(R.layout.adapter_cell_location_header, null);
                header = new HeaderViewHolder();
                header.enableCurrentLocationCheckBox = (CheckBox) view.findViewById(R.id.current_loc_checkbox);
                header.alertsCheckboxLayout = (RelativeLayout) view.findViewById(R.id.alerts_checkbox_layout);
                header.myCurrentLocationText = (TextView) view.findViewById(R.id.my_current_location_text);
                header.myCurrentLocationText.setTextColor(Color.parseColor(BaronForecast.getInstance().getLocationNameTextColorScheme()));
                header.myCurrentLocationText.setTypeface(FontColorManager.getInstance().myCurrentLocationTextViewFont);
                header.addLocationButton = (LinearLayout) view.findViewById(R.id.add_location_button);
                header.myActualLocationText = (TextView) view.findViewById(R.id.location_actualname_text_view);
                header.myActualLocationText.setTextColor(FontColorManager.getInstance().actualNameTextViewColor);
                header.myActualLocationText.setTypeface(FontColorManager.getInstance().locationnameTextViewFont);
                header.locationsHeaderLocationServicesTextView = (TextView) view.findViewById(R.id.location_header_location_services);
                header.locationsHeaderLocationServicesTextView.setTextColor(FontColorManager.getInstance().locationsHeaderLocationServicesTextViewColor);
                header.locationsHeaderLocationServicesTextView.setBackgroundColor(FontColorManager.getInstance().locationsHeaderLocationServicesBackgroundColor);
                header.locationsHeaderLocationServicesTextView.setTypeface(FontColorManager.getInstance().locationsHeaderLocationServicesTextViewFont);
                header.currentLocationText = (TextView) view.findViewById(R.id.current_location_text);
                header.currentLocationText.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getLocationHeaderColorScheme()));
                header.currentLocationText.setTextColor(FontColorManager.getInstance().currentLocationTextViewColor);
                header.currentLocationText.setTypeface(FontColorManager.getInstance().currentLocationTextViewFont);
                header.customLocationsText = (TextView) view.findViewById(R.id.custom_locations_text);
                header.customLocationsText.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getLocationHeaderColorScheme()));
                header.customLocationsText.setTextColor(FontColorManager.getInstance().customLocationsTextViewColor);
                header.customLocationsText.setTypeface(FontColorManager.getInstance().customLocationsTextViewFont);
                header.customLocationsInstructionsText = (TextView) view.findViewById(R.id.custom_locations_instructions_text);
                header.customLocationsInstructionsText.setTextColor(FontColorManager.getInstance().customLocationsInstructionsTextViewColor);
                header.customLocationsInstructionsText.setTypeface(FontColorManager.getInstance().customLocationsInstructionsTextViewFont);
                header.addLocationText = (TextView) view.findViewById(R.id.add_location_text);
                header.addLocationText.setTextColor(FontColorManager.getInstance().addLocationTextViewColor);
                header.addLocationText.setTypeface(FontColorManager.getInstance().addLocationTextViewFont);
                header.buttonsLayout = (LinearLayout) view.findViewById(R.id.currentLocFrontButtons);
                header.defaultbuttonLayout = (LinearLayout) view.findViewById(R.id.defaultButtonLayout);
                header.editbuttonLayout = (LinearLayout) view.findViewById(R.id.editButtonLayout);
                header.gpsbuttonLayout = (LinearLayout) view.findViewById(R.id.gpsButtonLayout);
                header.deviceView = (LinearLayout) view.findViewById(R.id.device_view);
                header.currentLocArrow = (ImageView) view.findViewById(R.id.arrow_image_view);

                header.plusSymbol = (ImageView) view.findViewById(R.id.plus_symbol);
                header.plusSymbol.setColorFilter(FontColorManager.getInstance().addLocationTextViewColor);

                header.activeImageView = (ImageView) view.findViewById(R.id.active_loc_image);
                // The header's button strip starts closed; selectedDevice starts false to match.
                header.buttonsLayout.setVisibility(View.GONE);
                header.arrowLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
                header.gpsButtonTextView = (TextView) view.findViewById(R.id.gps_button_text_view);
                header.gpsButtonImageView = (ImageView) view.findViewById(R.id.gps_button_image);

                // On finger-up, sets arrowTapped and then clicks deviceView, so that handler opens
                // or closes the strip instead of selecting the device location. It returns true to
                // consume the touch.
                header.arrowLayout.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            arrowTapped =true;
                            header.deviceView.performClick();
                        }

                        return true;

                    }
                });

                // Handles both header taps: the arrow path (arrowTapped true) and a plain tap on
                // the current-location row.
                header.deviceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        BSDeviceLocationModel deviceModel = BSDeviceManager.getInstance().getDeviceLocation(false, false, true);

                        // Before opening or closing the header strip, closes any open location
                        // row. The faked item click runs while arrowTapped is still true, so
                        // setListView's listener takes its toggle path on that row. This keeps at
                        // most one strip open.
                        if (arrowTapped) {
                            if (selectedIndex >= 0) {
                                View row = listView.getChildAt(selectedIndex);
                                listView.performItemClick(row, selectedIndex, listView.getAdapter().getItemId(selectedIndex));
                                selectedIndex = -1;
                            }
                            // selectedDevice records whether the header strip is open; the item
                            // listener reads it to close the header when a location row opens.
                            selectedDevice = !selectedDevice;
                            // Dropdown menu
                            if (!selectedDevice) {
                                header.buttonsLayout.setVisibility(View.GONE);
                                header.currentLocArrow.setImageResource(R.drawable.arrow_custom_up);
                            } else {
                                header.buttonsLayout.setVisibility(View.VISIBLE);
                                header.currentLocArrow.setImageResource(R.drawable.arrow_custom_down);
                            }

                            arrowTapped = false;
                        } else {
                            // A plain tap makes the device location the selected one and closes
                            // the screen; nothing happens if no device location exists.
                            if(deviceModel != null) {
                                BSActiveLocationManager.getInstance().setSelectedLocation(deviceModel.getUuid());
                                activity.finish();
                            }

                        }
                    }
                });

                // Default action for the device location's uuid; it is skipped when there is no
                // listener or no device location.
                header.defaultbuttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(menuListener != null) {
                            BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);

                            if(deviceLocation != null)
                                menuListener.defaultUsingID(deviceLocation.getUuid());
                        }
                    }
                });

                // Edit action for the device location's uuid, with the same null checks as the
                // default button.
                header.editbuttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(menuListener != null) {
                            BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);

                            if(deviceLocation != null)
                                menuListener.editUsingID(deviceLocation.getUuid());
                        }
                    }
                });

                // When location services are off, shows a warning toast and returns before looking
                // up the device location or calling the listener.
                header.gpsbuttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(menuListener != null) {
                            if(!GPSManager.getInstance().isLocationServiceEnabled()) {
                                Toast.makeText(activity.getApplicationContext(),R.string.GPSWarningMessage,Toast.LENGTH_LONG).show();
                                return;
                            }

                            BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);

                            if(deviceLocation != null)
                                menuListener.gpsUsingID(deviceLocation.getUuid());
                        }
                    }
                });

                view.setTag(header);
            } else {
                view = convertView;
                // Points the shared header field at the recycled holder, so later clicks act on
                // the header now on screen.
                header = (HeaderViewHolder) view.getTag();
            }

            // Looked up again on every bind, so the checkbox, marker and text follow the current
            // device state; the logging only records which case applied.
            BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
            isSubscribed = false;

            if(deviceLocation != null)
            {
                isSubscribed = deviceLocation.isRegisteredOnServer();
                String message = "devicelocation not null";
                Logger.iLog("BSLocationsAdapter", message, activity);
                if (deviceLocation.isRegisteredOnServer()) {
                    Logger.iLog("BSLocationsAdapter", "devicelocation not null. isRegisteredOnServer == true", activity);
                }
                else {
                    Logger.iLog("BSLocationsAdapter", "devicelocation not null. isRegisteredOnServer == false", activity);
                }
            }
            else {
                String message = "devicelocation null";
                Logger.iLog("BSLocationsAdapter", message, activity);
            }

            BSAlertsLocationModel activeLocation = BSActiveLocationManager.getInstance().getActiveLocation();

            // Same active-location marker rule as location rows, compared against the device
            // location.
            if (activeLocation != null && activeLocation.equals(deviceLocation)) {
                header.activeImageView.setVisibility(View.VISIBLE);
                header.activeImageView.setColorFilter(Color.parseColor(BaronForecast.getInstance().getFavoriteLocationImageColorScheme()));
            }
            else {
                header.activeImageView.setVisibility(View.GONE);
            }

            // Three display states. Enabled with GPS shows the actual name (or blank until one is
            // found) and a "Hide" button. Enabled without GPS shows a disabled notice. Hidden or
            // absent shows a hidden notice. The last two show a "Show" button, so the label always
            // offers the opposite of the current state.
            if (deviceLocation != null && deviceLocation.getUserEnabled()) {

                if (!GPSManager.getInstance().hasGPS()) {
                    header.myActualLocationText.setText("<GPS Services Disabled>");
                    header.gpsButtonImageView.setImageResource(R.drawable.gps_disabled_button);
                    header.gpsButtonTextView.setText("Show");
                } else {


                    header.gpsButtonImageView.setImageResource(R.drawable.gps_enabled_button);
                    header.gpsButtonTextView.setText("Hide");

                    if (deviceLocation.getActualName() != null) { //Current Location Retrieved
                        header.myActualLocationText.setText(deviceLocation.getActualName());
                    } else {
                        header.myActualLocationText.setText("");
                    }
                }
            } else { //user wants current location hidden
                header.gpsButtonTextView.setText("Show");
                header.gpsButtonImageView.setImageResource(R.drawable.gps_disabled_button);
                header.myActualLocationText.setText("<Current Location Hidden>");
            }


            // Same clear-then-set order as location rows, so binding does not fire
            // changedCurrentLocationCheckbox.
            header.enableCurrentLocationCheckBox.setOnCheckedChangeListener(null);
            Logger.iLog("BSLocationsAdapter", "enableCurrentLocationCheckBox setChecked: deviceAlertsEnabled " + isSubscribed, activity);
            header.enableCurrentLocationCheckBox.setChecked(isSubscribed);

            int textColor = isSubscribed ? FontColorManager.getInstance().myCurrentLocationTextViewColorIsSubscribed
                                            : FontColorManager.getInstance().myCurrentLocationTextViewColorIsNotSubscribed;
            header.myCurrentLocationText.setTextColor(textColor);

            // Reports only the new state; the header stands for the single device location, so no
            // uuid is passed.
            header.enableCurrentLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(menuListener != null) {
                        menuListener.changedCurrentLocationCheckbox(isChecked);
                    }
                }
            });


            // The whole checkbox area toggles the checkbox, which goes through the listener above.
            header.alertsCheckboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    header.enableCurrentLocationCheckBox.toggle();
                }
            });


            // Uses the configured header color only while no row is highlighted (selectedRow ==
            // -1); otherwise the button is white.
            header.addLocationButton.setBackgroundColor(selectedRow == -1 ? Color.parseColor(BaronForecast.getInstance().getLocationAddLocationHeaderColorScheme()) : Color.parseColor("#FFFFFF"));

            header.addLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the row selection so the redraw removes any tint before the
                    // add-location screen opens. The result comes back under request code
                    // BSAddLocationActivity.kToAddedNewLocation.
                    selectedRow = -1;
                    notifyDataSetChanged();
                    Intent i = new Intent(activity, BSAddLocationActivity.class);
                    activity.startActivityForResult(i, BSAddLocationActivity.kToAddedNewLocation);
                }
            });

            // Hides the add button once the favorites manager holds 16 or more locations: 15 shows
            // it, 16 hides it. The count comes from BSFavLocManager, not from this adapter's list.
            int count = BSFavLocManager.getInstance().countLocations();
            if (count >= 16) {
                header.addLocationButton.setVisibility(View.GONE);
            } else {
                header.addLocationButton.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Null until setMenuListener is called; every menu callback checks for null, so actions are
     * dropped silently until then.
     */
    private BSLocationsAdapterMenuListener menuListener;

    public void setMenuListener(BSLocationsAdapterMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Set by setListView; the arrow touch handlers and the header click handler use it to fake
     * item clicks.
     */
    private ListView listView;
    /**
     * True while the header's button strip is open.
     */
    private boolean selectedDevice = false;
    /**
     * List position of the location row whose strip is open, or -1 when none is open; getView uses
     * it to restore the strip on recycled views.
     */
    private int selectedIndex = -1;

    /**
     * First visible adapter position, kept current by the scroll listener; it turns adapter
     * positions into child indexes for getChildAt.
     */
    private int firstVisIndex = 0;
    /**
     * One-shot flag set by an arrow touch and cleared by the click handler that uses it; it tells
     * a toggle apart from a plain selection tap.
     */
    private boolean arrowTapped = false;

    /**
     * Only stores the value; it takes effect at the next bind, so the caller must trigger a
     * redraw.
     */
    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    public List<BSLocationModel> getLocations() {
        // Returns the adapter's internal list itself, so changes to it change what the rows show.
        return locations;
    }

    /**
     * Copies the new list but does not call notifyDataSetChanged; the caller has to do that to
     * redraw.
     */
    public void setLocations(List<BSLocationModel> locs) {
        this.locations = new ArrayList<BSLocationModel>(locs);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Stores the list and installs its item click and scroll listeners, replacing any the ListView
     * already had. This must run before rows are tapped.
     */
    public void setListView(final ListView finalListView) {
        listView = finalListView;

        finalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Guards the faked clicks, where getChildAt gives null for a row that is off
                // screen.
                if (view == null)
                    return;

                int viewType = getItemViewType(index);

                if (viewType == 1) {
                    // The arrow path reads the tapped row's current strip visibility to decide
                    // whether to open or close it, not selectedIndex.
                    if (arrowTapped) {
                        LinearLayout toggleButtons = (LinearLayout) view.findViewById(R.id.frontButtons);
                        ImageView toggleImage = (ImageView) view.findViewById(R.id.arrow_image_view);

                        if (toggleButtons != null && toggleImage != null) {
                            //  Toggle the view (anchor has been tapped)
                            boolean isShown = toggleButtons.getVisibility() == View.VISIBLE;

                            if (isShown) {
                                toggleButtons.setVisibility(View.GONE);
                                toggleImage.setImageResource(R.drawable.arrow_custom_up);
                            } else {
                                toggleButtons.setVisibility(View.VISIBLE);
                                toggleImage.setImageResource(R.drawable.arrow_custom_down);
                            }

                            // Closes the strip that was open before, if it is a different row and
                            // still on screen. When it is off screen, getChildAt gives null, and
                            // the new selectedIndex makes the next bind draw it closed.
                            if (selectedIndex >= 0 && selectedIndex != index) {
                                //  Toggle the old one closed if it's different
                                View toggledView = finalListView.getChildAt(selectedIndex - firstVisIndex);

                                if (toggledView != null) {
                                    LinearLayout oldButtons = (LinearLayout) toggledView.findViewById(R.id.frontButtons);
                                    ImageView oldImage = (ImageView) toggledView.findViewById(R.id.arrow_image_view);

                                    if (oldButtons != null){
                                        oldButtons.setVisibility(View.GONE);
                                    }

                                    if (oldImage != null) {
                                        oldImage.setImageResource(R.drawable.arrow_custom_up);
                                    }
                                }
                            }

                            // Opening or closing a location row also closes the header strip, so
                            // only one strip is open at a time.
                            if (selectedDevice) {
                                header.buttonsLayout.setVisibility(View.GONE);
                                header.currentLocArrow.setImageResource(R.drawable.arrow_custom_up);
                                selectedDevice = !selectedDevice;
                            }

                            // For example, tapping the arrow on a closed row at position 3 sets
                            // selectedIndex to 3; tapping it again sets it back to -1.
                            selectedIndex = isShown ? -1 : index;

                        }
                        // Cleared even when the strip views are not found, so the next plain tap
                        // selects instead of toggling.
                        arrowTapped = false;
                    } else {

                        if (index == 0) {
                            BSDeviceLocationModel deviceModel = BSDeviceManager.getInstance().getDeviceLocation(false, false, true);

                            if(deviceModel != null) {
                                BSActiveLocationManager.getInstance().setSelectedLocation(deviceModel.getUuid());
                                activity.finish();
                            }
                        } else {
                            // A plain tap makes that saved location the selected one and finishes
                            // the activity.
                            BSLocationModel model = locations.get(index - 1);
                            BSActiveLocationManager.getInstance().setSelectedLocation(model.getUuid());
                            activity.finish();
                        }
                    }
                }
            }
        });

        // Only tracks the first visible position; scroll state changes are ignored.
        finalListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstIndex, int visibleCount,
                                 int totalCount) {
                firstVisIndex = firstIndex;
            }
        });
    }



    /**
     * Cached views of one location row, stored in the row view's tag so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        TextView locationNameTextView;
        TextView locationActualNameTextView;
        LinearLayout layout;
        LinearLayout arrowLayout;
        ImageView toggleImageView;
        ImageView activeImageView;
        LinearLayout buttonLayout;
        LinearLayout defaultbuttonLayout;
        LinearLayout editbuttonLayout;
        LinearLayout deletebuttonLayout;
        CheckBox enableFavLocationCheckBox;
        RelativeLayout alertsCheckboxLayout;
    }

    /**
     * Cached views of the header row, stored in its tag and also kept in the adapter's header
     * field for the click listeners.
     */
    private static class HeaderViewHolder {
        CheckBox enableCurrentLocationCheckBox;
        RelativeLayout alertsCheckboxLayout;
        TextView myCurrentLocationText;
        TextView myActualLocationText;
        LinearLayout addLocationButton;
        TextView currentLocationText;
        TextView customLocationsText;
        TextView customLocationsInstructionsText;
        TextView addLocationText;
        LinearLayout buttonsLayout;
        LinearLayout defaultbuttonLayout;
        LinearLayout editbuttonLayout;
        LinearLayout gpsbuttonLayout;
        LinearLayout arrowLayout;
        LinearLayout deviceView;
        ImageView currentLocArrow;
        ImageView plusSymbol;
        ImageView activeImageView;
        TextView gpsButtonTextView;
        ImageView gpsButtonImageView;
        TextView locationsHeaderLocationServicesTextView;
    }
}
