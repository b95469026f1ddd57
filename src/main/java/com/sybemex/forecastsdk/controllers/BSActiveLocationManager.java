package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager for handling active and selected locations.
 * 
 *
 */
@SuppressWarnings("serial")
public class BSActiveLocationManager {
	
    /**
     * Volatile so the double-checked lazy creation in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BSActiveLocationManager instance = null;
    private final ArrayList<BSActiveLocationManagerListener> activeListeners;
    
    /**
     * Boxed flags are unboxed in the checks below; they start false so those checks never meet
     * null.
     */
    private Boolean loading = false;
    private Boolean saving = false;
    private Boolean loaded = false;
    /**
     * Tag passed to the logger for every load message.
     */
    private String kLogTag = "BSCombo! BSActiveLocMgr";
    private Context context;
    
    /* V1 SaveDataObject */
    private class SaveDataObject implements Serializable{
    	public String version;
    	public String activeLocation;
    }
    
    /* Active or Favorite location 's unique id. */
	private String activeLocationId;
	/* Selected location's unique id. */
	private String selectedLocationId;
	
    public static BSActiveLocationManager getInstance() {
        if (instance == null) {
            // Second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (BSActiveLocationManager.class) {
                if (instance == null)
                    instance = new BSActiveLocationManager();
            }
        }
        return instance;
    }

    private BSActiveLocationManager() {
    	activeListeners = new ArrayList<BSActiveLocationManagerListener>();
        // The application context is captured once here, so the context manager must already hold
        // it before the first getInstance call.
        context  = ApplicationContextManager.getInstance().getAppContext();
    }

    /**
     * Adds a new listener to the active locations.
     * @param listener
     */
    public void addLocationChangeListener (BSActiveLocationManagerListener listener) {
    	// Avoid registering the same listener twice, which would fire its callbacks twice.
        if (!activeListeners.contains(listener)) {
            activeListeners.add(listener);
        }
    }

    /**
     * Removes a listener from the active locations.
     * @param listener
     */
    public void removeLocationChangeListener (BSActiveLocationManagerListener listener) {
    	activeListeners.remove(listener);
    }
    
    public Context getContext() {
    	return context;
    }

    /***************** Active Location *****************/
    

	/**
	 * Getter for the active location model. The active location UUID must match that of a favorite location or the device location.
	 * @return Returns null if there is no active location match.
	 */
	public BSLocationModel getActiveLocation() {
		if (activeLocationId == null) {
			return null;
		}
    	
		// Check the favorite locations first.
		for(BSLocationModel location : BSFavLocManager.getInstance().getLocations()) {
			// Favorites win over the device location when both share the same id.
			if (location.getUuid().equals(activeLocationId)) {
				return location;
			}
		}
    	
		// Check if the active location is the device location.
		BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		if ((deviceLoc != null)&&(deviceLoc.getUuid().equals(activeLocationId))) {
			return deviceLoc;
		}
		return null;
	}

	/**
	 * Getter for the active location ID. 
	 * @return The UUID for the active location.
	 */
	public String getActiveLocationId() { 
		return activeLocationId;
	}

	/**
	 * Sets the active location ID. The ID must either match that of a favorite location or the device location.
	 * @param activeLocationId
	 */
	public void setActiveLocationId(String activeLocationId) {
		// Unlike makeLocationActiveWithID, the id is stored without checking that it matches a
		// location, and listeners are not notified.
		this.activeLocationId = activeLocationId;
		save();
	}
    
	/**
	 * Checks if the active location ID matches that of the device location.
	 * @return Returns true if the active location matches the device location.
	 */
	public boolean isDeviceLocationActive() {
		BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		if (deviceLoc == null) {
			return false;
		}
    	
		return isLocationActive(deviceLoc.getUuid());
	}
	
	/**
	 * Checks if the active location ID matches the model provided.
	 * @param locationModel
	 * @return Returns true if the active location ID matches that of the given location model.
	 */
	public boolean isLocationActive(BSLocationModel locationModel) {
		return isLocationActive(locationModel.getUuid());
	}
	
	public boolean isLocationActive(String uuidString) {
		if (activeLocationId == null) { return false; }
		// Throws if uuidString is null while an active id is set.
		return (uuidString.equals(activeLocationId));
	}
    
	/**
	 * Calls {@link #makeLocationActiveWithID(String)}.
	 * @param model
	 */
	public void makeLocationActive(BSLocationModel model) {
		if (model != null) { 
			makeLocationActiveWithID(model.getUuid()); 
		}
	}
	
	/**
	 * Should be called when a location is selected.
	 * @param idString
	 */
	public void makeLocationActiveWithID(String idString) {
		// A null id, or one matching neither a favorite nor the enabled device location, leaves
		// the active id unchanged.
		if (idString == null) { return; }
		
		// Is the active location a favorite or device location?
		BSLocationModel location = BSFavLocManager.getInstance().getLocationForId(idString);
		if (location == null) {
			BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
			if ((deviceLoc != null)&&(deviceLoc.getUuid().equals(idString))) {
				location = deviceLoc;
			}
		}
		if (location == null) { return; }
		
		activeLocationId = idString;
		
		// During load the id is updated without saving or notifying, so restoring state never
		// writes it back or fires listener callbacks.
		if (!loading) { 
			save();
		
			// Update active location listeners.
			for(BSActiveLocationManagerListener listener : activeListeners) {
				listener.activeLocationChanged(location);
			}
		}
	}
	
	public void makeDeviceLocationActive() {
		BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		if (deviceLoc == null) {
			return;
		}
		
		// Same as makeLocationActiveWithID but skips the favorites lookup.
		activeLocationId = deviceLoc.getUuid();
		
		if (!loading) { 
			save();
			
			for(BSActiveLocationManagerListener listener : activeListeners) {
				listener.activeLocationChanged(deviceLoc);
			}
		}
	}
	
	/**
	 * Updates the active location (UUID) to the device location if there is no matching active location. If there is 
	 * no device location, then this method sets the active location as the first favorite. 
	 */
	public void updateActiveLocationIfNeeded() {
		BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		BSLocationModel activeLocation = getActiveLocation();
		// Only replaces an id that no longer resolves; the change is neither saved nor sent to
		// listeners.
		if (activeLocation == null) {
			if (deviceLoc != null) {
				activeLocationId = deviceLoc.getUuid();
			} else {
				List<BSLocationModel> favoriteLocations = BSFavLocManager.getInstance().getLocations();
				if (favoriteLocations.size() > 0) { 
					activeLocationId = favoriteLocations.get(0).getUuid();
				}
			}
    	}
	}
    
	// Moves the location matching the active location id to the front of the list.
	public void moveActiveToFront(List<BSLocationModel> locations) {
		if (activeLocationId == null) { return; }
		
		for(BSLocationModel loc : locations) {
			if (loc.getUuid().equals(activeLocationId)) {
				// Removing inside the for-each is only allowed because the loop breaks right
				// after; continuing would throw ConcurrentModificationException.
				locations.remove(loc);
				locations.add(0, loc);
				break;
			}
		}
	}
	
	public void clearActiveLocation() {
		// Not saved, so a later load restores the previous id.
		activeLocationId = null;
	}
    
    /********** Selected Location *************/
    
	/**
	 * Getter for the selected location model. The ID must match that of a favorite location or the device location.
	 * @return Returns null if there is no selected location match.
	 */
	public BSLocationModel getSelectedLocation() {
		if (selectedLocationId == null) {
			return null;
		}
    	
		for(BSLocationModel loc : BSFavLocManager.getInstance().getLocations()) {
			if (loc.getUuid().equals(selectedLocationId)) {
				return loc;
			}
		}
    	
		BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		if ((deviceLoc != null)&&(deviceLoc.getUuid().equals(selectedLocationId))) {
			return deviceLoc;
		}
    	
		return null;
	}

	/**
	 * Gets the index of the selected location in the favorite locations list, with the device location
	 * inserted if it is used.
	 * @return Returns -1 if there is no match.
	 */
	public int getSelectedLocationIndex() {
		if (selectedLocationId == null) {
			return -1;
		}
   	
		List<BSLocationModel> locArray = BSFavLocManager.getInstance().getLocations();
		BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
		// Add the device location if used.
		if (deviceLoc != null) {
			// The device location is placed first when it is active, otherwise second, e.g.
			// favorites A,B with an inactive device location become A,device,B and its index is 1.
			if (locArray.size() == 0) {
				locArray.add(deviceLoc);
			} else if (deviceLoc.getUuid().equals(activeLocationId)) {
				locArray.add(0, deviceLoc);
			} else {
				locArray.add(1, deviceLoc);
			}
		}
    	
		for (int idx = 0; idx < locArray.size(); ++idx) {
			// The cast requires every favorite and the device location to be
			// BSAlertsLocationModel, or a ClassCastException is thrown.
			BSAlertsLocationModel loc = (BSAlertsLocationModel)locArray.get(idx);
        
			if (loc.getUuid().equals(selectedLocationId)) {
				return idx;
			}
		}
    	
		return -1;
	}

	/**
	 * Sets the selectedLocationId and notifies the listeners if it matches a location.
	 * @param locIDString
	 */
	public void setSelectedLocation(String locIDString) {
		// The id is kept even when it matches no location; listeners fire only for a match.
		selectedLocationId = locIDString;
		BSLocationModel loc = getSelectedLocation();
		// Update selected location listeners.
		if (loc != null) {
			for(BSActiveLocationManagerListener listener : activeListeners) {
				listener.selectedLocationChanged(loc);
			}
		}
	}
	
	public void clearSelected() {
		selectedLocationId = null;
	}
	    
    /********* Other methods and functions ***********/
    
    /*
     * Save if another function is not currently saving.
     */
	public void save(){

		// Reentry guard: a save triggered while one is running is dropped. The plain flag is not
		// thread safe.
		if ( saving ) {
			return;
		}
		// lock this function
		saving = true;

		try {
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Keeps a null active id in the stored JSON as an explicit null field.
			gsonBuilder.serializeNulls();
			Gson gson = gsonBuilder.create();

			SaveDataObject saveDataObject = new SaveDataObject();
			saveDataObject.version = "1.0";
			saveDataObject.activeLocation = this.activeLocationId;
			Type saveDataType = new TypeToken<SaveDataObject>(){}.getType();
			String aSerializedObject = gson.toJson(saveDataObject, saveDataType);
			SharedPreferences sharedPref = this.context.getSharedPreferences("BaronActiveLocation_v2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("activeLocation_v2", aSerializedObject);
			// Written synchronously so the value is on disk before returning.
			editor.commit();

		} catch (Exception e) {
			// On failure the flag is still reset below, so later saves are not blocked.
			e.printStackTrace();

		}

		// unlock this function
		saving = false;

	}

	public void load() {
		if (loading) return;
		loading = true;
		try {

			Logger.iLog(kLogTag, "Starting to load V2", this.context);

			// Read SharedPreferences
			SharedPreferences sharedPref = this.context.getSharedPreferences("BaronActiveLocation_v2", Context.MODE_PRIVATE);

			// Absent key means nothing was saved yet; the active id is left as it is.
			String aSerializedObject = sharedPref.getString("activeLocation_v2", null);

			if(aSerializedObject != null){
				Logger.iLog(kLogTag, "V2 found, beginning load", this.context);
				Gson gson = new GsonBuilder().create();


				SaveDataObject newSaveDataObject = gson.fromJson(aSerializedObject, SaveDataObject.class);
				// A stored null clears any active id set before load.
				this.activeLocationId = newSaveDataObject.activeLocation;
				Logger.iLog("BSCombo! LOADING", "Done Loading", this.context);
				this.loaded = true;
				}
			}

		catch (Exception e){
			Logger.iLog("BSCombo! LOADING EXCEP", "Done Loading - " + e.toString(), this.context);

		}
		// Reset after the catch so a failed load still re-enables saving and notifications.
		loading = false;
	}
    
}
