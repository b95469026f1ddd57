/*
 * Keeps the map's location entries in three groups: a favourites list, a temporary list and a
 * single current device location, each wrapping a BSLocationModel in a BSMapLocation with flags.
 * Both refresh methods rebuild state in the same order: clear, add favourites, add the device
 * location if one is available, then mark the active and selected entries by UUID. Active and
 * selected flags are set only on favourite entries; each setter marks the matching UUID and clears
 * all others. The add methods drop duplicates by UUID within their own list.
 */
package com.sybemex.forecastsdk.ui.maps;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BSMapLocationController {
    /**
     * Set only by refreshForDataSource with a non-null source; refreshWithoutDataSource leaves it
     * as it was.
     */
    BSLocationDataSource dataSource = null;
    List<BSMapLocation> favlocations = new ArrayList();
    List<BSMapLocation> templocations = new ArrayList();
    BSMapLocation currentLocation = null;

    public BSMapLocationController() {
    }

    /**
     * The current location counts as one. For example, 3 favourites, 2 temporary entries and a
     * current location give 6.
     */
    public int countLocations() {
        int value = this.favlocations.size() + this.templocations.size();
        if (this.currentLocation == null) {
            return value;
        }
        return value + 1;
    }

    /**
     * Refresh methods pass false, so temporary entries survive a refresh.
     */
    public void clearAllLocations(boolean includeTemps) {
        clearCurrentLocation();
        clearFavoriteLocations();
        clearActiveLocation();
        clearSelectedLocation();
        if (includeTemps) {
            clearTempLocations();
        }
    }

    /**
     * Returns a new list, so callers can change it without touching favlocations. The current
     * location, if set, is appended last, and only when includeTemps is true.
     */
    public List<BSMapLocation> getLocations(boolean includeTemps) {
        List<BSMapLocation> toReturn = new ArrayList();
        Iterator<BSMapLocation> it = this.favlocations.iterator();
        while (it.hasNext()) {
            toReturn.add(it.next());
        }
        if (includeTemps && getCurrentLocation() != null) {
            toReturn.add(getCurrentLocation());
        }
        return toReturn;
    }

    public void refreshForDataSource(BSLocationDataSource locSource) {
        // A null source is ignored, and the previous state is kept.
        if (locSource != null) {
            this.dataSource = locSource;
            clearAllLocations(false);
            // Favourites keep the source's order; later duplicates by UUID are dropped.
            addFavoriteLocations(locSource.getOrderedLocationList(false));
            // Adds the device location only when the source has one, so countLocations
            // counts it only then.
            if (locSource.getDeviceLocation() != null) {
                addCurrentLocation(locSource.getDeviceLocation());
            }
            // This must come after the favourites are added, because the setters scan only
            // favlocations. A UUID missing from the favourites clears every active flag.
            if (locSource.getActiveLocation() != null) {
                setActiveLocationWithID(locSource.getActiveLocation().getUuid());
            }
            if (locSource.getSelectedLocation() != null) {
                setSelectedLocationWithID(locSource.getSelectedLocation().getUuid());
            }
        }
    }

    public void refreshWithoutDataSource() {
        clearAllLocations(false);
        addFavoriteLocations(BSFavLocManager.getInstance().getLocations());
        BSDeviceLocationModel bsDeviceLocationModel = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        // The device location is added only when a valid, user-enabled device location exists and
        // GPS is present.
        if (bsDeviceLocationModel != null && GPSManager.getInstance().hasGPS()) {
            addCurrentLocation(bsDeviceLocationModel);
        }
        if (BSActiveLocationManager.getInstance().getActiveLocation() != null) {
            setActiveLocationWithID(BSActiveLocationManager.getInstance().getActiveLocation().getUuid());
        }
        if (BSActiveLocationManager.getInstance().getSelectedLocation() != null) {
            setSelectedLocationWithID(BSActiveLocationManager.getInstance().getSelectedLocation().getUuid());
        }
    }

    public boolean hasCurrentLocation() {
        return this.currentLocation != null;
    }

    /**
     * Replaces any earlier current location. This entry is not in favlocations, so the active and
     * selected setters never flag it.
     */
    public void addCurrentLocation(BSLocationModel navLocation) {
        this.currentLocation = new BSMapLocation(navLocation);
        this.currentLocation.isCurrent = true;
    }

    public void clearCurrentLocation() {
        this.currentLocation = null;
    }

    public BSMapLocation getCurrentLocation() {
        return this.currentLocation;
    }

    public boolean hasActiveLocation() {
        for (BSMapLocation location : this.favlocations) {
            if (location.isActive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first favourite flagged active, or null if none is.
     */
    public BSMapLocation getActiveLocation() {
        for (BSMapLocation location : this.favlocations) {
            if (location.isActive) {
                return location;
            }
        }
        return null;
    }

    public void clearActiveLocation() {
        for (BSMapLocation location : this.favlocations) {
            location.isActive = false;
        }
    }

    /**
     * One pass both sets and clears the flags. Since favourites are unique by UUID, at most one
     * entry ends up active: with favourites A, B and C, an ID of "B" marks only B, while an
     * unknown ID clears all three. Each stored UUID must be non-null, because equals is called on
     * it.
     */
    public void setActiveLocationWithID(String locID) {
        for (BSMapLocation location : this.favlocations) {
            if (location.location.getUuid().equals(locID)) {
                location.isActive = true;
            } else {
                location.isActive = false;
            }
        }
    }

    public boolean hasSelectedLocation() {
        for (BSMapLocation location : this.favlocations) {
            if (location.isSelected) {
                return true;
            }
        }
        return false;
    }

    public BSMapLocation getSelectedLocation() {
        for (BSMapLocation location : this.favlocations) {
            if (location.isSelected) {
                return location;
            }
        }
        return null;
    }

    public void clearSelectedLocation() {
        for (BSMapLocation location : this.favlocations) {
            location.isSelected = false;
        }
    }

    /**
     * Uses the same set-and-clear pass as setActiveLocationWithID, applied to the selected flag.
     */
    public void setSelectedLocationWithID(String locID) {
        for (BSMapLocation location : this.favlocations) {
            if (location.location.getUuid().equals(locID)) {
                location.isSelected = true;
            } else {
                location.isSelected = false;
            }
        }
    }

    public int countFavoriteLocations() {
        return this.favlocations.size();
    }

    /**
     * Scans the favourites in order and returns the first match, or null.
     */
    public BSMapLocation getFavoriteLocationForID(String locID) {
        List<BSMapLocation> foundLocations = new ArrayList<>();
        for (BSMapLocation location : this.favlocations) {
            if (location.location.getUuid().equals(locID)) {
                return location;
            }
        }
        return null;
    }

    public void addFavoriteLocation(BSLocationModel navLocation) {
        // A duplicate UUID is ignored, so the existing entry keeps its active and selected flags.
        if (!favoritesContainsLocationWithID(navLocation.getUuid())) {
            this.favlocations.add(new BSMapLocation(navLocation));
        }
    }

    public void addFavoriteLocations(List<BSLocationModel> locList) {
        for (BSLocationModel navLocation : locList) {
            addFavoriteLocation(navLocation);
        }
    }

    public void clearFavoriteLocations() {
        this.favlocations.clear();
    }

    public boolean favoritesContainsLocationWithID(String locID) {
        for (BSMapLocation location : this.favlocations) {
            if (location.location.getUuid().equals(locID)) {
                return true;
            }
        }
        return false;
    }

    public int countTempLocations() {
        return this.templocations.size();
    }

    public BSMapLocation getTempLocationForID(String locID) {
        List<BSMapLocation> foundLocations = new ArrayList<>();
        for (BSMapLocation location : this.templocations) {
            if (location.location.getUuid().equals(locID)) {
                return location;
            }
        }
        return null;
    }

    public void addTempLocation(BSLocationModel navLocation) {
        // Duplicates are checked only within templocations, so the same UUID can also exist as a
        // favourite.
        if (!tempContainsLocationWithID(navLocation.getUuid())) {
            BSMapLocation mapLoc = new BSMapLocation(navLocation);
            mapLoc.isTemporary = true;
            this.templocations.add(mapLoc);
        }
    }

    public void clearTempLocations() {
        this.templocations.clear();
    }

    public boolean tempContainsLocationWithID(String locID) {
        for (BSMapLocation location : this.templocations) {
            if (location.location.getUuid().equals(locID)) {
                return true;
            }
        }
        return false;
    }
}
