/*
 * Drives a screen that creates or edits one saved location. When the view resumes it loads the
 * location model or creates a blank one. It then applies edits from a map picker, a placemark list
 * or an autocomplete place, and stores the result through the favorite-location manager and the
 * server subscription calls. The location field and the new/edited flags are shared across calls,
 * and viewCreated must run first because the geocode manager it builds is used by the placemark,
 * place and subscription methods. Reverse lookups through the platform Geocoder fill in city,
 * state and country, while a delegate supplies the name field, alerts switch and subscriptions and
 * receives the display name built for a place.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;

import androidx.appcompat.app.AlertDialog;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSSubscription;
import com.sybemex.forecastsdk.ui.maps.MapDataHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the edit state for one location at a time; it is package-private, so only views in this
 * package drive it.
 */
class BSAddLocationController {

    /**
     * Null until viewCreated runs; placemark selection, place updates, subscription logging and
     * getSelectedPlacemarkName all dereference it.
     */
    private MyGeocodeMgr geocodeMgr;
    /**
     * Set true by a map-picker update, an alerts toggle or a place update, and read by handleBack
     * to decide whether to ask before leaving.
     */
    private Boolean locationEdited = false;
    /**
     * True only when viewResumed had to create a blank model; it chooses between adding and saving
     * in updateLocationForInput and triggers deletion when leaving after confirmation.
     */
    private Boolean newLocation = false;
    /**
     * updateLocationForInput overwrites this from the delegate's switch before reading it, so the
     * value from toggleAlertsForLocation does not choose the save path.
     */
    private Boolean alertsActive = false;

    /**
     * Null until viewResumed runs, and set back to null by the delete callbacks in viewStopped and
     * handleBack; the async save callbacks check for that.
     */
    private BSLocationModel location;
    /**
     * Dereferenced without a null check in updateLocationForInput, but checked before every name
     * callback in updateLocationForPlace.
     */
    public BSAddLocationControllerDelegate delegate;


    void viewCreated(Context ctx) {
        this.geocodeMgr = new MyGeocodeMgr(ctx);
    }


    /**
     * Favorites are searched first, then the device location is matched by uuid. With a null ID an
     * earlier model is kept. An ID that matches nothing leaves the field null, so the else branch
     * below builds a blank model and marks it new.
     */
    void viewResumed(String locationID) {

        // Try and load the location model by its ID
        if(locationID != null) {
            this.location = BSFavLocManager.getInstance().getLocationForId(locationID);
            if(this.location == null) {
                BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
                if (deviceLocation != null && locationID.equals(deviceLocation.getUuid())) {
                    this.location = deviceLocation;
                }
            }

            // Only a provisional value: when neither lookup found the ID, the blank-model branch
            // sets it back to true.
            this.newLocation = false;
        }

        // If no location was found, create a new one
        if (this.location != null) {

                /*
                    If we have a location, we're editing an existing location.
                    If the map data handler has updated values, apply them
                    to the existing model.
                */

                if (MapDataHandler.getInstance().didUpdate()){



                    // Copies every value the map picker produced onto the model, replacing name,
                    // state, country, street and coordinate together.
                    this.location.setActualName(MapDataHandler.getInstance().getName());
                    this.location.setState(MapDataHandler.getInstance().getState());
                    this.location.setCountry(MapDataHandler.getInstance().getCountry());
                    this.location.setStreetAddress(MapDataHandler.getInstance().getAddress());

                    this.location.setCoordinate(new LatLng(MapDataHandler.getInstance().getLatitude(), MapDataHandler.getInstance().getLongitude()));

                    // Clearing the picker afterwards stops the same result from being applied
                    // again on the next resume.
                    MapDataHandler.getInstance().reset();
                    this.locationEdited = true;
                }

                // An existing nickname is never replaced; an empty one takes the street address
                // first, then the actual name. Example: nickname "", street "12 Main St" gives
                // nickname "12 Main St".
                if (this.location.getNickName() == null || this.location.getNickName().isEmpty()) {
                    if(this.location.getStreetAddress() != null && !this.location.getStreetAddress().isEmpty()) {
                        this.location.setNickName(this.location.getStreetAddress());
                    } else if(this.location.getActualName() != null && !this.location.getActualName().isEmpty()) {
                        this.location.setNickName(this.location.getActualName());
                    }
                }


        } else {
            // Starts at coordinate (0, 0) with empty names; hasValidCoordinates then decides
            // whether viewStopped and handleBack treat it as a blank to discard.
            this.location = new BSFavoriteLocationModel(0, 0);
            this.location.setActualName("");
            this.location.setNickName("");

            this.newLocation = true;
        }

    }



