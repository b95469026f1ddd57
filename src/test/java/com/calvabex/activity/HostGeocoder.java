package com.calvabex.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder (a platform service, which answers nothing under Robolectric), for the program's start and every
 * test (src/test/resources/robolectric.properties): it finds places in the list that the Places stand-in reads,
 * src/main/assets/places.csv (name|name, region, country|latitude|longitude). A point gives the places within NEAR of
 * it, nearest first (a device's geocoder answers the place that holds the point, or nothing); a name gives the places
 * whose name or region holds it, and a blank name none.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    private static final String PLACES = "src/main/assets/places.csv";
    /** Metres: a point farther than this from a listed place lies outside it. */
    private static final float NEAR = 40000;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> places = places();
        places.removeIf(place -> distance(place, latitude, longitude) > NEAR);
        places.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return places.subList(0, Math.min(maxResults, places.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            if (found.size() < maxResults && !locationName.trim().isEmpty() && place.getAddressLine(0).toLowerCase(Locale.US).contains(locationName.trim().toLowerCase(Locale.US))) {
                found.add(place);
            }
        }
        return found;
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] metres = new float[1];
        Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
        return metres[0];
    }

    private static List<Address> places() throws IOException {
        List<Address> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|");
            String[] parts = fields[1].split(", ");
            Address place = new Address(Locale.US);
            place.setFeatureName(fields[0]);
            place.setLocality(fields[0]);
            place.setAdminArea(parts.length > 2 ? parts[1] : null);
            place.setCountryName(parts[parts.length - 1]);
            place.setAddressLine(0, fields[1]);
            place.setLatitude(Double.parseDouble(fields[2]));
            place.setLongitude(Double.parseDouble(fields[3]));
            places.add(place);
        }
        return places;
    }
}
