/*
 * Keeps the weather map's pins in step with the device location, the saved locations and any
 * temporary pins the user drops. Pins are tracked by string ID in pinMap and by their drawn Marker
 * in markerToPinMap, and rebuildMarkerForPin keeps the two in step each time it redraws a marker.
 * The delegate supplies the map, the locations and the pin and marker factories, so most methods
 * return early until it is set. Taps on the map and on markers come back through the layer
 * listener methods, which switch the selected pin and create or clear temporary pins. The selected
 * pin carries the one shared weather listener, which reopens its info window whenever its data
 * changes.
 */
package com.sybemex.forecastsdk.ui.maps.pins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.PlacemarkArray;
import com.bradanor.velocityweather.Map.WeatherMap;
import com.bradanor.velocityweather.Utilities.Geocoder;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.maps.AdvancedMapFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapLocation;
import com.sybemex.forecastsdk.ui.maps.MetarPinsLayer;
import com.sybemex.forecastsdk.ui.maps.MetarPinsLayerListener;
import com.sybemex.forecastsdk.ui.maps.MetarPinsLayerOptions;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PinController implements MetarPinsLayerListener {

    protected static final String TAG = "BaronWx:Pins";

    /**
     * Keyed by the location uuid for saved places, by DEVICE_LOCATION_PIN_ID for the device pin,
     * and by a key containing TEMPORARY_LOCATION_PIN_ID for dropped pins.
     */
    protected HashMap<String, PlacePin> pinMap = new HashMap<>();

    protected MetarPinsLayer pinsLayer = null;
    /**
     * Marker of the most recent temporary pin; map taps check it to decide whether to clear
     * temporary pins or drop a new one.
     */
    protected Marker temporaryMarker = null;
    /**
     * At most one pin is selected at a time, and only that pin's location has the weather listener
     * attached.
     */
    protected PlacePin lastSelectedPin = null;
    /**
     * Compared against each pin's uuid in rebuildMarkerForPin to set the pin's selected flag.
     */
    protected String selectedLocationID = "";

    public PinControllerDelegate delegate;
    private Context context;
    private boolean isDestroyed = false;
    private BSWeatherLocationModelListener locListener;

    /**
     * Reverse index from a drawn Marker to its pin, used to resolve marker and info window taps;
     * entries are swapped whenever a pin's marker is recreated.
     */
    public final HashMap<Marker, PlacePin> markerToPinMap = new HashMap<>();

    public PinController(Context context) {
        this.context = context;
    }
   /**
    * Records on each pin whether its info window is open, so that rebuildMarkersForPins can reopen
    * it after every marker has been recreated.
    */
   public void updateInfoWindowState()
    {
        for(PlacePin pin : pinMap.values())
        {
            pin.infoWindowShown = (pin.marker != null) && pin.marker.isInfoWindowShown();
        }
    }
    public void destroy() {
        // Removes markers from the layer while pinsLayer is still set; it is nulled only
        // afterwards.
        removeAllPins();
        for(PlacePin pin : markerToPinMap.values()){
            pin.marker = null;
        }
        markerToPinMap.clear();
        pinsLayer = null;
        isDestroyed = true;
        context = null;
    }

    /**
     * Adds the pins layer to the delegate's map and registers this controller as its listener, so
     * taps on markers, info windows and the map reach the handlers below. Does nothing until a
     * delegate is set.
     */
    public void setupPinsLayer(AdvancedMapFragment fragment) {
        if (delegate == null)
            return;

        WeatherMap map = delegate.getMap();
        pinsLayer = map.addLayer(MetarPinsLayer.class, new MetarPinsLayerOptions());
        pinsLayer.setMapFragment(fragment);
        pinsLayer.setListener(this);
        pinsLayer.setUseInfoWindow(true);
    }

    /**
     * Walks markerToPinMap, so only pins that have a marker entry are removed from the layer, from
     * pinMap and from the selection; the iterator's remove keeps the loop valid while entries are
     * dropped.
     */
    public void removeAllPins() {
        Iterator<Map.Entry<Marker, PlacePin>> iter = markerToPinMap.entrySet().iterator();
        while (iter.hasNext()) {
            PlacePin p = iter.next().getValue();

            // Clears the selection before release so the weather listener is detached from a pin
            // that is going away.
            if(p == lastSelectedPin){
                clearLastSelectedPin();
            }

            pinsLayer.removeMarker(p.marker);
            pinMap.remove(p.loc.getUuid());
            p.release();

            iter.remove();
        }
    }

    public void rebuildPins() {
        rebuildPins(true, true, true, true, true);
    }

    public void rebuildPins(boolean selectLocation) {
        rebuildPins(true, true, true, true, selectLocation);
    }

    /**
     * Each flag enables one stage, and the stages run in a fixed order: clear, device pin,
     * selection, saved places, alert camera move, marker rebuild, and a final camera placement.
     * The final rebuildMarkersForPins redraws every pin, including those added by earlier stages.
     */
    public void rebuildPins(boolean removeAll, boolean placeCurrent, boolean placeFavorites, boolean handleAlert, boolean updateSelected) {
        if (delegate == null || !delegate.isMapLoaded()) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to rebuildPins.", context);
            return;
        }

        WeatherMap map = delegate.getMap();
        if (map == null)
            return;

        // pinsLayer must already be set up when this runs with pins on the map, since removal goes
        // through it.
        if (removeAll) {
            removeAllPins();
        }

        if (placeCurrent) {
            placeCurrentLocationPin();
        }

        if (updateSelected) {
            BSMapLocation location = delegate.getLocationForID(selectedLocationID);
            if (location != null) {
                setSelectedLocationPin(location.location.getUuid());
            }
        }

        if (placeFavorites) {
            rebuildFavoritePlacePins();
        }

        // When an alert location has been set, a non-null array of alert points is only cleared
        // here; otherwise the camera moves to the single alert coordinate at the current zoom
        // before the alert is cleared.
        if (handleAlert && BaronForecast.getInstance().isAlertLocationSet()) {
            if(delegate.isMapLoaded()){
                LatLng[] locations = BaronForecast.getInstance().getAlertLocations();
                if(locations != null){
                    BaronForecast.getInstance().clearAlertLocation();
                } else{
                    map.animateCamera(new LatLng(BaronForecast.getInstance().getAlertLat(), BaronForecast.getInstance().getAlertLon()), map.getCameraPosition().zoom);
                    BaronForecast.getInstance().clearAlertLocation();
                }
            }
        }

        rebuildMarkersForPins();

        // Looks for the pin that updateTemporaryMarkers builds for the first point: for i = 0 the
        // key is TEMPORARY_LOCATION_PIN_ID followed by 1 - 0, that is "1".
        PlacePin temp = pinMap.get(TEMPORARY_LOCATION_PIN_ID + "" + 1);
        if (temp != null) {
            // Fits a bounds around every alert point and centers the camera on its middle at zoom
            // 7; with no such temporary pin the delegate restores its saved camera instead.
            LatLngBounds.Builder builder = LatLngBounds.builder();
            LatLng[] points = BaronForecast.getInstance().getAlertLocations();
            for(LatLng point : points){
                builder.include(point);
            }
            LatLngBounds bounds = builder.build();
            LatLng latLng = bounds.getCenter();

            map.moveCamera(latLng, 7.0f);

            if (temp.marker != null) {
                setLastSelectedPin(temp);
            }

        }else{
            delegate.centerMapOnSavedData();
        }
    }


    /**
     * Clears the reverse index first because every pin gets a new marker below, which
     * rebuildMarkerForPin then registers again.
     */
    public void rebuildMarkersForPins() {
        markerToPinMap.clear();
        Iterator<Map.Entry<String, PlacePin>> iter = pinMap.entrySet().iterator();
        while (iter.hasNext()) {
            PlacePin pin = iter.next().getValue();
            rebuildMarkerForPin(pin, false);

            // Uses the flag captured by updateInfoWindowState, because the old marker's info
            // window state is lost once it is replaced.
            if (pin.infoWindowShown) {
                setLastSelectedPin(pin);
                pin.marker.showInfoWindow();
            }
        }
    }

    public void setSelectedLocationID(String id) {
        selectedLocationID = id;
    }

    public PlacePin getPin(String ID) {
        return pinMap.get(ID);
    }

    public PlacePin getPin(Marker marker) {
        return markerToPinMap.get(marker);
    }

    /**
     * The device pin is always stored under DEVICE_LOCATION_PIN_ID, whatever its location's own ID
     * is.
     */
    public boolean hasCurrentLocationPin() {
        return (pinMap.get(DEVICE_LOCATION_PIN_ID) != null);
    }

    public void placeCurrentLocationPin() {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to place current location.", context);
            return;
        }

        BSMapLocation deviceLocation = delegate.getDeviceLocation();
        // A latitude or longitude of exactly 0.0 is treated as no fix, so a device on the equator
        // or the prime meridian gets no pin, and none is placed while the map is lapsing.
        if (deviceLocation != null &&
                deviceLocation.location != null &&
                deviceLocation.location.getLatitude() != 0.0 &&
                deviceLocation.location.getLongitude() != 0.0 &&
                !delegate.isMapLapsing()) {
            placeCurrentLocationPin(deviceLocation);
        }
    }

    /**
     * Replaces any earlier device pin: records whether its info window was open, unregisters and
     * removes its marker, then builds the new pin and reopens the window and the selection if it
     * had been showing.
     */
    private void placeCurrentLocationPin(BSMapLocation loc) {
        if (delegate == null || delegate.getMap() == null || pinsLayer == null)
            return;

        boolean reShowInfoWindow = false;
        PlacePin prevCurLocPin = pinMap.get(DEVICE_LOCATION_PIN_ID);
        if (prevCurLocPin != null && prevCurLocPin.marker != null) {
            reShowInfoWindow = prevCurLocPin.marker.isInfoWindowShown();

            markerToPinMap.remove(prevCurLocPin.marker);
            pinMap.remove(DEVICE_LOCATION_PIN_ID);

            pinsLayer.removeMarker(prevCurLocPin.marker);
            prevCurLocPin.release();
        }

        if (loc != null) {
            // The last argument is passed as true for the device pin; addPlacePin passes the
            // inverse of its permission flag in the same position.
            PlacePin p = delegate.getPinFactory().createPlacePin(loc, PlacePin.PinStyle.DEVICE_LOC, true);
            pinMap.put(DEVICE_LOCATION_PIN_ID, p);

            rebuildMarkerForPin(p, false);

            if (reShowInfoWindow) {
                p.marker.showInfoWindow();
                setLastSelectedPin(p);
            }
        }
    }

    /**
     * Builds a standard-style pin for a saved location and draws its marker; the caller stores the
     * returned pin in pinMap.
     */
    private PlacePin addPlacePin(BSMapLocation loc, boolean permissionIsGranted) {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to add a place pin.", context);
            return null;
        }

        PlacePin prevPin = pinMap.get(loc.getID());
        boolean reShowInfoWindow = false;
        // An existing pin's marker is dropped first so the location does not end up with two
        // markers on the layer.
        if (prevPin != null && prevPin.marker != null) {
            reShowInfoWindow = prevPin.marker.isInfoWindowShown();

            markerToPinMap.remove(prevPin.marker);
            pinMap.remove(DEVICE_LOCATION_PIN_ID);

            pinsLayer.removeMarker(prevPin.marker);
            prevPin.release();
        }

        PlacePin newPin = delegate.getPinFactory().createPlacePin(loc, PlacePin.PinStyle.STANDARD, !permissionIsGranted);

        rebuildMarkerForPin(newPin, false);

        if (reShowInfoWindow) {
            newPin.marker.showInfoWindow();
            setLastSelectedPin(newPin);
        }

        return newPin;
    }


    /**
     * Selects the pin stored under the device location's own ID and opens its info window,
     * optionally centering the map on it; does nothing after destroy or when that pin has no
     * marker.
     */
    public void selectCurrentLocationPin(boolean centerMap) {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to select current location pin.", context);
            return;
        }

        if (isDestroyed) {
            return;
        }

        BSMapLocation deviceLocation = delegate.getDeviceLocation();
        if (deviceLocation == null)
            return;

        PlacePin p = pinMap.get(deviceLocation.getID());
        if (p == null || p.marker == null) {
            return;
        }

        setLastSelectedPin(p);
        p.marker.showInfoWindow();
        if (centerMap) {
            delegate.centerMapOnPin(p);
        }
    }
    /**
     * Same as selectCurrentLocationPin, but for the delegate's active location.
     */
    public void selectActiveLocationPin(boolean centerMap) {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to select active location pin.", context);
            return;
        }

        if (isDestroyed) {
            return;
        }

        BSMapLocation deviceLocation = delegate.getActiveLocation();
        if (deviceLocation == null)
            return;

        PlacePin p = pinMap.get(deviceLocation.getID());
        if (p == null || p.marker == null) {
            return;
        }

        setLastSelectedPin(p);
        p.marker.showInfoWindow();
        if (centerMap) {
            delegate.centerMapOnPin(p);
        }
    }


    /**
     * Mark and sweep: saved pins on the map are first marked as gone, each location still in the
     * delegate's list marks its pin as present, and the pins left marked are removed.
     */
    public void rebuildFavoritePlacePins() {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to update saved pins.", context);
            return;
        }

        // Forgets the temporary marker reference so the next map tap drops a fresh pin instead of
        // clearing one.
        temporaryMarker = null;

        Set<Map.Entry<Marker, PlacePin>> mapEntrySet = markerToPinMap.entrySet();
        Iterator<Map.Entry<Marker, PlacePin>> iter = mapEntrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry<Marker, PlacePin> entry = iter.next();
            PlacePin p = entry.getValue();
            // Only pins with a non-empty uuid that is not a temporary key are marked, so temporary
            // pins keep their current flag.
            if( p.loc.getUuid() != null && p.loc.getUuid().length() > 0 && !p.loc.getUuid().contains(TEMPORARY_LOCATION_PIN_ID)){
                entry.getValue().stillPresent = false;
            }
        }

        List<BSMapLocation> locationList = delegate.getLocationList();
        for (int i = 0; i < locationList.size(); i++) {
            BSMapLocation loc = locationList.get(i);
            // The device location is handled by placeCurrentLocationPin and gets no standard pin
            // here.
            if (loc.isCurrent) {
                continue;
            }

            PlacePin p = pinMap.get(loc.getID());
            if (p == null) {
                // addPlacePin registers the new marker in markerToPinMap, so this loop can grow
                // the map that the sweep below walks.
                p = addPlacePin(loc, true);
                pinMap.put(loc.getID(), p);
            }

            p.stillPresent = true;
        }

        // A fresh iterator is needed because markerToPinMap may have changed since the first pass.
        iter = mapEntrySet.iterator();
        while (iter.hasNext()) {
            PlacePin p = iter.next().getValue();
            if (p.loc == null || p.loc.getUuid() == null || p.loc.getUuid().length() == 0)
                continue;

            // Device pins are never swept here, even though the device location is skipped in the
            // list above.
            if (p.style.name().equals(PlacePin.PinStyle.DEVICE_LOC.name())){
                continue;
            }

            if( !p.stillPresent )
            {
                if(p == lastSelectedPin)
                {
                    clearLastSelectedPin();
                }
                pinsLayer.removeMarker(p.marker);
                pinMap.remove(p.loc.getUuid());
                p.release();
                iter.remove();
            }
        }
    }

    /**
     * Replaces the pin's marker with a new one from the delegate's factory and keeps
     * markerToPinMap in step. When overrideShowMarker is true and the old marker's info window was
     * open, the window is reopened and the pin becomes the selection; otherwise it stays closed.
     */
    public void rebuildMarkerForPin(PlacePin pin, boolean overrideShowMarker) {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to update markers.", context);
            return;
        }

        // The comparison is case sensitive, so a pin is drawn as selected only when its uuid
        // matches selectedLocationID exactly.
        pin.selected = pin.loc.getUuid().equals(selectedLocationID);

        boolean showing = false;
        Marker oldMarker = pin.marker;
        if (oldMarker != null) {
            showing = oldMarker.isInfoWindowShown();
            markerToPinMap.remove(oldMarker);
            pinsLayer.removeMarker(oldMarker);
        }

        // The factory may return null, in which case the pin has no marker and no reverse-index
        // entry.
        pin.marker = delegate.getMarkerFactory().createMarker(context, pinsLayer, pin);
        if (pin.marker != null) {
            markerToPinMap.put(pin.marker, pin);

            if (showing && overrideShowMarker) {
                pin.marker.showInfoWindow();
                setLastSelectedPin(pin);
            }
        }
    }

    /**
     * Hiding and then showing an open info window redraws it with the pin's current data; a closed
     * window is left closed.
     */
    public final void redisplayInfoWindow(PlacePin pin) {
        if (pin.marker != null && pin.marker.isInfoWindowShown()) {
            pin.marker.hideInfoWindow();
            pin.marker.showInfoWindow();
        }
    }

    /**
     * Overridable hook that by default just refreshes the open info window.
     */
    public void redisplayWeatherInfo(PlacePin pin) {
        redisplayInfoWindow(pin);
    }

    /**
     * Refreshes the selected pin's info window only if it is already open.
     */
    public void showLastSelectedPinInfoWindow() {
        if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
            lastSelectedPin.marker.hideInfoWindow();
            lastSelectedPin.marker.showInfoWindow();
        }
    }

    public void hideAllInfoWindows(){
        if(pinsLayer != null){
            pinsLayer.hideAllInfoWindows();
        }

    }
    private void removeAllTemporaryPins()
    {
        // Every temporary pin is removed; the iterator's remove avoids changing pinMap while
        // looping over it.
        Iterator<Map.Entry<String, PlacePin>> iter = pinMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, PlacePin> entry = iter.next();
            // The match is by substring, so it covers the plain key and every numbered key made by
            // updateTemporaryMarkers, such as those ending in "1", "0" and "-1".
            if(entry.getKey().contains(TEMPORARY_LOCATION_PIN_ID))
            {
                PlacePin pin = entry.getValue();
                markerToPinMap.remove(pin.marker);
                pinsLayer.removeMarker(pin.marker);
                pin.release();
                iter.remove();
            }
        }
    }

    /**
     * Replaces all temporary pins with one pin per point and stores each in pinMap. Keys count
     * down from 1: points[0] gets "1", points[1] gets "0", points[2] gets "-1", each added to
     * TEMPORARY_LOCATION_PIN_ID. With a null array this only clears the existing temporary pins
     * and the selection.
     */
    public void updateTemporaryMarkers(LatLng[] points, String nickname, boolean selectMarker, boolean animateCamera) {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to update temp markers.", context);
            return;
        }
        removeAllTemporaryPins();

        temporaryMarker = null;
        clearLastSelectedPin();

        if (points == null) {
            return;
        }
        LatLng latLng = null;
        for (int i = 0; i < points.length; i++) {
            latLng = points[i];
            String pinNickname = nickname;
            boolean doReverseGeo = false;
            // A null nickname leaves the name empty for now and asks for a reverse geocode to fill
            // it in.
            if (pinNickname == null) {
                pinNickname = String.format("");
                doReverseGeo = true;
            }
            PlacePin pin = delegate.getPinFactory().createPlacePin(TEMPORARY_LOCATION_PIN_ID + "" + (1 - i), pinNickname, PlacePin.PinStyle.TEMPORARY, latLng);
            pinMap.put(TEMPORARY_LOCATION_PIN_ID + "" + (1 - i), pin);
            rebuildMarkerForPin(pin, false);

            // The callback captures the location model rather than the pin, so it renames that
            // model even if the pin has been replaced by the time the result arrives.
            final BSLocationModel location = pin.loc;
            if(doReverseGeo){

                Geocoder.reverseGeocodeCoordinate(latLng, new Geocoder.OnGeocodeCompletionCallback() {
                    @Override
                    public void onComplete(PlacemarkArray placemarkArray) {
                        // Builds the name from the first placemark: city plus the short state name
                        // when there is one, for example "Springfield, IL", otherwise city plus
                        // the state object itself, or the city alone.
                        Placemark placemark = placemarkArray.get(0);
                        if (placemark.state != null && placemark.state.getShortName() != null) {
                            location.setNickName(placemark.city + ", " + placemark.state.getShortName());
                        }else if(placemark.state != null){
                            location.setNickName(placemark.city + ", " + placemark.state);
                        }else{
                            location.setNickName(placemark.city);
                        }

                        // Redraws the selected pin's open info window so the new name appears.
                        if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
                            lastSelectedPin.marker.hideInfoWindow();
                            lastSelectedPin.marker.showInfoWindow();
                        }
                    }

                    @Override
                    public void onDataNotAvailable() {

                    }
                });
            }

            // After the loop, temporaryMarker and the selection point at the pin for the last
            // point, and with animateCamera the map ends centered on that point.
            temporaryMarker = pin.marker;
            if (selectMarker) {
                setLastSelectedPin(pin);
                if (animateCamera) {
                    delegate.centerMapLocation(latLng.latitude, latLng.longitude);
                }
            }
        }
    }

    /**
     * Single-point form: clears every temporary pin and the selection, then drops one pin under
     * the plain TEMPORARY_LOCATION_PIN_ID. A null latLng only clears.
     */
    public void updateTemporaryMarker(LatLng latLng, String nickname, boolean selectMarker, boolean animateCamera) {
        if (delegate == null) {
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting to update temp markers.", context);
            return;
        }
        removeAllTemporaryPins();

        temporaryMarker = null;
        clearLastSelectedPin();

        if (latLng == null) {
            return;
        }

        boolean doReverseGeo = false;
        if (nickname == null) {
            nickname = String.format("");
            doReverseGeo = true;
        }
        // The pin is reachable through markerToPinMap and temporaryMarker.
        PlacePin pin = delegate.getPinFactory().createPlacePin(TEMPORARY_LOCATION_PIN_ID, nickname, PlacePin.PinStyle.TEMPORARY, latLng);
        rebuildMarkerForPin(pin, false);

        final BSLocationModel location = pin.loc;
        if(doReverseGeo){

            Geocoder.reverseGeocodeCoordinate(latLng, new Geocoder.OnGeocodeCompletionCallback() {
                @Override
                public void onComplete(PlacemarkArray placemarkArray) {
                    // Same naming rule as in updateTemporaryMarkers: city with the short state
                    // name, otherwise with the state, otherwise the city alone.
                    Placemark placemark = placemarkArray.get(0);
                    if (placemark.state != null && placemark.state.getShortName() != null) {
                        location.setNickName(placemark.city + ", " + placemark.state.getShortName());
                    }else if(placemark.state != null){
                        location.setNickName(placemark.city + ", " + placemark.state);
                    }else{
                        location.setNickName(placemark.city);
                    }

                    if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
                        lastSelectedPin.marker.hideInfoWindow();
                        lastSelectedPin.marker.showInfoWindow();
                    }
                }

                @Override
                public void onDataNotAvailable() {

                }
            });
        }

        temporaryMarker = pin.marker;
        // Unlike the multi-point form, this one also opens the new pin's info window when it is
        // selected.
        if (selectMarker) {
            setLastSelectedPin(pin);
            pin.marker.showInfoWindow();
            if (animateCamera) {
                delegate.centerMapLocation(latLng.latitude, latLng.longitude);
            }
        }
    }

    /**
     * Drops a selected temporary pin at a tapped point without moving the camera; a null point
     * only clears the temporary pins.
     */
    protected void updateTemporaryMarker(LatLng latLng) {
        updateTemporaryMarker(latLng, null, true, false);
    }


    /**
     * The early exit compares ignoring case, so changing from "abc" to "ABC" rebuilds nothing,
     * while rebuildMarkerForPin compares case sensitively. selectedID must not be null.
     */
    public void setSelectedLocationPin(String selectedID) {
        if (selectedID.equalsIgnoreCase(selectedLocationID))
            return;

        String prevID = selectedLocationID;
        selectedLocationID = selectedID;

        // Both the previous and the new pin are redrawn so each marker's selected look follows the
        // change; passing true keeps an open info window open.
        PlacePin p = pinMap.get(prevID);
        if (p != null) {
            rebuildMarkerForPin(p, true);
        }

        p = pinMap.get(selectedID);
        if (p != null) {
            rebuildMarkerForPin(p, true);
        }
    }

    

    /**
     * Detaches the weather listener from the previous pin before attaching it to the new one, so
     * only one location at a time notifies this controller. p and its location must not be null.
     */
    private void setLastSelectedPin(PlacePin p) {

        if(lastSelectedPin != null){
            clearLastSelectedPin();
        }

        lastSelectedPin = p;
        lastSelectedPin.loc.addWeatherListener(getLocListener());
    }

    /**
     * Removes the same shared listener instance that setLastSelectedPin added; does nothing when
     * no pin is selected.
     */
    private void clearLastSelectedPin(){
        if(lastSelectedPin != null){
            lastSelectedPin.loc.removeWeatherListener(getLocListener());
            lastSelectedPin = null;
        }
    }

    /**
     * Created once and reused, so adding and removing always refer to the same object.
     */
    private BSWeatherLocationModelListener getLocListener(){
        if(locListener == null){
            locListener = new BSWeatherLocationModelListener() {
                @Override
                public void willUpdateCurrentConditions() {

                }

                @Override
                public void didUpdateCurrentConditions() {
                    // Weather updates may arrive off the main thread, and map markers must be
                    // touched on it, so the refresh is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
                                lastSelectedPin.marker.hideInfoWindow();
                                lastSelectedPin.marker.showInfoWindow();
                            }
                        }
                    });
                }

                @Override
                public void willUpdateAlerts() {

                }

                @Override
                public void didUpdateAlerts() {

                    // Alert updates refresh the open info window in the same way as current
                    // conditions; the other update events are ignored.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSelectedPin != null && lastSelectedPin.marker != null && lastSelectedPin.marker.isInfoWindowShown()) {
                                lastSelectedPin.marker.hideInfoWindow();
                                lastSelectedPin.marker.showInfoWindow();
                            }
                        }
                    });
                }

                @Override
                public void willUpdateHourlyForecast() {

                }

                @Override
                public void didUpdateHourlyForecast() {

                }

                @Override
                public void willUpdateDailyForecast() {

                }

                @Override
                public void didUpdateDailyForecast() {

                }

                @Override
                public void willUpdateSunEvents() {

                }

                @Override
                public void didUpdateSunEvents() {

                }

                @Override
                public void willUpdateMoonPhases() {

                }

                @Override
                public void didUpdateMoonPhases() {

                }

                @Override
                public void willUpdateTodayForecast() {

                }

                @Override
                public void didUpdateTodayForecast() {

                }
            };
        }
        return locListener;
    }

    
    /**
     * Temporary pin keys are matched by substring, so every key that contains this text counts as
     * temporary.
     */
    public static final String TEMPORARY_LOCATION_PIN_ID = "tempDevice";
    public static final String DEVICE_LOCATION_PIN_ID = "device";


    @Override
    public void metarPinsLayerOnMarkerClick(Marker marker) {
        // Tapping any marker first deselects the current pin and, if that pin is temporary,
        // removes its marker. Tapping the open temporary marker itself therefore only dismisses
        // it.
        if (lastSelectedPin != null && lastSelectedPin.marker != null) {
            boolean closingTemporary = lastSelectedPin.isTemporary() && lastSelectedPin.marker.equals(marker);
            clearTemporaryPin();
            if (closingTemporary) {
                return;
            }
        }

        // Only a marker known to markerToPinMap becomes the selection; an unknown marker still has
        // its info window toggled below.
        PlacePin pin = markerToPinMap.get(marker);
        if(pin != null){
            setLastSelectedPin(pin);
        }
        // Because clearTemporaryPin has already hidden the previously selected marker's window,
        // tapping that same non-temporary marker finds it closed and opens it again.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
            if (delegate != null && delegate.shouldUseViewCentering()) {
                // The coordinates are the marker's own position; the zoom argument is passed
                // through unchanged.
                delegate.centerMapLocation(marker.getPosition().latitude, marker.getPosition().longitude, -1.0f);
            }
        }
    }

    @Override
    public void metarPinsLayerOnInfoWindowClick(Marker marker) {
        handleInfoWindowClick(marker);
    }

    @Override
    public void metarPinsLayerOnMapClick(LatLng latLng) {
        handleMapClick(latLng);
    }

    @Override
    public void metarPinsLayerOnMapLongClick(LatLng latLng) {
        handleMapLongClick(latLng);
    }

    /**
     * Selects the pin, then opens the conditions dialog for a temporary pin, or for a saved pin
     * with at least one alert. A saved pin with an empty alert list, or any pin whose alert list
     * is null, opens nothing.
     */
    private void handleInfoWindowClick(Marker marker) {
        PlacePin pin = markerToPinMap.get(marker);
        if (pin != null) {
            setLastSelectedPin(pin);
            if (pin.loc.getAlerts() != null && (pin.loc.getUuid().contains(TEMPORARY_LOCATION_PIN_ID) || pin.loc.getAlerts().size() > 0)) {
                if(delegate != null){
                    delegate.showLocationConditionsDialog(pin);
                }
            }
        }
    }

    /**
     * With no delegate, or when queries use a long press, a tap only deselects the current pin.
     * Otherwise a tap deselects if a pin is selected, else clears a temporary pin that is still on
     * screen, else drops a new temporary pin where the user tapped.
     */
    protected void handleMapClick(LatLng latLng) {
        if (delegate == null || !delegate.shouldUseLongPressQuery()) {
            if (lastSelectedPin != null && lastSelectedPin.marker != null) {
                clearTemporaryPin();
            } else {
                // A temporary marker that has scrolled out of view does not block a new one: the
                // tap drops a fresh pin instead of clearing.
                if (temporaryMarker != null && isVisible(temporaryMarker)) {
                    updateTemporaryMarker(null);
                } else {
                    updateTemporaryMarker(latLng);
                }
            }
        } else {
            if (lastSelectedPin != null && lastSelectedPin.marker != null) {
                clearTemporaryPin();
            }
        }
    }

    /**
     * Applies the tap rules of handleMapClick to long presses, but only when the delegate asks for
     * long-press queries; otherwise long presses are ignored.
     */
    protected void handleMapLongClick(LatLng latLng) {
        if(delegate == null){
            Logger.iLog(TAG, "Please connect PinControllerDelegate to controller before attempting handleMapLongClick.", context);
            return;
        }

        if (delegate.shouldUseLongPressQuery()) {
            if (lastSelectedPin != null && lastSelectedPin.marker != null) {
                clearTemporaryPin();
            } else {
                if (temporaryMarker != null && isVisible(temporaryMarker)) {
                    updateTemporaryMarker(null);
                } else {
                    updateTemporaryMarker(latLng);
                }
            }
        }
    }

    /**
     * Requires lastSelectedPin and its marker to be non-null, which every caller checks first. The
     * marker leaves the layer only for temporary pins; its pinMap and markerToPinMap entries are
     * left in place.
     */
    protected void clearTemporaryPin() {
        lastSelectedPin.marker.hideInfoWindow();
        if (lastSelectedPin.isTemporary()) {
            pinsLayer.removeMarker(lastSelectedPin.marker);
        }
        clearLastSelectedPin();
        temporaryMarker = null;
    }

    /**
     * True when the marker's position lies inside the camera's current visible bounds; false when
     * there is no delegate or map.
     */
    protected boolean isVisible(Marker marker) {
        if (delegate == null || delegate.getMap() == null) {
            return false;
        }

        LatLng latLng = marker.getPosition();
        return delegate.getMap().getProjection().getVisibleRegion().latLngBounds.contains(latLng);
    }
    public void setLastSelectedPin(Marker marker){

    }
}
