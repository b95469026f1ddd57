/*
 * Holds one shared, eagerly created record of a picked location: coordinates, name, country, state
 * and address, each with a flag that its setter raises. initWithLocation and centerInUSA start
 * from reset and assign the fields directly, so they leave every flag false. Only later setter
 * calls mark changes, and didUpdate reports whether the latitude, longitude or name was set. The
 * record is a plain mutable singleton with no synchronization.
 */
package com.sybemex.forecastsdk.ui.maps;

import com.sybemex.forecastsdk.models.BSLocationModel;

public class MapDataHandler {
    private Double latitude;
    private Double longitude;
    private String name;
    private String country;
    private String state;
    private String address;

    /**
     * Package-visible flags, raised by the setters and cleared by reset; the country, state and
     * address flags do not affect didUpdate.
     */
    Boolean latitudeUpdated;
    Boolean longitudeUpdated;
    Boolean nameUpdated;
    Boolean countryUpdated;
    Boolean stateUpdated;
    Boolean addressUpdated;


    private static final MapDataHandler ourInstance = new MapDataHandler();

    public static MapDataHandler getInstance() {
        return ourInstance;
    }

    /**
     * Unlike reset, leaves the text fields null rather than empty.
     */
    private MapDataHandler() {
        latitudeUpdated = false;
        longitudeUpdated = false;
        nameUpdated = false;
        countryUpdated = false;
        stateUpdated = false;
        addressUpdated = false;
        latitude = 0.0;
        longitude = 0.0;
    }


    public void reset () {
        latitudeUpdated = false;
        longitudeUpdated = false;
        nameUpdated = false;
        countryUpdated = false;
        stateUpdated = false;
        addressUpdated = false;
        latitude = 0.0;
        longitude = 0.0;
        name = "";
        country = "";
        state = "";
        address = "";
    }

    public void initWithLocation (BSLocationModel location) {
        this.reset();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.name = location.getActualName();
        this.country = location.getCountry();
        this.state = location.getState();
        this.address = location.getStreetAddress();
    }

    /**
     * Resets, then sets fixed coordinates without raising any flag.
     */
    public void centerInUSA () {
        this.reset();
        this.latitude = 39.833333;
        this.longitude = -98.583333;
    }

    /**
     * Zero in either coordinate counts as unset, so a point on the equator or the prime meridian
     * is also reported invalid, and the constructor and reset values fail this check.
     */
    public boolean hasValidCoords () {
        return ((this.latitude != 0.0) && (this.longitude != 0.0));
    }

    /**
     * Changes to country, state or address alone return false.
     */
    public Boolean didUpdate () {
        return (latitudeUpdated || longitudeUpdated || nameUpdated);
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
        latitudeUpdated = true;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
        longitudeUpdated = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        nameUpdated = true;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        addressUpdated = true;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
        countryUpdated = true;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
        stateUpdated = true;
    }

    public Boolean getLatitudeUpdated() {
        return latitudeUpdated;
    }

    public Boolean getLongitudeUpdated() {
        return longitudeUpdated;
    }

    public Boolean getNameUpdated() {
        return nameUpdated;
    }

    public Boolean getCountryUpdated() {
        return countryUpdated;
    }

    public Boolean getStateUpdated() {
        return stateUpdated;
    }
}
