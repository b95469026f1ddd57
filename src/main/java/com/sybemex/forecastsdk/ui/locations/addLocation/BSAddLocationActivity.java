/*
 * Creates or edits a saved location. The user finds an address through a Places autocomplete
 * field, a suggestion list or a map, names the location, and picks which alert subscriptions to
 * keep. The activity owns the views and hands location state to a BSAddLocationController, which
 * reads back the name field, the alerts switch and the checked subscriptions through a delegate
 * set in onCreate. onCreate wires the views and listeners. onResume has the controller load the
 * location named by the "location" intent extra and fills the form. The Done menu item validates
 * the input, asks the controller to save, and finishes on success. Subscriptions are grouped by
 * category into the categories list and the preferences map, which AlertPreferencesAdapter shows
 * below a header view in the subscriptions list.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSAlertSubscriptionManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.FontColorManager;
import com.sybemex.forecastsdk.controllers.StringManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.ui.maps.BSAddLocationMapActivity;
import com.sybemex.forecastsdk.ui.maps.MapDataHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BSAddLocationActivity extends BaseActivity {

    private EditText nameField;
    /**
     * Set true just before the map activity is started and reset in onResume; onStop passes it to
     * the controller, so the controller can tell leaving for the map apart from leaving this
     * screen.
     */
    private boolean isGoingToMapActivity = false;
    /**
     * Set true in onResume once a location has loaded and never set back to false here; while
     * true, doneButtonPressed saves only if the controller reports a valid location.
     */
    private boolean addressChanged = false;

    private LinearLayout alertsSubsListView;
    private TextView alertsEnabledTextView;
    private Switch locationAlertsSwitch;
    private ListView addressSuggestionsListView;
    private AppCompatEditText originEditText;

    private CompoundButton.OnCheckedChangeListener switchListener;
    private AlertPreferencesAdapter adapter;

    /**
     * Subscriptions keyed by category name; stays null until getCategoriesAndPreferences first
     * runs, and each run replaces both collections with new objects.
     */
    private HashMap<String, ArrayList<BSSubscription>> preferences;
    /**
     * Category names in the order first seen in the subscription list, with no duplicates.
     */
    private ArrayList<String> categories;
    private TextWatcher nameWatcher;
    private ListView subscriptionsListView;

    private BSAddLocationController controller;

    public static final int kToAddedNewLocation = 282;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu whose done item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.add_location_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.done) {
            doneButtonPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_location);

        // The Places SDK must be initialized before the autocomplete fragment is used; the check
        // skips initializing again when the activity is recreated in the same process.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), BaronForecast.getInstance().getGooglePlacesAPIKey());
        }

        controller = new BSAddLocationController();
        controller.viewCreated(this);
        // The delegate lets the controller pull the current form values, such as the trimmed name,
        // the switch state and the checked subscriptions, when it needs them.
        controller.delegate = new BSAddLocationController.BSAddLocationControllerDelegate() {
            @Override
            public void locationUpdateWithName(String locationName) {
                // Only the hint changes, so text the user has typed stays in place.
                nameField.setHint(locationName);
            }

            @Override
            public String getNameFieldText() {
                // Trimmed, so a name of only spaces reaches the controller as an empty string.
                return nameField.getText().toString().trim();
            }

            @Override
            public Boolean getAlertsSwitchState() {
                return locationAlertsSwitch.isChecked();
            }

            @Override
            public HashMap<String, BSSubscription> getSubscriptions() {
                // The adapter does not exist until setupListViewAdapter runs, so an empty map
                // stands for no selections.
                if(adapter == null) {
                    return new HashMap<>();
                }
                return adapter.getAlertTypes();
            }
        };


        //Setup headerView, has editing field for location name
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent and added as the list's header, so the name field and the
        // alerts switch scroll together with the subscription rows.
        View headerView = inflater.inflate(R.layout.activity_add_location_header, null);
        LinearLayout headerViewLayout = headerView.findViewById(R.id.add_location_header_layout);
        headerViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping empty header space closes the keyboard and ends editing of the name.
                hideKeyboard(view);
                nameField.clearFocus();
            }
        });

        //Setup listView for subscriptions
        subscriptionsListView = findViewById(R.id.subscription_listview);
        subscriptionsListView.addHeaderView(headerView);

        //Setup editing field
        nameField = headerView.findViewById(R.id.location_name_field);
        nameField.setHintTextColor(FontColorManager.getInstance().nameYourLocationEditTextHintColor);
        nameField.setTextColor(FontColorManager.getInstance().nameYourLocationEditTextColor);
        nameField.setTypeface(FontColorManager.getInstance().nameYourLocationEditTextFont);


        alertsSubsListView = headerView.findViewById(R.id.alert_subscription_content);
        alertsEnabledTextView = headerView.findViewById(R.id.enable_alerts_text_view);
        locationAlertsSwitch = headerView.findViewById(R.id.enable_alerts_check_box);

        // Acts only when the controller accepts the toggle. Disabling empties both collections and
        // hides the list. Enabling drops the adapter, so getCategoriesAndPreferences builds a
        // fresh one from the current subscriptions.
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (controller.toggleAlertsForLocation(isChecked)) {
                    if (!isChecked) {
                        preferences.clear();
                        categories.clear();
                        alertsSubsListView.setVisibility(View.GONE);
                        alertsEnabledTextView.setText("Alerts Disabled");
                    } else {
                        adapter = null;
                        getCategoriesAndPreferences();
                        alertsSubsListView.setVisibility(View.VISIBLE);
                        alertsEnabledTextView.setText("Alerts Enabled");
                    }
                }
            }
        };

        RelativeLayout fromMapLayout = (RelativeLayout) findViewById(R.id.from_map_layout);

        addressSuggestionsListView = headerView.findViewById(R.id.address_suggestion_listview);

        addressSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The watcher is detached while the chosen suggestion is applied, and the location
                // is marked edited explicitly instead; the watcher is attached again afterwards.
                nameField.removeTextChangedListener(nameWatcher);
                controller.updateLocationForSelectedPosition(position);
                controller.toggleLocationEdited(true);
                nameField.setHint(controller.getSelectedPlacemarkName());

                nameField.addTextChangedListener(nameWatcher);
                addressSuggestionsListView.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });
        // Starts hidden; onResume hides it again each time the screen returns.
        addressSuggestionsListView.setVisibility(View.GONE);

        //Setup place autocomplete search field
        AutocompleteSupportFragment autocompleteSupportFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Looks up the search input inside the fragment by the Places library's view id to set its
        // hint; doneButtonPressed later reads its length.
        if (autocompleteSupportFragment.getView() != null)
        {
            originEditText = autocompleteSupportFragment.getView().findViewById(R.id.places_autocomplete_search_input);
            originEditText.setHint("City, Zip, or Address");
        }

        // Only these fields are filled on the Place handed to onPlaceSelected, so the controller
        // gets the id, name, coordinates and address.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
        autocompleteSupportFragment.setPlaceFields(fields);

        autocompleteSupportFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                controller.updateLocationForPlace(place);
            }

            @Override
            public void onError(Status status) {
                // A failed lookup is only logged; the form stays as it was.
                Logger.iLog("PlaceAutocompleteFragment", "An error occurred: " + status, BSAddLocationActivity.this);
            }
        });

        autocompleteSupportFragment.getView().performClick();

        // Any edit to the name marks the location as edited. onResume calls setText before
        // attaching this watcher, and onPause detaches it, so restoring the saved name does not
        // count as an edit.
        nameWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                controller.toggleLocationEdited(true);
                nameField.requestFocus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        fromMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSLocationModel loc = controller.getLocation();
                // Map picking is offered only for a loaded location that is not the device
                // location. The map activity receives the location through the MapDataHandler
                // singleton, not through the intent.
                if(loc != null && !(loc instanceof BSDeviceLocationModel)) {
                    MapDataHandler.getInstance().initWithLocation(loc);
                    Intent intent = new Intent(BSAddLocationActivity.this, BSAddLocationMapActivity.class);
                    isGoingToMapActivity = true;
                    startActivity(intent);
                }
            }
        });

        if(getResources().getBoolean(R.bool.portrait_only)){
            nameField.setTextSize(14f);
        }

        // Whether the "location" extra is present decides the title: an edit title when it is
        // there, a create title when it is not.
        String location = (String) getIntent().getSerializableExtra("location");
        if(location != null && getSupportActionBar() != null){
            getSupportActionBar().setTitle(StringManager.getInstance().editLocationTopBarText);
        }
        else if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(StringManager.getInstance().createLocationTopBarText);
        }

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Cleared here because onResume also runs when the user comes back from the map activity.
        isGoingToMapActivity = false;

        String location = (String) getIntent().getSerializableExtra("location");

        controller.viewResumed(location);

        BSLocationModel locationModel = controller.getLocation();

        if(locationModel != null) {

            // Shows the nickname when it is non-empty or when there is no street address;
            // otherwise shows the street address. With nickname "" and address "1 Main St" the
            // field shows "1 Main St"; with nickname "" and no address it shows "".
            if (locationModel.getNickName() != null && (!locationModel.getNickName().isEmpty() || locationModel.getStreetAddress() == null || locationModel.getStreetAddress().isEmpty())) {
                nameField.setText(locationModel.getNickName());
            } else {
                nameField.setText(locationModel.getStreetAddress());
            }
            addressChanged = true;

            // Taken case by case, this sets the actual name as the hint unless the nickname is
            // exactly "location 0".
            if (locationModel.getNickName() == null || locationModel.getNickName().isEmpty() || !locationModel.getNickName().equals("location 0")) {
                if (locationModel.getActualName() != null) {
                    nameField.setHint(locationModel.getActualName());
                }
            }

            // A device location cannot be searched for or renamed, so the search input, its button
            // and the name field are disabled.
            if(locationModel instanceof BSDeviceLocationModel)
            {
                AutocompleteSupportFragment autocompleteSupportFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
                if (autocompleteSupportFragment.getView() != null) {
                    AppCompatEditText temp = autocompleteSupportFragment.getView().findViewById(R.id.places_autocomplete_search_input);
                    ImageButton image = autocompleteSupportFragment.getView().findViewById(R.id.places_autocomplete_search_button);
                    temp.setEnabled(false);
                    image.setEnabled(false);
                }
                nameField.setEnabled(false);
            }
            else {
                if (locationModel.getActualName() != null && !locationModel.getActualName().isEmpty()) {
                    originEditText.setText(locationModel.getActualName());
                }
            }

            // The adapter is attached first, then the grouped subscriptions are loaded into it,
            // and updateUI then sets the switch and list visibility for the location's alert
            // state.
            setupListViewAdapter();
            getCategoriesAndPreferences();
            updateUI();
        }

        // Attached only after the text has been restored above, so restoring it is not reported as
        // a user edit.
        nameField.addTextChangedListener(nameWatcher);
        addressSuggestionsListView.setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached so that text restored on the next onResume is not counted as an edit.
        nameField.removeTextChangedListener(nameWatcher);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The controller decides what to do with the edit based on whether the user is only going
        // to the map screen.
        controller.viewStopped(isGoingToMapActivity);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The running flag lives in a SharedPreferences file named after this class and reads as true
     * when it has never been written.
     */
    @Override
    public boolean isRunning() {
        SharedPreferences prefs = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
        return prefs.getBoolean("active", true);
    }

    @Override
    public void setRunning() {
        SharedPreferences.Editor editor = getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit();
        editor.putBoolean("active", true);
        // commit writes synchronously, so the flag is stored before the method returns.
        editor.commit();
    }

    @Override
    public void stopRunning() {
        SharedPreferences.Editor editor = getSharedPreferences(getLocalClassName(), MODE_PRIVATE).edit();
        editor.putBoolean("active", false);
        editor.commit();
    }

    private void updateUI() {

        // The listener is removed so that setting the switch from code does not reach the
        // controller as a user toggle; it is attached again at the end.
        locationAlertsSwitch.setOnCheckedChangeListener(null);
        // Alerts show as on for a location already registered on the server or for a new location;
        // otherwise the switch is off and the subscription list is emptied.
        if (controller.getLocation().isRegisteredOnServer() || controller.isNewLocation()) {
            locationAlertsSwitch.setChecked(true);
            // Dropping the adapter makes getCategoriesAndPreferences build a new one around the
            // rebuilt collections.
            adapter = null;
            getCategoriesAndPreferences();
            alertsSubsListView.setVisibility(View.VISIBLE);
            alertsEnabledTextView.setText("Alerts Enabled");

        } else {
            locationAlertsSwitch.setChecked(false);
            alertsSubsListView.setVisibility(View.GONE);
            preferences.clear();
            categories.clear();
            alertsEnabledTextView.setText("Alerts Disabled");
        }

        locationAlertsSwitch.setOnCheckedChangeListener(switchListener);
    }

    private void doneButtonPressed() {

        // Clearing focus first ends any pending edit in the name field before validation.
        nameField.clearFocus();

        // Checks run in order, and each failed one stops the save: no loaded location returns
        // silently, an invalid name shows a toast, and a short search text with no valid location
        // shows a prompt.
        if (controller.getLocation() == null) {
            return;
        }

        if (!isValidLocationName()) {
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_container));

            TextView toastText = toastLayout.findViewById(R.id.text);
            toastText.setText("Location name contains invalid characters. Please choose a different location name and try again.");
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();
            return;
        }

        // For example, search text "ab" has length 2, so when the controller has no valid location
        // the user is asked for a city, zip or address.
        if (originEditText.getText().length() < 3 && !controller.hasValidLocation()) {
            LayoutInflater inflater = getLayoutInflater();
            View toastLayout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_container));

            TextView toastText = toastLayout.findViewById(R.id.text);
            toastText.setText("Please enter a City, Zip, or Address");
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();
            return;
        }

        // When the address has changed, saving also requires a valid location; otherwise a toast
        // explains why nothing happened.
        if (!addressChanged) {
            finishUpdate();
        } else {

            if (controller.hasValidLocation()) {
                finishUpdate();
            } else {
                Toast.makeText(getApplicationContext(), "Please enter a valid location address", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void finishUpdate() {

        // The progress indicator stays up until the controller calls back; the activity finishes
        // only on success.
        showProgress();

        controller.updateLocationForInput(new CompletionHandler() {
            @Override
            public void onSuccess() {
                hideProgress();

                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                hideProgress();
                // On failure the screen stays open with the user's input so they can retry.
                presentError("Error", "Could not save location. Please try again later.");
            }
        });
    }

    /**
     * An empty or all-space name counts as valid. Otherwise the whole trimmed name must match the
     * character class; inside it "+-." is a range from '+' through '.', which covers + , - and the
     * period. "Home #2" passes, while a name containing an emoji fails. The catch returns false if
     * the pattern cannot compile.
     */
    private Boolean isValidLocationName() {
        String trimmedLocationText = nameField.getText().toString().trim();
        if (!trimmedLocationText.isEmpty()) {
            try {
                Pattern p = Pattern.compile("^[A-Za-z0-9_+-.,!@#$%^&*();\\/|<>\"'áéíóúñüÁÉÍÓÚÜÑ¡¿«»€\\s]+");
                Matcher m = p.matcher(trimmedLocationText);
                return m.matches();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private void getCategoriesAndPreferences() {

        categories = new ArrayList<>();
        preferences = new HashMap<>();

        List<BSSubscription> temp = BSAlertSubscriptionManager.getInstance().getSubscriptions();
        BSLocationModel locationModel = controller.getLocation();
        // The location's own subscriptions replace the global list only when the location has a
        // uuid and at least one subscription.
        if (locationModel != null && locationModel.getUuid() != null && locationModel.getSubscriptions() != null && locationModel.getSubscriptions().size() > 0) {
            temp = locationModel.getSubscriptions();
        }

        // Groups by category. Subscriptions A (Rain), B (Wind) and C (Rain) give categories [Rain,
        // Wind], with Rain mapped to [A, C] and Wind to [B].
        for (BSSubscription sub : temp) {
            if (!categories.contains(sub.getCategory())) {
                categories.add(sub.getCategory());
            }
            ArrayList<BSSubscription> subs = preferences.get(sub.getCategory());
            if (subs == null) {
                subs = new ArrayList<>();
                preferences.put(sub.getCategory(), subs);
            }

            subs.add(sub);
        }

        // Creates the adapter when a location exists and none has been made yet; otherwise it
        // hands the new collections to the existing adapter and redraws.
        if (locationModel != null && adapter == null) {
            setupListViewAdapter();
        } else if (adapter != null) {
            adapter.setCategories(categories);
            adapter.setAlertTypes(preferences);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An existing adapter is reused and only bound to the list view again.
     */
    private void setupListViewAdapter() {
        if (adapter == null) {
            adapter = new AlertPreferencesAdapter(this, categories, preferences, subscriptionsListView, false);

            adapter.setChangeListener(new AlertPreferencesAdapter.AlertPreferencesAdapterChangeListener() {
                @Override
                public void toggledCheckBox(int position, boolean isChecked, BSSubscription item) {
                    // Writes the checked state straight into the subscription object, which is the
                    // same instance stored in preferences, so getAlertTypes reflects it when the
                    // controller saves.
                    item.setSubscribed(isChecked);
                }
            });
        }
        adapter.setListView(subscriptionsListView);
        subscriptionsListView.setAdapter(adapter);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On versions after ECLAIR the first press of the back key goes to onBackPressed; a repeat
        // count of 0 ignores repeats from a held key.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The controller decides whether leaving is allowed. The activity finishes only on
        // success, and a failure leaves the screen open.
        controller.handleBack(this, new CompletionHandler() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });


    }


}