    /**
     * Only a stop without didPress set discards a location lacking valid coordinates, and only
     * locally. The field is cleared on success alone; a failed delete leaves the model in place.
     */
    void viewStopped(Boolean didPress) {
        // If a new location view is started then pressed the back button,
        // the blank location will need to be removed.
        // This also means the uuid for a brand new location model will never be set
        // and the delete method should be called with "deleteOnServer: false"
        if (this.location != null && !this.location.hasValidCoordinates() && !didPress) {
            BSFavLocManager.getInstance().deleteLocation(this.location, false, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    location = null;
                }

                @Override
                public void onFailure(Throwable e) { }
            });
        }
    }


    // MARK: - Handle Back
    void handleBack(Context ctx, final CompletionHandler complete) {
        // With unsaved edits a confirmation dialog decides. "Yes" deletes a new location locally
        // before completing and leaves an existing one unsaved. "No" only dismisses, so complete
        // is not called.
        if (locationEdited) {
            new AlertDialog.Builder(ctx)
                    .setTitle("Confirm")
                    .setMessage("You have unsaved changes. Are you sure you want to leave?.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (newLocation && location != null) {
                                BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                                    @Override
                                    public void onSuccess() {
                                        complete.onSuccess();
                                    }
                                    @Override
                                    public void onFailure(Throwable e) { }
                                });
                            } else {
                                complete.onSuccess();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            // Without edits, a blank location is deleted and cleared before completing. If that
            // delete fails, complete is never called.
            if (location != null && !location.hasValidCoordinates()) {
                BSFavLocManager.getInstance().deleteLocation(location, false, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        location = null;
                        complete.onSuccess();
                    }
                    @Override
                    public void onFailure(Throwable e) { }
                });
            } else {
                complete.onSuccess();
            }
        }
    }


    /**
     * Lets the view set or clear the unsaved-changes flag, for example when the name field
     * changes.
     */
    void toggleLocationEdited(Boolean updated) {
        this.locationEdited = updated;
    }
    boolean isNewLocation() {
        return newLocation;
    }
    BSLocationModel getLocation() {
        return location;
    }
    /**
     * Requires viewResumed to have set a location, since it calls straight into the model.
     */
    Boolean hasValidLocation() {
        return location.hasValidCoordinates();
    }



    // MARK: -  Toggle Alerts
    Boolean toggleAlertsForLocation(Boolean bool) {
        // Without a location it returns false and changes neither flag; otherwise it marks the
        // screen edited so handleBack asks before leaving.
        if (this.location != null) {
            this.alertsActive = bool;
            this.locationEdited = true;
            return true;
        }
        return false;
    }


    // MARK: - UPDATE CURRENT LOCATION
    void updateLocationForSelectedPosition(int position) {
        // An index out of range keeps the previous selection; with none ever made, the location
        // stays as it is.
        geocodeMgr.selectPlacemarkAtIndex(position);

        // Copies the selected placemark onto the location; getTextFieldEntry also writes the
        // street address as a side effect whenever the placemark has street parts.
        if (location != null && geocodeMgr.getSelectedPlacemark() != null) {
            location.setCoordinate(geocodeMgr.getSelectedPlacemark().getCoordinates());
            location.setActualName(geocodeMgr.getSelectedPlacemark().getTextFieldEntry());
            location.setState(geocodeMgr.getSelectedPlacemark().state);
            location.setCity(geocodeMgr.getSelectedPlacemark().city);
            location.setCountry(geocodeMgr.getSelectedPlacemark().country);
        }
    }


    /**
     * Builds a display name from the place name plus reverse-geocoded city and state, then stores
     * it as the actual name and sends it to the delegate. Example: place "Central Park" with city
     * "New York" and state "New York" gives "Central Park, New York, X", where X is
     * Util.getStateAbr("New York"), or the full state if that returns null.
     */
    void updateLocationForPlace(Place place) {
        if (this.location == null) {
            return;
        }
        // Stays empty when place is null; the method still runs, leaves the coordinates untouched,
        // and ends with empty actual name and nickname.
        String nameAndAddress = "";
        if (place != null) {
            this.location.setCoordinate(place.getLatLng());
            if (place.getAddress() != null) {
                // Only an address equal to "Washington, DC, USA", ignoring case, swaps in the
                // fixed name; in every other case the place name is used and the address is not.
                if (place.getAddress().equalsIgnoreCase("Washington, DC, USA")) {
                    nameAndAddress ="Washington, DC";
                } else {
                    nameAndAddress = place.getName().toString();
                }
            } else {
                nameAndAddress = place.getName().toString();
            }
        }
        // Stays "" without coordinates and becomes null when the geocoder finds nothing; both are
        // caught by the emptiness checks used when building the name.
        String state="";

        try {
            if (place != null && place.getLatLng() != null) {
                state = geocodeMgr.getStateNameFromCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            }
            if (!nameAndAddress.isEmpty() && nameAndAddress.equalsIgnoreCase("Washington, DC")) {
                // The District override replaces whatever the geocoder returned before the
                // abbreviation is looked up; both branches store Util.getStateAbr's result, which
                // may be null.
                state = "District Of Columbia";

                this.location.setState(Util.getStateAbr(state));

            } else {
                this.location.setState(Util.getStateAbr(state));
            }
        } catch (IOException e) {
            // A geocoder I/O failure leaves the location's state unchanged and moves on to the
            // country lookup.
            e.printStackTrace();
        }

        String country = "";

        try {
            if (place != null && place.getLatLng() != null) {
                country = geocodeMgr.getCountryNameFromCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            }
            // Stored even when the lookup found nothing (null) or there were no coordinates ("").
            this.location.setCountry(country);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String cityName="";

        try {
            if (place != null && place.getLatLng() != null) {
                cityName = geocodeMgr.getCityNameFromCoordinates(place.getLatLng().latitude, place.getLatLng().longitude);
            }

            // Washington, DC gets its city named manually.
            if (!nameAndAddress.isEmpty() && nameAndAddress.equalsIgnoreCase("Washington, DC")) {
                // Forced the same way as the state so the District gets a consistent city.
                cityName = "Washington";
                this.location.setCity(cityName);

            } else {
                this.location.setCity(cityName);
            }

        } catch (IOException e) {
            // On failure cityName stays "", so the name below is built without a city.
            e.printStackTrace();
        }

        // Marked edited even if every lookup failed, so leaving the screen asks for confirmation.
        locationEdited = true;
        String shortName;

        // Washington, DC keeps its name as is instead of being built from city and state.
        if (!nameAndAddress.isEmpty() && nameAndAddress.equalsIgnoreCase("Washington, DC")) {
            // The District keeps "Washington, DC" exactly, with no city or state appended.
            shortName = nameAndAddress;
            if (delegate != null) {
                delegate.locationUpdateWithName(shortName);
            }
            this.location.setActualName(shortName);

        } else {
            // The city is appended only when it differs from the place name, ignoring case.
            // Example: place "Boston", city "Boston", state "Massachusetts" skips this branch and
            // gives "Boston, " followed by the abbreviation, or the full state if none is found.
            if (cityName != null && !cityName.isEmpty() && state != null && !state.isEmpty() && !cityName.equalsIgnoreCase(nameAndAddress)){
                if(Util.getStateAbr(state) != null) {
                    shortName = nameAndAddress + ", " + cityName + ", " + Util.getStateAbr(state);
                    if (delegate != null) {
                        delegate.locationUpdateWithName(shortName);
                    }
                    this.location.setActualName(shortName);
                }else{
                    shortName = nameAndAddress + ", " + cityName + ", " + state;
                    if (delegate != null) {
                        delegate.locationUpdateWithName(shortName);
                    }
                    this.location.setActualName(shortName);
                }

            } else if (state != null && !state.isEmpty()) {
                if(Util.getStateAbr(state) != null) {
                    shortName = nameAndAddress + ", " + Util.getStateAbr(state);
                    if (delegate != null) {
                        delegate.locationUpdateWithName(shortName);
                    }
                    this.location.setActualName(shortName);
                }else{
                    shortName = nameAndAddress + ", " + state;
                    if (delegate != null) {
                        delegate.locationUpdateWithName(shortName);
                    }
                    this.location.setActualName(shortName);
                }
            } else if (cityName != null && !cityName.isEmpty()) {
                // Used when the state is missing but a city was found, such as "Name, City".
                shortName = nameAndAddress + ", " + cityName;
                if (delegate != null) {
                    delegate.locationUpdateWithName(shortName);
                }
                this.location.setActualName(shortName);
            } else {
                // Neither city nor state is known, so the bare place name is used.
                shortName = nameAndAddress;
                if (delegate != null) {
                    delegate.locationUpdateWithName(shortName);
                }
                this.location.setActualName(shortName);
            }

        }

        // The nickname gets the bare place name, while the actual name above carries the city and
        // state.
        this.location.setNickName(nameAndAddress);
        if(place != null) {
            Logger.iLog("PlaceAutocompleteFragment", "Place: " + place.getName(), geocodeMgr.getContext());
        }
    }


    /**
     * Completes at once without saving when there is no location or its coordinates are invalid.
     * Otherwise the alerts switch and server registration choose one of four paths: update the
     * server and subscriptions; register, subscribe and store; delete then store with a fresh
     * uuid; or store locally. New locations are added, existing ones saved.
     */
    void updateLocationForInput(final CompletionHandler complete) {
        if (this.location == null || !this.location.hasValidCoordinates()){
            complete.onSuccess();
            return;
        }

        // Falls back to the actual name only when the nickname is empty; a non-empty name field
        // then overrides either value.
        if (this.location.getNickName().isEmpty()) {
            this.location.setNickName(this.location.getActualName());
        }

        if (this.delegate.getNameFieldText().length() != 0) {
            this.location.setNickName(this.delegate.getNameFieldText());
        }

        alertsActive = delegate.getAlertsSwitchState();
        this.location.geocodeTimezone();
        if(alertsActive && this.location.isRegisteredOnServer()) {
            // Subscriptions are attached before the server update so the following subscription
            // push sends the delegate's current choices.
            this.location.setSubscriptionMap(this.delegate.getSubscriptions());
            BSFavLocManager.getInstance().updateLocationOnServer(this.location, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    location.updateSubscriptionsOnServer(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            // The location may have been cleared by a delete callback meanwhile;
                            // then neither success nor failure is reported to complete.
                            if (location == null) { return; }
                            location.save();
                            complete.onSuccess();
                        }
                        @Override
                        public void onFailure(Throwable e) {
                            complete.onFailure(e);
                        }
                    });
                }
                @Override
                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        } else if(alertsActive && !this.location.isRegisteredOnServer()) {
            this.location.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // Subscriptions are set only after registration succeeds, then pushed before
                    // the model is added or saved.
                    location.setSubscriptionMap(delegate.getSubscriptions());
                    location.updateSubscriptionsOnServer(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            if (location == null) { return; }
                            if (newLocation) {
                                BSFavLocManager.getInstance().addLocation(location);
                                location.refreshWeatherData();
                            } else {
                                location.save();
                            }
                            complete.onSuccess();
                        }
                        @Override
                        public void onFailure(Throwable e) {
                            complete.onFailure(e);
                        }
                    });
                }
                @Override
                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        } else if(this.location.isRegisteredOnServer()) {
            // With alerts off, a registered location goes through the delete call and gets a new
            // default uuid before being stored again.
            BSFavLocManager.getInstance().deleteLocation(this.location, false, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    if (location == null) { return; }
                    location.setUuidToRandomDefault();
                    if (newLocation) {
                        BSFavLocManager.getInstance().addLocation(location);
                        location.refreshWeatherData();
                    } else {
                        location.save();
                    }
                    complete.onSuccess();
                }
                @Override
                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        } else {
            // Alerts off and never registered: stored locally with no server call, completing
            // synchronously.
            if(newLocation) {
                BSFavLocManager.getInstance().addLocation(this.location);
                this.location.refreshWeatherData();
            } else {
                this.location.save();
            }
            complete.onSuccess();
        }
    }



    /**
     * Returns without calling complete when there is no location. The single code is changed
     * locally first, but the model is saved only after the server accepts the full subscription
     * set.
     */
    void updateLocationSubscription(String typeCode, Boolean subscribed, final CompletionHandler complete) {
        if(this.location == null) { return; }

        Logger.eLog("!", "SETTING ALERTS: (" + typeCode + ") " + subscribed, geocodeMgr.getContext());

        this.location.setSubscribedForCode(subscribed, typeCode);
        this.location.updateSubscriptionsOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                location.save();
                complete.onSuccess();
            }
            @Override
            public void onFailure(Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Returns the text field entry of the selected placemark, or an empty string if none is selected.
     */
    String getSelectedPlacemarkName() {
        // Each call rebuilds the entry through getTextFieldEntry and so may rewrite the location's
        // street address.
        MyGeocode geocode = this.geocodeMgr.getSelectedPlacemark();

        if(geocode != null){
            return geocode.getTextFieldEntry();
        }
        return "";

    }

    /**
     * Controller Delegate
     */
    interface BSAddLocationControllerDelegate {
        /**
         * Subscriptions keyed by type code, attached to the location before they are pushed to the
         * server.
         */
        HashMap<String, BSSubscription> getSubscriptions();
        /**
         * Read on every save and replaces the flag kept by toggleAlertsForLocation.
         */
        Boolean getAlertsSwitchState();
        /**
         * A non-empty value becomes the nickname when saving.
         */
        String getNameFieldText();
        /**
         * Receives each display name built in updateLocationForPlace, before the model is updated.
         */
        void locationUpdateWithName(String name);
    }




    // ---------------------------------------------------------------------------
    // MARK: - Geocoding Tool
    // ---------------------------------------------------------------------------

    private class MyGeocode {

        /**
         * One candidate result from either a placemark or a platform Address; street parts and
         * feature name are filled only from an Address.
         */
        public Double lat;
        public Double lon;
        public String name;
        public String state;

        private String city;
        private String country;
        private String fullAddress;
        private String subThoroughfare;
        private String thoroughfare;
        private String featureName;

        /**
         * Assumes the placemark has a coordinate; the state is stored in short form and left null
         * when absent, so the text entry falls back to city or state only.
         */
        private MyGeocode(Placemark placemark){
            this.lat = placemark.coordinate.latitude;
            this.lon = placemark.coordinate.longitude;
            this.city = placemark.city;
            if (placemark.state != null) {
                this.state = placemark.state.getShortName();
            }
            this.country = placemark.country;
            this.name = placemark.fullName;

        }


        /**
         * The name is the locality and admin area joined by a comma. A full address is built only
         * when house number and street both exist, for example "12" and "Main St" give "12 Main
         * St".
         */
        private MyGeocode(Address geocodeAddress){
            this.lat = geocodeAddress.getLatitude();
            this.lon = geocodeAddress.getLongitude();
            this.city = geocodeAddress.getLocality();
            this.state = geocodeAddress.getAdminArea();
            this.country = geocodeAddress.getCountryName();
            this.name = city + ", " + state;
            this.subThoroughfare = geocodeAddress.getSubThoroughfare();
            this.thoroughfare = geocodeAddress.getThoroughfare();
            this.featureName = geocodeAddress.getFeatureName();


            if (subThoroughfare != null && thoroughfare != null) {
                this.fullAddress = subThoroughfare + " " + thoroughfare;
            }
        }

        /**
         * Builds a new LatLng from the stored values on every call.
         */
        private LatLng getCoordinates(){
            return new LatLng(this.lat, this.lon);

        }

        /**
         * This method is used to return a textfield entry depending on what is available in each placemark.
         * When an address is available, it is also stored as the location's street address.
         */
        private String getTextFieldEntry(){
            // Tries street-level text before region text. Example: full address "12 Main St" with
            // name "Springfield, IL" returns "12 Main St, Springfield, IL" and stores "12 Main St
            // Springfield, IL" without the comma as the street address. Returns null when nothing
            // is known.
            if(this.fullAddress != null && this.city != null && this.state != null) {
                location.setStreetAddress(this.fullAddress + " " + this.name);
                return this.fullAddress + ", " + this.name;
            }

            else if(this.thoroughfare != null && this.city != null && this.state != null){
                location.setStreetAddress(this.thoroughfare + " " + this.name);
                return this.thoroughfare + ", " + this.name;
            }

            else if(this.fullAddress != null){
                location.setStreetAddress(this.fullAddress);
                return this.fullAddress;
            } else if(this.city != null && this.state != null) {
                return this.city + ", " + this.state;
            } else if(this.featureName != null){
                return this.featureName;
            } else if(this.city != null){
                return this.city;
            } else if(this.state != null){
                return this.state;
            } else {
                return null;
            }
        }

        /**
         * Returns the actual name of the location built from city and state.
         */
        public String getActualName() {
            // Same city/state fallback as the later branches of getTextFieldEntry, but never
            // touches the location.
            if (this.city != null && this.state != null) {
                return this.city + ", " + this.state;
            } else if (this.city != null) {
                return this.city;
            } else if (this.state != null) {
                return this.state;
            }else {
                return null;
            }
        }
    }



    /**
     * Keeps the candidate placemark list and the current selection, plus the context used for
     * geocoding and logging.
     */
    private class MyGeocodeMgr {

        private List<MyGeocode> placemarks = new ArrayList<>();
        private MyGeocode selectedPlacemark;
        private Context context;

        private MyGeocodeMgr(Context context){
            this.context = context;
        }
        public Context getContext(){
            return this.context;
        }
        /**
         * Drops the candidates and the selection together, so selected stays null until a later
         * in-range selection.
         */
        public void clear() {
            this.placemarks.clear();
            this.selectedPlacemark = null;
        }

        public void add(MyGeocode placemark) {
            this.placemarks.add(placemark);
        }

        /**
         * Returns null for any index outside the list, including every index when the list is
         * empty.
         */
        private MyGeocode getPlacemarkAtIndex(int index) {
            if (index < 0 || index >= this.placemarks.size()){
                return null;
            }
            return placemarks.get(index);
        }

        private void selectPlacemarkAtIndex (int index){
            if (index >= 0 && index < this.placemarks.size()) {
                this.selectedPlacemark = getPlacemarkAtIndex(index);
            }
        }

        private MyGeocode getSelectedPlacemark() {
            return this.selectedPlacemark;
        }


        /**
         * Reverse geocodes the coordinates.
         * @return city name, or null if nothing was found
         * @throws IOException
         */
        private String getCityNameFromCoordinates(double latitude, double longitude) throws IOException {
            // A new Geocoder asks for at most one result; getFromLocation runs synchronously on
            // the calling thread and can throw IOException. Each of the three lookups makes its
            // own request.
            Geocoder mGeocoder = new Geocoder(context);
            String cityName;
            List<Address> mResults = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (mResults != null && mResults.size() > 0) {
                // The locality of the single result may itself be null.
                cityName = mResults.get(0).getLocality();
                return cityName;
            }
            return null;
        }

        /**
         * Reverse geocodes the coordinates.
         * @return state name, or null if nothing was found
         * @throws IOException
         */
        private String getStateNameFromCoordinates(double latitude, double longitude) throws IOException {
            Geocoder mGeocoder = new Geocoder(context);
            String stateName;
            List<Address> mResults = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (mResults != null && mResults.size() > 0) {
                // The admin area, which updateLocationForPlace later tries to abbreviate.
                stateName = mResults.get(0).getAdminArea();
                return stateName;
            }
            return null;
        }

        /**
         * Reverse geocodes the coordinates.
         * @return country name, or null if nothing was found
         * @throws IOException
         */
        private String getCountryNameFromCoordinates(double latitude, double longitude) throws IOException {
            Geocoder mGeocoder = new Geocoder(context);
            String country;
            List<Address> mResults = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (mResults != null && mResults.size() > 0) {
                // The full country name, stored on the location as-is.
                country = mResults.get(0).getCountryName();
                return country;
            }
            return null;
        }


    }

}
